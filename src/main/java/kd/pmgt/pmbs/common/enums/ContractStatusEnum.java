/*
 * Holds the contract status number that marks a contract as closed.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态编码（合同状态资料的 number）：04 已关闭
 */
public enum ContractStatusEnum {
    CLOSED("04");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
