/*
 * Maps the in-use and used states of an invoice in the invoice cloud to their codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票云中发票的使用状态：inuse 使用中，used 已使用
 */
public enum InvoiceCloudVOStatusEnum {
    INUSE("inuse"),
    USED("used");

    private final String value;

    InvoiceCloudVOStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
