/*
 * Maps the draft, submitted and audited bill states to the billstatus codes A, B and C.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态（billstatus）：A 暂存，B 已提交，C 已审核
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
