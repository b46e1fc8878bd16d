/*
 * Holds the invoice status code that marks an invoice as red-reversed.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票状态（invoicestatus）：3 已红冲
 */
public enum InvoiceStatusEnum {
    REDPUNCHING_3("3");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
