/*
 * Maps save, submit, audit and unaudit to the operation keys compared against in operation
 * handling.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作编码：保存、提交、审核、反审核
 */
public enum OperationEnum {
    SAVE("save"),
    SUBMIT("submit"),
    AUDIT("audit"),
    UNAUDIT("unaudit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
