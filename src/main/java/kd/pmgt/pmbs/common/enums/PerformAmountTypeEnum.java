/*
 * Names the three amount types a budget tracks; each one selects its own set of budget fields.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 履约金额类型：合同金额、付款申请金额、实付金额
 */
public enum PerformAmountTypeEnum {
    CONTRACT("contract"),
    PAY("pay"),
    ACTUAL_PAY("actualpay");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
