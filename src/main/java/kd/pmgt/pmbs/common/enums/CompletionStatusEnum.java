/*
 * Lists the task completion status codes that getValue returns for comparison with the stored
 * completionstatus field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务完成状态（completionstatus）：ontimecomplete 按期完成，overduecomplete 逾期完成
 */
public enum CompletionStatusEnum {
    ONTIMECOMPLETE("ontimecomplete"),
    OVERDUECOMPLETE("overduecomplete");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
