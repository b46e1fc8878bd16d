/*
 * Holds the node source code used when a payment item node comes from a project task.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 付款事项节点来源（nodesettingsource）：pmpt_task 项目任务
 */
public enum NodeSettingSourceEnum {
    PMBS_TASK("pmpt_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
