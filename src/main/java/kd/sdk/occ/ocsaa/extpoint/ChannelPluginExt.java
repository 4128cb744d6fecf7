/*
 * Does nothing in either hook: setFilter leaves the channel query filter as given, and
 * afterCreateData leaves the generated rows unchanged.
 */
package kd.sdk.occ.ocsaa.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * 渠道列表扩展点的默认实现：不做任何修改
 */
public class ChannelPluginExt implements IChannelPluginExt {

    @Override
    public void setFilter(QFilter filter) {
    }

    @Override
    public void afterCreateData(IDataModel model, List<DynamicObject> rows) {
    }
}
