/*
 * Copies extended field values between a mobile page's data and a bill using mapping rows stored
 * for the mobile entity and bill entity pair; both directions read the same mapping, each row
 * naming one page field and one bill field.
 */
package kd.occ.ocbase.business.mobextends;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // The mapping is queried on every call; with no rows nothing is copied.
        for (DynamicObject row : getMobExtFields(mobEntity, billEntity)) {
            // Values pass through exactly as get returns them, with no type conversion.
            billData.set(row.getString("billfield"), mobData.get(row.getString("mobfield")));
        }
    }

    /**
     * 按移动端扩展字段映射，把单据字段值写回页面字段
     */
    public static void setOrmExtToMobExt(DynamicObject billData, DynamicObject mobData, String mobEntity,
            String billEntity) {
        for (DynamicObject row : getMobExtFields(mobEntity, billEntity)) {
            mobData.set(row.getString("mobfield"), billData.get(row.getString("billfield")));
        }
    }

    private static DynamicObjectCollection getMobExtFields(String mobEntity, String billEntity) {
        QFilter filter = new QFilter("mobentity", "=", mobEntity);
        filter.and("billentity", "=", billEntity);
        return QueryServiceHelper.query("ocbase_mobextfield", "mobfield,billfield", filter.toArray());
    }
}
