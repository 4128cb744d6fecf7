/*
 * Checkbox values kept as the text "1" and "0"; getValue and toString both return that text.
 */
package kd.occ.ocbase.common.enums;

/**
 * 是否（复选框取值）
 */
public enum Checked {
    YES("1"), NO("0");

    private final String value;

    Checked(String value) {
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
