/*
 * Holds the stored code meaning yes for flag fields.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是否标识：1 是
 */
public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
