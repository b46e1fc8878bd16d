/*
 * Checks whether a bill's amounts would push project budget items over their limits, and posts
 * those amounts onto per-contract budget rows. Validation sums the submitted and audited amounts
 * of every contract budget row into occupied totals, rolling each amount up through the item's
 * parents with addUp. It then adds the bill's amounts scaled by a sign and walks each bill item up
 * its parent chain to find an over-limit or reminder item. Posting first withdraws whatever the
 * same bill already posted for that amount type, then adds the new amounts and a fresh detail, so
 * repeating an operation does not double-count.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 合同预算的校验与过账。
 * 预算项（pmas_projectbudget）：name、project、parent（上级预算项）、budgetamount（控制限额）、remindratio（提醒比例，百分数）。
 * 合同预算（pmbs_contractbudget）：每个合同、预算项一行，按金额类型记提交金额与审核金额（项目币 contractsubmitamt 等，合同币 contractsubmitamtex 等），
 * 分录 entryentity 记每张单据过账的金额（formbillid、billid、amounttype、billstatus、amount 项目币、amountex 合同币）。
 * 预算项的占用金额 = 该预算项及其下级预算项上所有合同预算行、该金额类型的提交金额与审核金额之和。
 */
public final class BudgetValidateAndUpdateHelper {
    private static final String BUDGET = "pmas_projectbudget";
    private static final String CONTRACT_BUDGET = "pmbs_contractbudget";
    /**
     * Submitted details are reversed from the submit fields; a detail with any other status is
     * reversed from the audit fields.
     */
    private static final String SUBMITTED = StatusEnum.UNCHECKED.getValue();
    private static final String AUDITED = StatusEnum.CHECKED.getValue();

    private BudgetValidateAndUpdateHelper() {
    }

