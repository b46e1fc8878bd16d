/*
 * Checks payment registration bills against project cost budgets during submit, unsubmit, audit
 * and unaudit. validate walks each bill. On submit it first checks that, for every contract row
 * under cost control, the split lines add up to the row's tax-inclusive payment, and it stops
 * there for that bill if they don't. Otherwise validBudget collects the split amounts per budget
 * item, converted by an exchange rate, into one map for the whole bill. It then asks
 * BudgetValidateAndUpdateHelper to check that map for each controlled row and turns the result
 * into error or warning messages. isProjectCostControl decides which rows take part; it runs for
 * each row in each pass and reloads the contract and approval records every time.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 付款登记单预算校验
 */
public class PayRegisterBudgetValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The operation key decides whether anything runs and which budget check is used later.
        // Other operations pass through with no message.
        String key = this.getOperateKey();
        if (StringUtils.equals(key, "submit")
                || StringUtils.equals(key, "unsubmit")
                || StringUtils.equals(key, "audit")
                || StringUtils.equals(key, "unaudit")
        ) {
            // Each bill is handled on its own; a message on one bill does not stop the loop for
            // the others.
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : entities) {
                //本次实付分摊汇总与付款登记金额校验
                if (StringUtils.equals(key, "submit")) {
                    // On submit, a split mismatch returns true and the budget check is skipped for
                    // that bill, so only the mismatch message is reported.
                    boolean result = this.payRegistAmountValidate(dataEntity);
                    if (result) {
                        continue;
                    }
                }
                // For unsubmit, none of the helper branches in validBudget match, so the map is
                // built but no message can result.
                this.validBudget(dataEntity, key);
            }
        }
    }

    /**
     * 校验本次实付分摊汇总金额是否等于本次实付含税总金额
     */
    private boolean payRegistAmountValidate(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        //分录
        DynamicObjectCollection contractEntries = bill.getDynamicObjectCollection("entryentity");
        // A bill with no contract rows counts as balanced and goes on to the budget check.
        if (contractEntries == null || contractEntries.isEmpty()) {
            return false;
        }
        for (DynamicObject contractEntryRow : contractEntries) {
            // Rows outside project cost control are not checked, whatever their split amounts are.
            boolean projectCostControl = isProjectCostControl(bill, contractEntryRow);
            if (projectCostControl) {
                //分摊汇总行
                DynamicObjectCollection payRegistSplitEntry = contractEntryRow.getDynamicObjectCollection("subentryentity");
                BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                // Zero split lines are skipped, which leaves the sum unchanged; splits of 60, 0
                // and 40 give 100.
                for (DynamicObject entry : payRegistSplitEntry) {
                    BigDecimal curSplitAmount = entry.getBigDecimal("curactualpaysplitamt");
                    if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                        curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                    }
                }
                //获取实付登记面板 本次含税 总金额
                BigDecimal curPayRegistTotal = contractEntryRow.getBigDecimal("thispaymentoftaxamount");
                // compareTo ignores scale, so 100.00 equals 100. Splits of 60 and 30 against a
                // payment of 100 fail.
                if (curPayRegistTotal.compareTo(curSplitTotalAmount) != 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("“付款分摊”分录“本次实付分摊金额”列总计应等于“付款信息”面板“本次实付含税总金额”才能提交。",
                            "PayRegisterBudgetValidator_0", "pmgt-pmct-opplugin", new Object[]{}));
                    // Returns at the first failing row, so a bill gets at most one such message.
                    return true;
                }
            }
        }
        // false means every controlled row balanced, or no row was controlled.
        return false;
    }

    /**
     * Works in two passes. First, every controlled row adds to one map keyed by budget item id.
     * Then each controlled row is checked with that shared map and its own contract id, so the map
     * holds the totals of all rows, not only the row being checked.
     */
    private void validBudget(ExtendedDataEntity dataEntity, String operationKey) {
        //获取单据对象
        DynamicObject payRegistBill = dataEntity.getDataEntity();
        //分录
        DynamicObjectCollection contractEntries = payRegistBill.getDynamicObjectCollection("entryentity");
        // Keys are budget item primary keys as strings and values are converted sums, so two rows
        // that split to the same item add together.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
        for (DynamicObject contractEntryRow : contractEntries) {
            boolean projectCostControl = isProjectCostControl(payRegistBill, contractEntryRow);
            if (projectCostControl) {
                //获取项目
                DynamicObject project = payRegistBill.getDynamicObject("project");
                //获取合同
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                // With a project on the bill header, one exchange rate, taken from the contract
                // and the project's first approval record, is used for every split line in the
                // row.
                if (project != null) {
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                            "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    // A header project with no approval record adds nothing to the map for this
                    // row.
                    if (proApps == null || proApps.length <= 0) {
                        continue;
                    }
                    buildBudgetAmountMap(budgetAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                } else {
                    // Without a header project, the projects come from the split lines or the
                    // contract, and each project gets its own rate.
                    Set<Object> controlProIdSet = this.getProIdSet(payRegistBill, contractEntryRow);
                    buildBudgetAmountMap(budgetAmountMap, contractEntryRow, controlProIdSet);
                }
            }
        }
        //预算校验
        for (DynamicObject contractEntryRow : contractEntries) {
            boolean projectCostControl = isProjectCostControl(payRegistBill, contractEntryRow);
            if (projectCostControl) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                BudgetValidateInfo validateInfo = null;
                // Submit, audit and unaudit call different helper checks. Audit and unaudit differ
                // only in the last flag, and both also pass the bill id and entity name.
                if (StringUtils.equals("submit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.ACTUAL_PAY);
                } else if (StringUtils.equals("audit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), "pmct_paymentregister", PerformAmountTypeEnum.ACTUAL_PAY, false);
                } else if (StringUtils.equals("unaudit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), "pmct_paymentregister", PerformAmountTypeEnum.ACTUAL_PAY, true);
                }
                // A null currency means amounts in the messages use two decimals.
                this.analysisValidateInfo(dataEntity, validateInfo, null);
            }
        }
    }

    /**
     * 判断是否项目成本控制
     */
    private boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry) {
        // The row's contract is reloaded by id to read its multipart-settlement flag and its
        // project.
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract",
                "multipartsettlement,project", new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
        // A row with no split lines is never under control, so neither pass uses it.
        if (entryEntity.isEmpty()) {
            return false;
        }
        //单据分摊
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        // For a contract settled across several parts, control comes from the bill's project if
        // one is set. Otherwise it comes from any project named by the split lines' budget items.
        if (multipartSettlement) {
            //获取项目
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                // Only the first approval record found for the project is consulted.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            } else {
                //获取拆分行下的预算所有项目
                Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol", new QFilter[]{new QFilter("pro", "in", proIdSet)});
                // One controlling project among the split lines is enough to make the row
                // controlled.
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return true;
                    }
                }
            }
        } else {
            // Otherwise the contract's own project decides, and a contract without a project is
            // not controlled.
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", contPro.getPkValue())});
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the projects whose budgets a row feeds when the bill has no header project; with a
     * header project the set stays empty. For a multipart contract it holds one id per distinct
     * budget-item project in the split lines. Otherwise it holds the contract's project, provided
     * the row has split lines.
     */
    private Set<Object> getProIdSet(DynamicObject bill, DynamicObject contractEntryRow) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        DynamicObject project = bill.getDynamicObject("project");
        // Full load of the contract by id, replacing the row's reference.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            if (project == null) {
                //获取拆分行下的预算所有项目
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
            }
        } else {
            if (project == null) {
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                if (!entryEntity.isEmpty()) {
                    project = contract.getDynamicObject("project");
                    proIdSet.add(project.getPkValue());
                }
            }
        }
        return proIdSet;
    }

    /**
     * Adds a row's split amounts to the map, each one converted by the rate of its budget item's
     * project, so lines on projects with different currencies convert differently.
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow, Set<Object> controlProIdSet) {
        // One approval query covers every project in the set.
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", controlProIdSet)});
        //获取合同
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");

        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // A project with no approval record gets rate 1, so its amounts go in unconverted.
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        }
        //分录
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        for (DynamicObject entry : entryentity) {
            //本次实付分摊金额
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            //预算成本
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            DynamicObject project = budget == null ? null : budget.getDynamicObject("project");
            // Split lines with no budget item, or whose budget item belongs to a project outside
            // the set, add nothing.
            if (project == null || !controlProIdSet.contains(project.getPkValue())) {
                continue;
            }
            if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // For example, an existing 200 under an item plus an amount of 100 at rate 7 gives
                // 900.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
            }
        }
    }

    /**
     * The same accumulation, but with one rate for every split line and no project filter. Lines
     * with no budget item, or with a null or zero amount, are skipped.
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        //分录
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        for (DynamicObject entry : entryentity) {
            //本次实付分摊金额
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            //预算成本
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Two lines of 50 on the same item at rate 2 store 200 under that item's id.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
    }

    /**
     * Turns the helper's result into messages: addMessage when the limit is exceeded,
     * addWarningMessage when only the reminder level is reached. A null result or an empty result
     * map adds nothing.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo == null) {
            return;
        }
        boolean outOfControl = validateInfo.isOutOfControl();
        boolean outOfRemind = validateInfo.isOutOfRemind();
        // Each entry pairs the budget item from the bill (key) with the item whose limit was
        // actually checked (value).
        Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
        if (resultMap == null || resultMap.isEmpty()) {
            return;
        }
        // Defaults to two decimals unless a currency supplies its own amount precision.
        int amtPrecision = 2;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        Iterator<Map.Entry<DynamicObject, DynamicObject>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, DynamicObject> resultEntry = iterator.next();
            DynamicObject originalBudget = resultEntry.getKey();
            DynamicObject validateBudget = resultEntry.getValue();
            String projectNumber = originalBudget.getDynamicObject("project").getString("number");
            String projectName = originalBudget.getDynamicObject("project").getString("name");
            // Equal primary keys mean the item's own limit was hit. Otherwise the message names
            // both the item and its superior item.
            if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                // The two flags belong to the whole result, so every entry gets the same level,
                // and out-of-control takes precedence over the reminder.
                if (outOfControl) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s(%2$s)预算项【%3$s】的累计金额已经超出控制限额。",
                                    "PayRegisterBudgetValidator_5", "pmgt-pmct-opplugin", new Object[]{}),
                            projectNumber, projectName, originalBudget.getString("name")));
                } else if (outOfRemind) {
                    this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s(%2$s)预算项【%3$s】的累计金额已经达到%4$s，预算金额是%5$s。",
                                    "PayRegisterBudgetValidator_6", "pmgt-pmct-opplugin", new Object[]{}),
                            projectNumber, projectName, originalBudget.getString("name"),
                            originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                            originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                }
            } else {
                if (outOfControl) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s(%2$s)预算项【%3$s】的上级预算项【%4$s】的累计金额已经超出控制限额。",
                                    "PayRegisterBudgetValidator_7", "pmgt-pmct-opplugin", new Object[]{}),
                            projectNumber, projectName, originalBudget.getString("name"), validateBudget.getString("name")));
                } else if (outOfRemind) {
                    this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s(%2$s)预算项【%3$s】的上级预算项【%4$s】的累计金额已经达到%5$s，预算金额是%6$s。",
                                    "PayRegisterBudgetValidator_9", "pmgt-pmct-opplugin", new Object[]{}),
                            projectNumber, projectName, originalBudget.getString("name"), validateBudget.getString("name"),
                            validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                            validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                }
            }
        }
    }
}
