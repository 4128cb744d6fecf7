/*
 * toString returns the function id text, which ChannelUtil.getCustomerFunctionIds appends when
 * building its comma-enclosed id list.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 系统预置的渠道职能（值为渠道职能的 id）
 */
public enum SystemPresetChannelFuction {
    // 采购
    PURCHASE("1"),
    // 库存
    STORAGE("2"),
    // 结算
    BALANCE("3");

    private final String value;

    SystemPresetChannelFuction(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
