/*
 * Finds the order quantity rule for a sales org, item and unit, preferring the channel's own rule
 * over an unrestricted one via CommonUtils.getChannelRow, and keeps the two values as text in the
 * page cache so later calls on the same page skip the query.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订货数量规则（数量倍数 qty、最小数量 minqty）
 */
public class OrderQuantityUtil {

    /**
     * 渠道自己的规则优先，其次为不限渠道的规则；无规则时均为 0。结果缓存在页面缓存中
     */
    public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long channelId, long itemId,
            long unitId, long auxPtyId, IPageCache pageCache) {
        // The key joins all five ids, e.g. orderqtyrule_1_2_3_4_0 for org 1, channel 2, item 3,
        // unit 4 and auxiliary property 0.
        String cacheKey = String.join("_", "orderqtyrule", String.valueOf(saleOrgId), String.valueOf(channelId),
                String.valueOf(itemId), String.valueOf(unitId), String.valueOf(auxPtyId));
        String cached = pageCache == null ? null : pageCache.get(cacheKey);
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal minQty = BigDecimal.ZERO;
        if (cached != null) {
            // Cached text has the form qty,minqty as written below.
            String[] parts = cached.split(",");
            qty = new BigDecimal(parts[0]);
            minQty = new BigDecimal(parts[1]);
        } else {
            QFilter filter = new QFilter("saleorg", "=", saleOrgId);
            filter.and("item", "=", itemId);
            filter.and("unit", "=", unitId);
            DynamicObject rule = CommonUtils.getChannelRow(
                    QueryServiceHelper.query("ocdbd_orderqtyrule", "channel,qty,minqty", filter.toArray()), channelId);
            if (rule != null) {
                qty = BigDecimalUtil.getNullToZero(rule, "qty");
                minQty = BigDecimalUtil.getNullToZero(rule, "minqty");
            }
            if (pageCache != null) {
                // Zeros are cached too when no rule exists, so a miss is not queried again on this
                // page.
                pageCache.put(cacheKey, qty.toPlainString() + "," + minQty.toPlainString());
            }
        }
        Map<String, BigDecimal> map = new HashMap<>(2);
        map.put("qty", qty);
        map.put("minqty", minQty);
        return map;
    }
}
