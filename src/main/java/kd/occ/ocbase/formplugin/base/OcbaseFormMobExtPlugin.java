/*
 * Base for mobile pages that edit a bill: afterCreateNewData loads the bill named by the id
 * parameter and copies its head fields, mapped extended fields and primary key into the page data,
 * or calls initNewData when there is none. Subclasses name the bill entity and head fields, and
 * billData stays available to them afterwards.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 编辑单据的移动端页面基类：页面字段与 getSourceFormId() 单据的表头字段同名
 */
public abstract class OcbaseFormMobExtPlugin extends OcbaseFormMobPlugin {

    /**
     * 自定义参数 id 对应的单据，新单据时为 null
     */
    protected DynamicObject billData;

    /**
     * 页面编辑的单据实体
     */
    public abstract String getSourceFormId();

    /**
     * 页面与单据共有的表头字段
     */
    public abstract String[] getPageHeadField();

    /**
     * 有参数 id 时加载单据并把表头字段、扩展字段和 id 直接写到页面（不触发事件），否则初始化新单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter must be passed as a String for this cast.
        String id = (String) this.getParameter("id");
        if (StringUtils.isNotNull(id)) {
            billData = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.trim()), this.getSourceFormId());
        }
        if (billData != null) {
            // These writes bypass the model's setValue, so triggerChangeEvent plays no part while
            // loading.
            DynamicObject pageData = this.getModel().getDataEntity();
            this.setData(billData, pageData, this.getPageHeadField());
            MobExtendHelper.setOrmExtToMobExt(billData, pageData, this.getView().getEntityId(), this.getSourceFormId());
            pageData.set("id", billData.getPkValue());
        } else {
            this.initNewData();
        }
    }

    /**
     * 新单据的默认值
     */
    protected void initNewData() {
    }

    /**
     * 逐个字段复制值，不触发事件
     */
    protected void setData(DynamicObject from, DynamicObject to, String[] fields) {
        for (String field : fields) {
            to.set(field, from.get(field));
        }
    }
}
