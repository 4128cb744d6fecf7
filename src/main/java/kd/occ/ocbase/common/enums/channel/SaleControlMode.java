/*
 * Holds a single mode constant; toString returns its stored letter code.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 销售管控模式
 */
public enum SaleControlMode {
    // 销量开单
    XIAOLIANGKAIDAN("A");

    private final String value;

    SaleControlMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
