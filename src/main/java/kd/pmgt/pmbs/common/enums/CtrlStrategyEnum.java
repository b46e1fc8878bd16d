/*
 * Maps weak and strong payment item control strategies to their stored ctrlstrategy codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 付款事项的控制策略（ctrlstrategy）：weak 弱控制（提醒），strong 强控制（禁止）
 */
public enum CtrlStrategyEnum {
    WEAK("weak"),
    STRONG("strong");

    private final String value;

    CtrlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
