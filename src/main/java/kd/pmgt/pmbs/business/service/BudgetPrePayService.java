/*
 * Summarises, per budget item, how much of a contract's prepayment has been split to budgets in a
 * project and how much of it later payment applications have deducted. Applications come from
 * loadPayApplies, and isEntryOf narrows entries to the contract and project. isPrePay decides
 * whether a split counts as a prepayment amount or as a deduction. Results are plain maps holding
 * the budget item, the project and the two running amounts.
 */
package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预付款的预算分摊：按预算项汇总合同在项目下的预付款分摊金额与已抵扣金额
 */
public class BudgetPrePayService {

    /** 付款类型（paymenttype）：预付款 */
    private static final String PREPAY = "prepay";

    /**
     * 组织内已提交、已审核付款申请（pmct_paymentapply）中该合同、该项目（为 null 时取无项目）分录的分摊（payapplysplitentry），按预算项汇总：
     * 已审核预付款申请的分摊金额（splitamount）计为 prepayamount，其他申请中标识为预付款分摊（prepaysplit）的分摊金额计为 prepaydeduction
     */
    public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId, Object orgId) {
        // Keyed by budget item primary key, or by null for splits without a budget item; the order
        // is the order in which items are first met.
        Map<Object, Map<String, Object>> budgetData = new LinkedHashMap<>(16);
        for (DynamicObject bill : loadPayApplies(contract, new QFilter("org", "=", orgId))) {
            // Prepayment applications count only once audited; other applications are kept while
            // still submitted, so their deduction splits count before audit.
            boolean prePay = isPrePay(bill);
            if (prePay && !StatusEnum.CHECKED.getValue().equals(bill.getString("billstatus"))) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (!isEntryOf(entry, contract, projectId)) {
                    continue;
                }
                for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                    // On a non-prepayment application only splits flagged as prepayment splits
                    // count, and they count as deductions.
                    if (!prePay && !split.getBoolean("prepaysplit")) {
                        continue;
                    }
                    DynamicObject budgetItem = split.getDynamicObject("budgetitem");
                    // The first split met for a budget item fixes its budgetitem and project
                    // values; later splits only add to the amounts.
                    Map<String, Object> data = budgetData.computeIfAbsent(budgetItem == null ? null : budgetItem.getPkValue(), key -> {
                        Map<String, Object> item = new HashMap<>(8);
                        item.put("budgetitem", budgetItem);
                        item.put("project", entry.getDynamicObject("contpro"));
                        item.put("prepayamount", BigDecimal.ZERO);
                        item.put("prepaydeduction", BigDecimal.ZERO);
                        return item;
                    });
                    String amountKey = prePay ? "prepayamount" : "prepaydeduction";
                    // Example: an audited prepayment split of 1000 and a later deduction split of
                    // 400 on the same item give prepayamount 1000 and prepaydeduction 400.
                    data.put(amountKey, ((BigDecimal) data.get(amountKey)).add(split.getBigDecimal("splitamount")));
                }
            }
        }
        return budgetData;
    }

    /**
     * 付款申请分录是否属于该合同、该项目（projectId 为 null 时为无项目的分录）
     */
    public static boolean isEntryOf(DynamicObject entry, DynamicObject contract, Object projectId) {
        DynamicObject project = entry.getDynamicObject("contpro");
        // Both sides are compared as strings, so a null projectId becomes the text null and
        // matches only entries whose contpro is empty.
        return String.valueOf(contract.getPkValue()).equals(entry.getString("entrycontract"))
                && String.valueOf(projectId).equals(project == null ? "null" : String.valueOf(project.getPkValue()));
    }

    /**
     * 付款申请是否为预付款申请
     */
    public static boolean isPrePay(DynamicObject bill) {
        return PREPAY.equals(bill.getString("paymenttype"));
    }

    /**
     * 已提交、已审核且有该合同分录的付款申请，另按 filter（可为 null）筛选
     */
    public static DynamicObject[] loadPayApplies(DynamicObject contract, QFilter filter) {
        // Only submitted (B) and audited (C) applications are loaded, so saved drafts never
        // contribute.
        QFilter billFilter = new QFilter("billstatus", "in", new String[] {StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()})
                .and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
        return BusinessDataServiceHelper.load("pmct_paymentapply", "entryentity", new QFilter[] {billFilter, filter});
    }
}
