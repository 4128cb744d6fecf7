/*
 * Finds a channel's default delivery address with one query on the channel address entity,
 * filtered to that channel, audited status and the default flag; the id and address of the first
 * row come back, or null when none match.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道信息
 */
public class ChannelHelper {

    /**
     * 渠道已审核的默认收货地址（id、address），没有时为 null
     */
    public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
        QFilter filter = new QFilter("orderchannel", "=", channelId);
        filter.and("status", "=", "C");
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channeladdress", "id,address", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
