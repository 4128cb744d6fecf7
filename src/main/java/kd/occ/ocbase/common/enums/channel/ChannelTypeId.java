/*
 * Maps channel type codes to constants; toString gives the code and the static lookup goes the
 * other way.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 渠道类型标识（渠道类型的 typeid）
 */
public enum ChannelTypeId {
    // 分销商
    FENXIAOSHANG("1"),
    // 分销门店
    FENXIAOMENDIAN("2"),
    // 分销商兼门店
    FENXIAOSHANGJIANMENDIAN("3");

    private final String value;

    ChannelTypeId(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * 按 typeid 取枚举，未知时为 null
     */
    public static ChannelTypeId ChannelTypeId(String typeId) {
        // Calling equals on the constant's value makes a null typeId return null rather than
        // throw.
        for (ChannelTypeId t : values()) {
            if (t.value.equals(typeId)) {
                return t;
            }
        }
        return null;
    }
}
