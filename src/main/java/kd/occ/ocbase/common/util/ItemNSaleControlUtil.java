/*
 * Builds the filters for items that may be sold: enabled items, minus the items recorded as not
 * for sale from the sales org to the order channel.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

/**
 * 商品禁售控制
 */
public class ItemNSaleControlUtil {

    /**
     * 可售商品过滤条件：可用商品，去掉销售组织对订货渠道禁售的商品。
     * 销售组织或订货渠道为 0 时返回 null
     */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        // Null rather than an empty list comes back here; F7Utils.addF7Filter ignores a null list.
        if (saleOrgId == 0L || orderChannelId == 0L) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));

        QFilter nsaleFilter = new QFilter("saleorg", "=", saleOrgId);
        nsaleFilter.and("channel", "=", orderChannelId);
        Set<Long> nsaleItemIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemnsale", "item", nsaleFilter.toArray())) {
            nsaleItemIds.add(row.getLong("item"));
        }
        // The not-in filter is added only when there are items, so no empty collection goes into
        // it.
        if (!nsaleItemIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", nsaleItemIds));
        }
        return filters;
    }
}
