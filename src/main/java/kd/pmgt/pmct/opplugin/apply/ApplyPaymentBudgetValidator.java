/*
 * Runs a budget check on payment application bills during the submit, audit and unaudit
 * operations, and attaches any result to each bill as an error or a warning message. validate
 * filters on the operation key, and validBudget then handles one bill at a time. For each bill,
 * isProjectCostControl decides whether the bill's projects are under cost control. A
 * buildBudgetAmountMap overload totals the split-entry amounts per budget item, converted by an
 * exchange rate, and a budget helper checks those totals against the contract.
 * analysisValidateInfo then turns the helper's result into messages. controlAmount, together with
 * settleControl, contractControl and remindControl, compares rate-1 totals against contract budget
 * rows, driven by two parameters on the contract type.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 付款申请单的提交、审核、反审核的预算校验。
 */
public class ApplyPaymentBudgetValidator extends AbstractValidator {

    private final List<AbstractValidator> validators;

    /**
     * Keeps the caller's list by reference; the list is not copied.
     */
    public ApplyPaymentBudgetValidator(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    @Override
    public void validate() {

        String key = getOperateKey();
        // Only these three keys reach the budget check; any other operation adds no message here.
        if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")) {
            validBudget(key);
        }
    }

    /**
     * Each bill goes through the same steps: reload the contract, check cost control, build
     * per-item amounts, call the helper that matches the operation key, and report. Bills are
     * independent, so a message on one bill does not stop the others.
     */
    private void validBudget(String key) {

        ExtendedDataEntity[] entities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : entities) {

            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject contract = payBill.getDynamicObject("contract");
            DynamicObject project = payBill.getDynamicObject("project");
            // The contract is reloaded by its key, so the bill must reference a contract. This
            // reloaded record is what getExchangeRate receives, and its key is what the helper
            // calls receive.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean projectCostControl = this.isProjectCostControl(payBill);
            // Bills whose projects are not under cost control are skipped before any amount is
            // built, so they get no budget message at all.
            if (!projectCostControl) {
                continue;
            }
            // The map starts empty, so a header project with no approval record sends an empty map
            // to the helper.
            Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
            if (project != null) {
                // Only the first approval record found for the header project supplies the rate.
                // Every split entry is then converted at that one rate.
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
                if (proApps != null && proApps.length > 0) {
                    budgetAmountMap = buildBudgetAmountMap(payBill, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                }
            }
            else {
                // Without a header project, the projects come from the split entries or from the
                // contract, and each project is later converted at its own rate.
                Set<Object> controlProIdSet = getProIdSet(payBill);
                budgetAmountMap = buildBudgetAmountMap(payBill, controlProIdSet);
            }

            BudgetValidateInfo validateInfo = null;
            if (StringUtils.equals("submit", key)) {
                // On submit, the helper receives only the amounts, the contract key and the PAY
                // type. It does not receive the bill id.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.PAY);
            }
            else if (StringUtils.equals("audit", key)) {
                // Audit and unaudit call the same helper with this bill's id and entity name; the
                // last argument is false here.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"), "pmct_applymentpay", PerformAmountTypeEnum.PAY, false);

            }
            else if (StringUtils.equals("unaudit", key)) {
                // Same call as for audit, except that the last argument is true.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"), "pmct_applymentpay", PerformAmountTypeEnum.PAY, true);
            }
            // A null currency makes the analysis start from its default precision of 2. Only
            // reminder messages then switch to each budget item's own currency.
            analysisValidateInfo(dataEntity, validateInfo, null);
        }
    }

    /**
     * Used only when the bill has no header project. For a contract with multipartsettlement set,
     * it collects the distinct project of each split entry's budget item; for example, entries
     * whose items belong to projects A, A and B give {A, B}. Otherwise it returns the contract's
     * own project when the split entry list is not empty, and an empty set when the list is empty.
     */
    private Set<Object> getProIdSet(DynamicObject payBill) {

        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = payBill.getDynamicObject("contract");
        DynamicObject project = payBill.getDynamicObject("project");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            if (project == null) {
                DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection("splitentry");
                // Replaces the initial set with one sized to the number of entries. The set still
                // holds each project only once.
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
            }
        }
        else {
            if (project == null) {
                DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection("splitentry");
                if (!entryEntity.isEmpty()) {
                    project = contract.getDynamicObject("project");
                    proIdSet.add(project.getPkValue());
                }
            }
        }

