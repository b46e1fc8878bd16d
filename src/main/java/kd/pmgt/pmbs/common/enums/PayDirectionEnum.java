/*
 * Maps the income and expense directions of a contract to their codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向：收入、支出
 */
public enum PayDirectionEnum {
    IN("in"),
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
