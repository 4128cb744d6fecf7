/*
 * Immutable carrier for the keys of one price lookup, set once in the constructor and read only
 * through getters; OrderHelper.findPrice filters item prices by its org, item, unit and currency
 * ids and then picks a row by its channel id.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 取价参数
 */
public class PriceFetchParam {
    private final long saleOrgId;
    private final long channelId;
    private final long itemId;
    private final long auxPtyId;
    private final long unitId;
    private final long currencyId;
    /**
     * Stored as given, possibly null; getPriceMap takes quantity as its own argument.
     */
    private final BigDecimal qty;

    public PriceFetchParam(long saleOrgId, long channelId, long itemId, long auxPtyId, long unitId, long currencyId,
            BigDecimal qty) {
        this.saleOrgId = saleOrgId;
        this.channelId = channelId;
        this.itemId = itemId;
        this.auxPtyId = auxPtyId;
        this.unitId = unitId;
        this.currencyId = currencyId;
        this.qty = qty;
    }

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getQty() {
        return qty;
    }
}