    /**
     * 提交：单据金额计入占用金额后校验
     */
    public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> budgetAmountMap, String contractId, PerformAmountTypeEnum amountType) {
        // Sign 1 adds the bill amounts to the occupied totals; a null formBillId means no earlier
        // posts of the bill are deducted.
        return validate(budgetAmountMap, null, null, amountType, BigDecimal.ONE);
    }

    /**
     * 撤销提交：单据金额从占用金额中扣除后校验
     */
    public static BudgetValidateInfo validateBudgetAmountOnUnSubmit(Map<String, BigDecimal> budgetAmountMap, String contractId, PerformAmountTypeEnum amountType) {
        // Sign -1 removes the amounts; with the direction check in validate, only negative bill
        // amounts are checked, because only they raise the occupied totals here.
        return validate(budgetAmountMap, null, null, amountType, BigDecimal.ONE.negate());
    }

    /**
     * 审核、反审核：先扣除本单据已过账的金额，审核再计入单据金额，反审核不计入
     */
    public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> budgetAmountMap, String contractId, long billId, String formBillId, PerformAmountTypeEnum amountType, boolean isUnaudit) {
        // The bill's own earlier posts are deducted inside validate; audit adds the amounts back
        // with sign 1, while unaudit uses sign 0 and keeps only the deduction, so only negative
        // amounts are checked.
        return validate(budgetAmountMap, formBillId, billId, amountType, isUnaudit ? BigDecimal.ZERO : BigDecimal.ONE);
    }

    /**
     * 校验单据上金额会增加占用的预算项：本身或任一上级的占用金额超过预算金额为超出控制，达到提醒比例为提醒
     *
     * @param sign 单据金额计入占用金额的系数：提交、审核 1，撤销提交 -1，反审核 0
     */
    private static BudgetValidateInfo validate(Map<String, BigDecimal> budgetAmountMap, String formBillId, Long billId, PerformAmountTypeEnum amountType, BigDecimal sign) {
        // Loads every budget item of the projects involved, so parents above the bill's items are
        // there for roll-up.
        Map<Long, DynamicObject> items = loadBudgetItems(budgetAmountMap.keySet());
        Map<Long, BigDecimal> occupied = new HashMap<>();
        String prefix = fieldPrefix(amountType);
        // Rows of every contract are included, because the occupied total of an item spans all
        // contracts, not only this one.
        for (DynamicObject row : BusinessDataServiceHelper.load(CONTRACT_BUDGET, "budgetitem,entryentity," + prefix + "submitamt," + prefix + "auditamt",
                new QFilter[]{new QFilter("budgetitem", "in", items.keySet())})) {
            long itemId = row.getLong("budgetitem");
            // Example: item B under parent A with a row on B of submit 100 and audit 50 adds 150
            // to both B and A.
            addUp(items, occupied, itemId, row.getBigDecimal(prefix + "submitamt").add(row.getBigDecimal(prefix + "auditamt")));
            // 审核、反审核：扣除本单据在这些预算项上已过账的金额，不论过账到哪个合同
            if (formBillId != null && budgetAmountMap.containsKey(String.valueOf(itemId))) {
                for (DynamicObject detail : billDetails(row, formBillId, billId, amountType)) {
                    addUp(items, occupied, itemId, detail.getBigDecimal("amount").negate());
                }
            }
        }
        // Example: a submit of 200 on B with sign 1 raises B and A by 200; a key whose item is not
        // loaded adds nothing, because addUp stops at a missing item.
        budgetAmountMap.forEach((itemId, amount) -> addUp(items, occupied, Long.valueOf(itemId), amount.multiply(sign)));

        Map<DynamicObject, DynamicObject> outOfControl = new LinkedHashMap<>();
        Map<DynamicObject, DynamicObject> outOfRemind = new LinkedHashMap<>();
        // 反审核、撤销提交时，减少占用的金额不会超出预算，只校验负数金额
        int direction = sign.signum() > 0 ? 1 : -1;
        for (Map.Entry<String, BigDecimal> entry : budgetAmountMap.entrySet()) {
            DynamicObject billItem = items.get(Long.valueOf(entry.getKey()));
            // Items that are not loaded are skipped, and so are amounts of the other sign or zero.
            if (billItem == null || entry.getValue().signum() != direction) {
                continue;
            }
            DynamicObject controlItem = null;
            DynamicObject remindItem = null;
            // Climbs the parent chain and stops at the first over-budget item; the lowest item at
            // reminder level is kept, but a control hit higher up still wins.
            for (DynamicObject item = billItem; item != null && controlItem == null; item = parent(items, item)) {
                BigDecimal occupyAmt = occupied.getOrDefault(item.getLong("id"), BigDecimal.ZERO);
                BigDecimal budgetAmt = item.getBigDecimal("budgetamount");
                // occupyamt is written onto each visited item so callers of the result can read it
                // beside budgetamount.
                item.set("occupyamt", occupyAmt);
                // Example: budget 1000 with remindratio 80 gives a reminder amount of 800; an
                // occupation of 850 reminds and 1001 exceeds control.
                BigDecimal remindAmt = budgetAmt.multiply(item.getBigDecimal("remindratio")).divide(BigDecimal.valueOf(100));
                if (occupyAmt.compareTo(budgetAmt) > 0) {
                    controlItem = item;
                } else if (remindItem == null && item.getBigDecimal("remindratio").signum() > 0 && occupyAmt.compareTo(remindAmt) >= 0) {
                    remindItem = item;
                }
            }
            // Each bill item maps to the item that tripped, and for the same bill item control
            // wins over reminder.
            if (controlItem != null) {
                outOfControl.put(billItem, controlItem);
            } else if (remindItem != null) {
                outOfRemind.put(billItem, remindItem);
            }
        }
        return new BudgetValidateInfo(outOfControl, outOfRemind);
    }

    /**
     * 提交：按预算项记提交金额和单据明细
     */
    public static void updateBudgetOnSubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
        post(projectAmountMap, contractAmountMap, billInfo, SUBMITTED);
    }

    /**
     * 撤销提交：撤回本单据过账的金额
     */
    public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
        withdraw(projectAmountMap, contractAmountMap, billInfo.getFormBillId(), billInfo.getId(), billInfo.getContractId(), billInfo.getAmountType());
    }

    /**
     * 审核：提交金额转为审核金额
     */
    public static void updateBudgetOnAudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
        // Audit reuses post: because the bill's submitted detail is withdrawn first, the amount
        // moves from the submit fields to the audit fields.
        post(projectAmountMap, contractAmountMap, billInfo, AUDITED);
    }

    /**
     * 反审核：撤回本单据过账的金额
     */
    public static void updateBudgetOnUnaudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        withdraw(projectAmountMap, contractAmountMap, formBillId, billId, contractId, amountType);
    }

    /**
     * 合同币折算到项目币的汇率：币别相同为 1，项目币为本位币时取合同汇率，否则取项目组织汇率表中合同创建日的汇率
     */
    public static BigDecimal getExchangeRate(DynamicObject contract, DynamicObject proApp) {
        DynamicObject org = proApp.getDynamicObject("org");
        DynamicObject proCurrency = proApp.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");
        // The same currency for contract and project gives 1, and this check runs before the
        // standard currency case.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            // When the project currency is the contract's standard currency, the contract's own
            // exchange rate applies.
            return contract.getBigDecimal("exchangerate");
        }
        // Falls back to 1 when the org, either currency or the rate table is missing; a missing
        // rate inside an existing table throws from CurrencyHelper instead.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), contract.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    private static void post(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo, String billStatus) {
        // Uses the union of both maps' keys, so an item with only a project amount or only a
        // contract amount still gets a row, and the missing side counts as zero.
        Set<String> itemIds = new HashSet<>(projectAmountMap.keySet());
        itemIds.addAll(contractAmountMap.keySet());
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : contractBudgets(billInfo.getContractId(), itemIds)) {
            rows.put(row.getLong("budgetitem"), row);
        }
        // Example: PAY with submitted status gives the field payapplysubmitamt, and
        // payapplysubmitamtex in contract currency.
        String prefix = fieldPrefix(billInfo.getAmountType()) + (SUBMITTED.equals(billStatus) ? "submitamt" : "auditamt");
        for (String itemId : itemIds) {
            DynamicObject row = rows.get(Long.valueOf(itemId));
            // A contract with no row yet for this item gets a new one, linked to the loaded budget
            // item, and it is saved with the rest below.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(CONTRACT_BUDGET);
                row.set("contract", Long.valueOf(billInfo.getContractId()));
                row.set("budgetitem", BusinessDataServiceHelper.loadSingle(Long.valueOf(itemId), BUDGET));
                rows.put(Long.valueOf(itemId), row);
            }
            // Removing this bill's earlier detail first makes posting repeatable: resubmitting 500
            // after an earlier 300 raises the submit total by 500 in all, not 800.
            withdraw(row, billInfo.getFormBillId(), billInfo.getId(), billInfo.getAmountType());
            BigDecimal amount = projectAmountMap.getOrDefault(itemId, BigDecimal.ZERO);
            BigDecimal amountEx = contractAmountMap.getOrDefault(itemId, BigDecimal.ZERO);
            row.set(prefix, row.getBigDecimal(prefix).add(amount));
            row.set(prefix + "ex", row.getBigDecimal(prefix + "ex").add(amountEx));
            DynamicObject detail = row.getDynamicObjectCollection("entryentity").addNew();
            detail.set("formbillid", billInfo.getFormBillId());
            detail.set("billid", billInfo.getId());
            detail.set("billno", billInfo.getBillNo());
            detail.set("creator", billInfo.getCreator());
            detail.set("createdate", billInfo.getCreateDate());
            detail.set("auditor", billInfo.getAuditor());
            detail.set("auditdate", billInfo.getAuditDate());
            detail.set("amounttype", billInfo.getAmountType().getValue());
            detail.set("billstatus", billStatus);
            detail.set("amount", amount);
            detail.set("amountex", amountEx);
        }
        // All rows, new or updated, are saved in one call.
        SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
    }

    /**
     * Only rows that already exist for the contract and items are touched, and nothing is posted
     * back, so the bill's amounts leave the submit and audit totals.
     */
    private static void withdraw(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        Set<String> itemIds = new HashSet<>(projectAmountMap.keySet());
        itemIds.addAll(contractAmountMap.keySet());
        DynamicObject[] rows = contractBudgets(contractId, itemIds);
        for (DynamicObject row : rows) {
            withdraw(row, formBillId, billId, amountType);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 扣除并删除本单据在该行过账的明细
     */
    private static void withdraw(DynamicObject row, String formBillId, long billId, PerformAmountTypeEnum amountType) {
        List<DynamicObject> details = billDetails(row, formBillId, billId, amountType);
        for (DynamicObject detail : details) {
            // Each detail is reversed from the field that matches its own recorded status, so a
            // withdraw after audit subtracts from the audit fields.
            String field = fieldPrefix(amountType) + (SUBMITTED.equals(detail.getString("billstatus")) ? "submitamt" : "auditamt");
            row.set(field, row.getBigDecimal(field).subtract(detail.getBigDecimal("amount")));
            row.set(field + "ex", row.getBigDecimal(field + "ex").subtract(detail.getBigDecimal("amountex")));
        }
        // The details are removed after the totals are adjusted, so the row keeps no record of
        // this bill for this amount type.
        row.getDynamicObjectCollection("entryentity").removeAll(details);
    }

    private static List<DynamicObject> billDetails(DynamicObject row, String formBillId, long billId, PerformAmountTypeEnum amountType) {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject detail : row.getDynamicObjectCollection("entryentity")) {
            // A detail belongs to the bill only when form id, bill id and amount type all match,
            // so the same bill's other amount types stay untouched.
            if (formBillId.equals(detail.getString("formbillid")) && detail.getLong("billid") == billId
                    && amountType.getValue().equals(detail.getString("amounttype"))) {
                details.add(detail);
            }
        }
        return details;
    }

    private static DynamicObject[] contractBudgets(String contractId, Set<String> itemIds) {
        // String keys become Long ids; a key that is not a number throws NumberFormatException.
        List<Long> ids = itemIds.stream().map(Long::valueOf).toList();
        return BusinessDataServiceHelper.load(CONTRACT_BUDGET, "contract,budgetitem,entryentity",
                new QFilter[]{new QFilter("contract", "=", Long.valueOf(contractId)), new QFilter("budgetitem", "in", ids)});
    }

    /**
     * 单据预算项所在项目的全部预算项，按 ID
     */
    private static Map<Long, DynamicObject> loadBudgetItems(Set<String> itemIds) {
        // The first pass finds the projects of the bill's items and the second adds every item of
        // those projects; putIfAbsent keeps the first-pass object for the bill's own items.
        Map<Long, DynamicObject> items = new HashMap<>();
        Set<Object> projectIds = new HashSet<>();
        for (DynamicObject item : BusinessDataServiceHelper.load(BUDGET, "project", new QFilter[]{
                new QFilter("id", "in", itemIds.stream().map(Long::valueOf).toList())})) {
            items.put(item.getLong("id"), item);
            if (item.getDynamicObject("project") != null) {
                projectIds.add(item.getDynamicObject("project").getPkValue());
            }
        }
        for (DynamicObject item : BusinessDataServiceHelper.load(BUDGET, "name,project,parent,budgetamount,remindratio,currency",
                new QFilter[]{new QFilter("project", "in", projectIds)})) {
            items.putIfAbsent(item.getLong("id"), item);
        }
        return items;
    }

    /**
     * 金额计入预算项本身及其各级上级
     */
    private static void addUp(Map<Long, DynamicObject> items, Map<Long, BigDecimal> occupied, long itemId, BigDecimal amount) {
        // Stops when an item's parent is not in the map, so roll-up never leaves the loaded
        // projects.
        for (DynamicObject item = items.get(itemId); item != null; item = parent(items, item)) {
            occupied.merge(item.getLong("id"), amount, BigDecimal::add);
        }
    }

    private static DynamicObject parent(Map<Long, DynamicObject> items, DynamicObject item) {
        DynamicObject parent = item.getDynamicObject("parent");
        // A parent outside the loaded items is treated as the top of the chain.
        return parent == null ? null : items.get(parent.getLong("id"));
    }

    private static String fieldPrefix(PerformAmountTypeEnum amountType) {
        // Pay applications use payapply, actual payments use actual, and CONTRACT or any other
        // type falls to contract.
        switch (amountType) {
            case PAY:
                return "payapply";
            case ACTUAL_PAY:
                return "actual";
            default:
                return "contract";
        }
    }
}
