/*
 * Holds the invoice source code that marks an externally imported invoice.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票来源（source）：04 外部导入
 */
public enum InvoiceSourceEnum {
    SOURCE_04("04");

    private final String value;

    InvoiceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
