/*
 * toString is the only way to read the stored letter code, since the enum has no getter.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 渠道性质：A 直接渠道，B 间接渠道
 */
public enum ChannelProperty {
    DIRECT_CHANNEL("A"), INDIRECT_CHANNEL("B");

    private final String value;

    ChannelProperty(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
