/*
 * Maps the three settings of the invoice seller check parameter to the stored codes 0, 1 and 2.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 系统参数“发票销售方校验”（invoicesellerparam）：0 不控制，1 提醒控制，2 严格控制
 */
public enum InvoiceSellerParamEnum {
    UNCTRL("0"),
    REMINDCTRL("1"),
    STRICTCTRL("2");

    private final String value;

    InvoiceSellerParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
