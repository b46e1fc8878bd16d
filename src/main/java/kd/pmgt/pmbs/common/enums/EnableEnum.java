/*
 * Holds the stored enable code meaning the record is usable.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 使用状态（enable）：1 可用
 */
public enum EnableEnum {
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
