/*
 * toString yields the stored letter; ChannelHelper filters addresses on the audited code "C".
 */
package kd.occ.ocbase.common.status;

/**
 * 单据状态：A 暂存，B 已提交，C 已审核
 */
public enum Status {
    SAVED("A"), SUBMITED("B"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
