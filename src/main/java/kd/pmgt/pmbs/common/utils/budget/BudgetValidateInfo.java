/*
 * Holds the outcome of a budget check: whether any item exceeds control, otherwise whether any
 * reaches its reminder level, and the pairs of bill item and tripping item.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算校验结果：超出控制限额或达到提醒金额的预算项。
 * resultMap 的 key 是单据上的预算项，value 是达到限额的预算项（本身或上级），两者都带 occupyamt 与 budgetamount
 */
public class BudgetValidateInfo {
    private boolean outOfControl;
    private boolean outOfRemind;
    private final Map<DynamicObject, DynamicObject> resultMap = new LinkedHashMap<>();

    BudgetValidateInfo(Map<DynamicObject, DynamicObject> outOfControlMap, Map<DynamicObject, DynamicObject> outOfRemindMap) {
        // Control takes priority: when any item is over budget, reminder hits are dropped and
        // outOfRemind stays false, so at most one flag is ever true.
        if (!outOfControlMap.isEmpty()) {
            outOfControl = true;
            resultMap.putAll(outOfControlMap);
        } else if (!outOfRemindMap.isEmpty()) {
            outOfRemind = true;
            resultMap.putAll(outOfRemindMap);
        }
    }

    public boolean isOutOfControl() {
        return outOfControl;
    }

    public boolean isOutOfRemind() {
        return outOfRemind;
    }

    public Map<DynamicObject, DynamicObject> getResultMap() {
        return resultMap;
    }
}
