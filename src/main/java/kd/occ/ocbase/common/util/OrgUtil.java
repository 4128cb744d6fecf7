/*
 * Reads the stock org linked to an org record, returning 0 for a null or zero org without querying
 * and 0 when no record is found.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class OrgUtil {

    /**
     * 销售组织对应的库存组织，没有时为 0
     */
    public static long getInventoryOrg2Org(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return 0L;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "stockorg",
                new QFilter("id", "=", orgId).toArray());
        return rows.isEmpty() ? 0L : rows.get(0).getLong("stockorg");
    }
}
