/*
 * Computes the figures a payment application needs for prepayment deduction and payable totals.
 * Stored applications come from BudgetPrePayService.loadPayApplies for the contract, and entries
 * are matched to a contract and project by BudgetPrePayService.isEntryOf. The methods taking a
 * list sum over entries of the bill being processed, which the caller passes in. Results are plain
 * sums or a per-budget-item map, and the class keeps no state between calls.
 */
package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 付款申请的预付款抵扣与累计应付金额，取自已提交、已审核的付款申请（pmct_paymentapply）
 */
public class PrePayService {

    /**
     * 组织内该合同、该项目的剩余可抵扣金额：已审核预付款申请的本次申请含税金额（applyoftaxamount），减去已提交、已审核付款申请的本次预付款抵扣（thisprepaydeduction）
     */
    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        BigDecimal deductibleAmount = BigDecimal.ZERO;
        for (DynamicObject bill : BudgetPrePayService.loadPayApplies(contract, new QFilter("org", "=", orgId))) {
            // Decided once per bill: a prepayment bill feeds the pool and any other bill draws
            // from it.
            boolean prePay = BudgetPrePayService.isPrePay(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (!BudgetPrePayService.isEntryOf(entry, contract, projectId)) {
                    continue;
                }
                // A non-prepayment entry subtracts its deduction whatever its status, while a
                // prepayment entry adds only once its bill is audited; e.g. an audited prepayment
                // of 1000 followed by deductions of 300 and 200 leaves 500.
                if (!prePay) {
                    deductibleAmount = deductibleAmount.subtract(entry.getBigDecimal("thisprepaydeduction"));
                } else if (StatusEnum.CHECKED.getValue().equals(bill.getString("billstatus"))) {
                    deductibleAmount = deductibleAmount.add(entry.getBigDecimal("applyoftaxamount"));
                }
            }
        }
        // Nothing clamps the sum, so it goes negative when deductions exceed audited prepayments.
        return deductibleAmount;
    }

    /**
     * 本单该合同、该项目分录的本次预付款抵扣之和
     */
    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId, List<DynamicObject> entries) {
        BigDecimal deduction = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            if (BudgetPrePayService.isEntryOf(entry, contract, projectId)) {
                deduction = deduction.add(entry.getBigDecimal("thisprepaydeduction"));
            }
        }
        return deduction;
    }

    /**
     * 本单该合同、该项目分录中标识为预付款分摊的分摊金额，按预算项汇总为 prepaydeduction
     */
    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId, List<DynamicObject> entries) {
        // Insertion order keeps budget items in the order they are first met in the entries.
        Map<Object, Map<String, Object>> budgetData = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            if (!BudgetPrePayService.isEntryOf(entry, contract, projectId)) {
                continue;
            }
            for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                if (split.getBoolean("prepaysplit")) {
                    DynamicObject budgetItem = split.getDynamicObject("budgetitem");
                    // Splits without a budget item share the null key.
                    Map<String, Object> data = budgetData.computeIfAbsent(budgetItem == null ? null : budgetItem.getPkValue(), key -> new HashMap<>(4));
                    // The first split of an item stores its amount and later ones add to it; e.g.
                    // 40 and 60 on one item give a prepaydeduction of 100.
                    data.merge("prepaydeduction", split.getBigDecimal("splitamount"), (one, other) -> ((BigDecimal) one).add((BigDecimal) other));
                }
            }
        }
        return budgetData;
    }

    /**
     * 合同的累计应付金额：已提交、已审核付款申请中该合同分录的本次应付金额（thispayableamount）之和
     */
    public BigDecimal getPayAbleAmount(DynamicObject contract) {
        // Passes no supplier filter and no extra bills, so only the stored applications count.
        return getPayAbleAmountBySupplier(contract, null, List.of());
    }

    /**
     * 合同对该供应商（分录的 contpartb，为 null 时不区分）的累计应付金额，另加本次操作的付款申请中对应分录的本次应付金额
     */
    public BigDecimal getPayAbleAmountBySupplier(DynamicObject contract, DynamicObject supplier, List<DynamicObject> payApplyBills) {
        BigDecimal payAbleAmount = BigDecimal.ZERO;
        // Copied into a mutable list so the caller's in-flight bills can be appended after the
        // stored ones.
        List<DynamicObject> bills = new ArrayList<>(List.of(BudgetPrePayService.loadPayApplies(contract, null)));
        bills.addAll(payApplyBills);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Ids are compared as strings because the entry fields are read with getString,
                // and a null supplier matches every contpartb.
                if (String.valueOf(contract.getPkValue()).equals(entry.getString("entrycontract"))
                        && (supplier == null || String.valueOf(supplier.getPkValue()).equals(entry.getString("contpartb")))) {
                    payAbleAmount = payAbleAmount.add(entry.getBigDecimal("thispayableamount"));
                }
            }
        }
        return payAbleAmount;
    }
}