        return proIdSet;
    }

    /**
     * Returns whether the relevant project approval has projectcostcontrol set. For a multipart
     * contract with no header project, the result is true as soon as any approval for the split
     * entries' projects has the flag. For a contract that is not multipart and has no header
     * project, the result is always false. A header project with no approval record also gives
     * false.
     */
    private boolean isProjectCostControl(DynamicObject bill) {

        DynamicObject project = bill.getDynamicObject("project");
        DynamicObject contract = bill.getDynamicObject("contract");
        // Only the multipartsettlement field is loaded, because this method reads nothing else
        // from the contract.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "multipartsettlement", new QFilter[] { new QFilter("id", "=", contract.getPkValue()) });
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
                if (proApps != null && proApps.length > 0) {
                    return proApps[0].getBoolean("projectcostcontrol");
                }
            }
            else {
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("splitentry");
                Set<Object> proIdSet = new HashSet<>();
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
                // All the split-entry projects are queried in one "in" filter. The order of the
                // returned records does not matter, because any single true flag decides the
                // result.
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[] { new QFilter("pro", "in", proIdSet) });
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return projectCostControl;
                    }
                }
            }
        }
        else {
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
                if (proApps != null && proApps.length > 0) {
                    return proApps[0].getBoolean("projectcostcontrol");
                }
            }
        }
        return false;
    }

    /**
     * Each result-map key is a budget item from the bill, and its value is the item that was
     * actually checked. The same key on both means the item itself reached its limit; a different
     * key means a higher-level item did. outOfControl outranks outOfRemind, and both flags cover
     * the whole result, so every entry gets the same kind of message. A null result or an empty
     * map adds nothing.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();

            // 逐个比较原始预算项与校验预算项的金额；
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {

                // Two decimals is the default when no currency is passed, which is always the case
                // when validBudget calls this method.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }

                // amtPrecision is not reset inside the loop. A precision taken from one item's
                // currency therefore stays in force for later items that have no currency.
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    // 如果原始预算项和校验预算项ID相同；
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        // 如果控制，提示控制
                        if (outOfControl) {
                            // An error message naming only the bill's own budget item.
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("预算项【%s】的累计金额已经超出控制限额。",
                                            "ApplyPaymentBudgetValidator_0", "pmgt-pmct-opplugin",
                                            new Object[0]),
                                            originalBudget.getString("name")));
                        }
                        // 如果超出，提示超出
                        else if (outOfRemind) {

                            // Reminder amounts use the precision of the original item's currency
                            // when that item has one.
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // Shows the original item's occupyamt and budgetamount, truncated with
                            // RoundingMode.DOWN. For example, 1234.567 at precision 2 shows as
                            // 1234.56, not 1234.57.
                            addWarningMessage(dataEntity,
                                            String.format(ResManager.loadKDString("预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。",
                                                    "ApplyPaymentBudgetValidator_1", "pmgt-pmct-opplugin",
                                                    new Object[0]),
                                                    originalBudget.getString("name"),
                                                    originalBudget.getBigDecimal("occupyamt")
                                                            .setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                            originalBudget.getBigDecimal("budgetamount")
                                            .setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }
                    // 如果原始预算项和校验预算项ID不同；
                    else {

                        // 如果控制，提示控制
                        if (outOfControl) {
                            // Names both the bill's item and the higher-level item that exceeded
                            // its limit.
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。",
                                            "ApplyPaymentBudgetValidator_2", "pmgt-pmct-opplugin",
                                            new Object[0]),
                                            originalBudget.getString("name"), validateBudget.getString("name")));
                        }
                        // 如果超出，提示超出
                        else if (outOfRemind) {
                            // The precision still comes from the original item's currency, even
                            // though the amounts printed below belong to the higher-level item.
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // Here the higher-level item's occupyamt and budgetamount are printed,
                            // truncated in the same way.
                            addWarningMessage(dataEntity,
                                            String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。",
                                                    "ApplyPaymentBudgetValidator_3", "pmgt-pmct-opplugin",
                                                    new Object[0]),
                                    originalBudget.getString("name"), validateBudget.getString("name"),
                                    validateBudget.getBigDecimal("occupyamt")
                                            .setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    validateBudget.getBigDecimal("budgetamount")
                                            .setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }

                }

            }
        }
    }

    /**
     * 汇总预算项的额度并按汇率转为项目货币；
     *
     * @param bill 合同履行单据
     * @param exchangeRate 折算到项目币别的汇率
     * @return 预算项和预算额度的Map，如果预算额度为0，则不包含在Map中；
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Keys are budget item keys as strings. Entries with no item, a null amount or a zero
        // amount are skipped, and compareTo treats 0.00 as zero. Negative amounts are kept and
        // summed. For example, entries of 100 and 50 on item X at rate 6.5 give X mapped to 975.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            // 累加预算额度不为0的有效预算项，否则不需要记录额度；
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Repeated budget items accumulate into one total, and each entry is converted
                // before it is added.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }

    /**
     * Builds a rate per project from that project's approval record and the contract. A project
     * with no approval record falls back to a rate of 1. Only entries whose item's project is in
     * the set are counted. For example, with A at rate 1 and B at rate 7, an entry of 10 on an
     * item of B adds 70.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, Set<Object> controlProIdSet) {
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield",
                new QFilter[] { new QFilter("pro", "in", controlProIdSet) });
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {

            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            DynamicObject project = budget.getDynamicObject("project");
            // Filtering by project happens before the amount check, so entries from projects
            // outside the set never reach the map, whatever their amount.
            if (!controlProIdSet.contains(project.getPkValue())) {
                continue;
            }
            // 累加预算额度不为0的有效预算项，否则不需要记录额度；
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Each entry uses the rate of its own item's project, so one budget item's total
                // can mix entries converted at different rates only if they come from different
                // projects.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
            }
        }
        return budgetAmountMap;
    }

    /**
     * 汇总预算项的额度；
     *
     * @param bill 合同履行单据
     * @param exchangeRate 折算到项目币别的汇率
     * @return 预算项和预算额度的Map，如果预算额度为0，则不包含在Map中；
     */
    protected Map<Long, BigDecimal> buildBudgetAmountMapWithLongKey(DynamicObject bill, BigDecimal exchangeRate) {
        Map<Long, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(Long.valueOf(budget.getPkValue().toString()));
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(Long.valueOf(budget.getPkValue().toString()), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }

    /**
     * Reads the settlecontrolapply and ammountcontrolapply parameters from the contract type, so
     * the contract must carry a contracttype. Strict control on the settle parameter takes
     * priority; the contract-amount check runs only when the settle parameter is not strict.
     * Reminders run only when no item failed and either parameter is remind control. Returns true
     * when at least one item exceeded its limit.
     */
    @Deprecated
    protected boolean controlAmount(ExtendedDataEntity dataEntity, DynamicObject payBill, DynamicObject contract) {
        boolean outControl = false;
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        String settleControlApplyParam = contractType.getString("settlecontrolapply");
        String ammountControlApplyParam = contractType.getString("ammountcontrolapply");

        if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleControlApplyParam)) {
            // The false flag is passed in and returned, possibly switched to true.
            outControl = settleControl(dataEntity, payBill, contract, outControl);
        }
        else if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountControlApplyParam)) {
            outControl = contractControl(dataEntity, payBill, contract, outControl);
        }
        // 提醒金额校验，没有控制时才能有提醒
        if (!outControl) {
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam) || ContractControlEnum.REMINDCONTROL.getValue().equals(ammountControlApplyParam)) {
                remindControl(dataEntity, payBill, contract, settleControlApplyParam, ammountControlApplyParam);
            }
        }
        return outControl;
    }

    /**
     * For each budget item, adds the bill's rate-1 total to the recorded payapplysubmitamtex of
     * the first contract budget row for this contract and item. Items with no such row are
     * skipped. The settle reminder compares against contractauditamtex for a closed contract and
     * settleauditamtex otherwise; the amount reminder always compares against contractauditamtex.
     * Both reminders can warn on the same item. For example, 300 on the bill plus 800 recorded
     * against a settleauditamtex of 1000 gives 1100, which triggers a warning.
     */
    private void remindControl(ExtendedDataEntity dataEntity, DynamicObject payBill, DynamicObject contract, String settleControlApplyParam, String ammountControlApplyParam) {
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill, BigDecimal.ONE);
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> entry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", entry.getKey());

            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                    new QFilter[] { contractFilter, budgetItemFilter });

            // Only the first matching row is read, even if the query returns more than one.
            if (contractBudgets.length > 0) {
                BigDecimal payAmount = entry.getValue().add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
                // The budget item is loaded only to put its name into the message.
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmas_projectbudget");
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam)) {
                    if (contractStatus != null && ContractStatusEnum.CLOSED.getValue().equals(contractStatus.getString("number"))) {
                        if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("温馨提醒：预算项【%s】的累计付款申请金额已经超出决算金额，请确认是否继续。",
                                    "ApplyPaymentBudgetValidator_4", "pmgt-pmct-opplugin", new Object[0]),
                                    budget.getString("name")));
                        }
                    }
                    else {
                        if (payAmount.compareTo(contractBudgets[0].getBigDecimal("settleauditamtex")) > 0) {
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("温馨提醒：预算项【%s】的累计付款申请金额已经超出累计结算金额，请确认是否继续。",
                                    "ApplyPaymentBudgetValidator_5", "pmgt-pmct-opplugin", new Object[0]),
                                    budget.getString("name")));
                        }
                    }
                }
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(ammountControlApplyParam)) {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("温馨提醒：预算项【%s】的累计付款申请金额已经超出合同金额，请确认是否继续。",
                                "ApplyPaymentBudgetValidator_6", "pmgt-pmct-opplugin", new Object[0]),
                                budget.getString("name")));
                    }
                }
            }
        }
    }

    /**
     * Adds one error for every item whose rate-1 bill total plus the recorded payapplysubmitamtex
     * exceeds contractauditamtex. The loop keeps going after a failure, so each exceeding item
     * gets its own message. A total exactly equal to the limit passes. For example, 200 plus 900
     * against a limit of 1000 gives 1100, which fails.
     */
    private boolean contractControl(ExtendedDataEntity dataEntity, DynamicObject payBill, DynamicObject contract, boolean outControl) {
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill, BigDecimal.ONE);
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> entry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", entry.getKey());
            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                    new QFilter[] { contractFilter, budgetItemFilter });
            if (contractBudgets.length > 0) {
                BigDecimal payAmount = entry.getValue().add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmas_projectbudget");
                    addMessage(dataEntity, String.format(ResManager.loadKDString("提交失败：预算项【%s】的累计付款申请金额已经超出合同金额。",
                            "ApplyPaymentBudgetValidator_7", "pmgt-pmct-opplugin", new Object[0]),
                            budget.getString("name")));
                    // Once set, the flag stays true for the rest of the loop, so a later passing
                    // item cannot clear it.
                    outControl = true;
                }
            }

        }
        return outControl;
    }

    /**
     * Works like contractControl, but the limit depends on the contract status. A closed contract
     * is checked against contractauditamtex, and any other status, or no status, against
     * settleauditamtex. Every exceeding item is reported, and the method returns true if any item
     * exceeded.
     */
    private boolean settleControl(ExtendedDataEntity dataEntity, DynamicObject payBill, DynamicObject contract, boolean outControl) {
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill, BigDecimal.ONE);
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> entry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", entry.getKey());
            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                    new QFilter[] {contractFilter, budgetItemFilter});

            if (contractBudgets.length > 0) {
                BigDecimal payAmount = entry.getValue().add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmas_projectbudget");
                // The contract is treated as closed only when its status number equals the CLOSED
                // enum value; a null status takes the settle branch.
                if (contractStatus != null && ContractStatusEnum.CLOSED.getValue().equals(contractStatus.getString("number"))) {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("提交失败：预算项【%s】的累计付款申请金额已经超出决算金额。",
                                "ApplyPaymentBudgetValidator_8", "pmgt-pmct-opplugin", new Object[0]),
                                budget.getString("name")));
                        outControl = true;
                    }
                }
                else {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("settleauditamtex")) > 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("提交失败：预算项【%s】的累计付款申请金额已经超出累计结算金额。",
                                "ApplyPaymentBudgetValidator_9", "pmgt-pmct-opplugin", new Object[0]),
                                budget.getString("name")));
                        outControl = true;
                    }
                }
            }

        }
        return outControl;
    }

}
