/*
 * Maps the two amount control modes of a contract type to the stored codes 1 and 2.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同类型的金额控制方式（结算、付款申请、合同金额）：1 提醒控制，2 严格控制
 */
public enum ContractControlEnum {
    REMINDCONTROL("1"),
    STRICTCONTROL("2");

    private final String value;

    ContractControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
