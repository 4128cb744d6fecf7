/*
 * getValue and toString both return the stored code, which CUserHelper and ItemNSaleControlUtil
 * compare with the enable field in queries.
 */
package kd.occ.ocbase.common.enums;

/**
 * 使用状态：1 可用，0 禁用
 */
public enum EnableStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
