package kd.occ.ocbase.business.mobextends;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端扩展字段
 */
public class MobExtendHelper {

    /**
     * 按移动端扩展字段映射，把页面字段值写到单据字段
     */
    public static void setMobExtToOrmExt(DynamicObject mobData, DynamicObject billData, String mobEntity,
            String billEntity) {
        QFilter filter = new QFilter("mobentity", "=", mobEntity);
        filter.and("billentity", "=", billEntity);
        for (DynamicObject row : QueryServiceHelper.query("ocbase_mobextfield", "mobfield,billfield", filter.toArray())) {
            billData.set(row.getString("billfield"), mobData.get(row.getString("mobfield")));
        }
    }
}
