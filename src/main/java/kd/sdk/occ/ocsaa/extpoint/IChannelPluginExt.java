package kd.sdk.occ.ocsaa.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * 渠道列表扩展点
 */
public interface IChannelPluginExt {

    /**
     * 查询渠道前，可追加过滤条件
     */
    void setFilter(QFilter filter);

    /**
     * 渠道分录行生成后、写入页面前，可修改行数据
     */
    void afterCreateData(IDataModel model, List<DynamicObject> rows);
}
