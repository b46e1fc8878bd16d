/*
 * Checks contract claim bills during submit, unsubmit, audit and unaudit, and reports problems as
 * errors or warnings through the validator's message methods. validate loops over the bills and
 * skips any bill without a contract. It then branches on the operation key and the pay direction.
 * On submit it checks the listing cards for detail children, then runs the budget check for
 * outgoing bills, or the income plan check for incoming bills when the "visible" option is "true".
 * The budget check reloads the outgoing contract and the project approval, builds a map from
 * budget item id to an amount in project currency, passes it to the budget helper for the current
 * operation, and turns the helper's verdict into messages.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * Declares no fields of its own, so each validate call reads the operation key, the data entities
 * and the option variables afresh from AbstractValidator.
 */
public class ContractClaimValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The key is compared case-insensitively for "submit" but case-sensitively for "unsubmit",
        // "audit" and "unaudit".
        String key = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
            // A bill without a contract gets no checks at all, including the listing check.
            if (contract == null) {
                continue;//不校验
            }
            // Only a value equal to PayDirectionEnum.OUT counts as outgoing; any other value, null
            // included, takes the incoming branch on submit.
            String payDirection = dataEntity.getDataEntity().getString("paydirection");
            if (StringUtils.equalsIgnoreCase(key, "submit")) {
                // The listing check runs for every submitted bill that has a contract, whatever
                // its pay direction.
                validateListing(dataEntity);
                // The option variable is read as a string, so only the exact text "true" switches
                // the income plan check on.
                String visible = getOption().getVariables().get("visible");
                if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                    // On submit, outgoing bills always go through the budget check, whether or not
                    // "visible" is set.
                    validBudget(dataEntity, key);
                    if(StringUtils.isNotEmpty(visible)){
                        if(Boolean.TRUE.toString().equals(visible)){
                            validatePayPlan(dataEntity);
                        }
                    }else {
                        DynamicObjectCollection claimPayPlanEntries = dataEntity.getDataEntity().getDynamicObjectCollection("claimpayplanentry");
                        if (claimPayPlanEntries != null && !claimPayPlanEntries.isEmpty()) {
                            validatePayPlan(dataEntity);
                        }
                    }
                } else {
                    // The comparison is case-sensitive, and a null or missing "visible" skips the
                    // income plan check.
                    if(Boolean.TRUE.toString().equals(visible)){
                        validateIncomePlan(dataEntity);
                    }
                }
            }  else if(StringUtils.equals(key,"unsubmit") || StringUtils.equals(key,"audit") ||StringUtils.equals(key,"unaudit")) {
                // For unsubmit, audit and unaudit, only outgoing claims are checked again, and
                // only for budget; incoming claims pass these operations with no checks here.
                if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                    validBudget(dataEntity, key);
                }
            }
        }
    }

    /**
     * 预算项必录校验
     */
    protected boolean checkBudgetMustInput(ExtendedDataEntity dataEntity) {
        // Returns true when budget items are not required or are all filled in. Returns false
        // after adding at least one message, and validBudget then skips the submit and unsubmit
        // budget helper calls.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject project = bill.getDynamicObject("project");
        if(project == null){
            // 当项目字段为空时,预算项必录校验不执行
            return true;
        }
        // Only the first approval returned is used.
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval"
                , "budgetcontrolmode,projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        // When no approval exists, the check still goes on and requires budget items; only an
        // approval that has projectcostcontrol switched off lifts the requirement.
        if (proApp != null && proApp.length > 0 && !proApp[0].getBoolean("projectcostcontrol")) {
            // 反选了项目成本控制时,预算项必录校验不执行
            return true;
        }
        boolean isInput = true;
        // A claim that needs settlement against a listing contract needs a budget item on each
        // listing row; every other claim needs the header budget item.
        if(dataEntity.getDataEntity().getBoolean("isneedsettle")) {
            // The isonlist flag is read from the contract reference held on the bill, not from a
            // reloaded contract.
            boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
            if (isOnList) {
                DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("kapianentry");
                // The loop does not stop at the first gap, so every row without a budget item gets
                // its own message.
                for (int i = 0; i < modelEntry.size(); i++) {
                    DynamicObject model = modelEntry.get(i);
                    DynamicObjectCollection listEntry = model.getDynamicObjectCollection("entryentity");
                    for (int j = 0; j < listEntry.size(); j++) {
                        DynamicObject list = listEntry.get(j);
                        DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                        // Rows of subtype 3 are exempt; validateListing requires such rows to have
                        // child rows, and buildBudgetAmountMap gives them no amount.
                        if (list.getInt("subclaimtype") != 3 && budget == null) {
                            // 请录入第 %1$s 个卡片，第 %2$s 行分录的预算项。
                            addMessage(dataEntity, String.format(ResManager.loadKDString("请录入第%1$s个卡片，第%2$s行分录的预算项。", "ContractClaimValidator_34", "pmgt-pmct-opplugin", new Object[0]), i+1, j+1));
                            isInput = false;
                        }
                    }
                }
            }else{
                // Same header check as in the non-settlement branch below.
                DynamicObject budgetItem = bill.getDynamicObject("budgetitem");
                if(budgetItem == null){
                    // 请录入预算项。
                    addMessage(dataEntity, ResManager.loadKDString("请录入预算项。", "ContractClaimValidator_35", "pmgt-pmct-opplugin", new Object[0]));
                    isInput = false;
                }
            }
        }else{
            DynamicObject budgetItem = bill.getDynamicObject("budgetitem");
            if(budgetItem == null){
                // 请录入预算项。
                addMessage(dataEntity, ResManager.loadKDString("请录入预算项。", "ContractClaimValidator_35", "pmgt-pmct-opplugin", new Object[0]));
                isInput = false;
            }
        }
        return isInput;
    }

    /**
     * Runs only when the claim has income plan rows and needs settlement.
     */
    protected void validateIncomePlan(ExtendedDataEntity dataEntity) {
        DynamicObject inContractClaim = dataEntity.getDataEntity();
        DynamicObjectCollection incomePlanEntry = inContractClaim.getDynamicObjectCollection("claimincomeplanentry");
        boolean isNeedSettle = inContractClaim.getBoolean("isneedsettle");
        if (!incomePlanEntry.isEmpty() && isNeedSettle) {
            DynamicObject contract = inContractClaim.getDynamicObject("contract");
            //openedcontract字段不存在时按非开口合同处理
            boolean openedContract = null != contract.getDynamicObjectType()
                    .getProperty("openedcontract") ? contract.getBoolean("openedcontract") : false;
            // For a contract that is not open, the plan rows are checked against the after-tax
            // amount in the incoming direction. An error here returns early, so the collection
            // check below does not run as well.
            if (!openedContract) {
                BigDecimal afterOfTaxAmount = (BigDecimal) dataEntity.getValue("afteroftaxamount");
                ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(afterOfTaxAmount, incomePlanEntry, PayDirectionEnum.IN.getValue());
                if (result.error()) {
                    addErrorMessage(dataEntity, result.getMsg());
                    return;
                }
            }
            // The collection amount check only raises a warning. Its message is shown without its
            // final character.
            ContractValidateResult result = ContractRelationBillValidateHelper.checkCollectAmount(incomePlanEntry);
            if (result.error()) {
                addWarningMessage(dataEntity, result.getMsg().substring(0,result.getMsg().length()-1));
            }
        }
    }
    protected void validatePayPlan(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection claimPayPlanEntry = bill.getDynamicObjectCollection("claimpayplanentry");
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        boolean isNeedSettle = bill.getBoolean("isneedsettle");
        if (!claimPayPlanEntry.isEmpty() && isNeedSettle) {

            if (!isOpenedContract) {
                BigDecimal afterOfTaxAmount = (BigDecimal) dataEntity.getValue("afteroftaxamount");
                ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(afterOfTaxAmount, claimPayPlanEntry, PayDirectionEnum.OUT.getValue());
                if (result.error()) {
                    addErrorMessage(dataEntity, result.getMsg());
                    return;
                }
            }
            ContractValidateResult result = ContractRelationBillValidateHelper.checkPayAmount(claimPayPlanEntry);
            if (result.error()) {
                addErrorMessage(dataEntity, result.getMsg().substring(0,result.getMsg().length()-1));
            }
        }
    }

    /**
     * 预算超支
     */
    private void validBudget(ExtendedDataEntity dataEntity, String key) {
        // The project comes from the contract reference on the bill, read before the contract
        // variable is replaced by the reloaded record.
        DynamicObject claimBill = dataEntity.getDataEntity();
        DynamicObject contract = claimBill.getDynamicObject("contract");
        DynamicObject project = contract.getDynamicObject("project");
        // The contract is reloaded as pmct_outcontract so that openedcontract and
        // multipartsettlement are read from that entity.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        // No budget check for a claim whose contract has no project, is open, or is settled in
        // multiple parts.
        if (project == null || isOpenedContract || multiPartSettlement) {
            return;
        }
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval"
                , "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        // Unlike checkBudgetMustInput, a missing approval or one without project cost control
        // skips the budget check entirely.
        if (proApp == null || proApp.length == 0 || !proApp[0].getBoolean("projectcostcontrol")) {
            return;
        }
        // The first approval record serves as the "project" argument, because it carries the org
        // and currencyfield that getExchangeRate reads.
        Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(claimBill, getExchangeRate(claimBill, proApp[0]));

        BudgetValidateInfo validateInfo = null;
        // Submit and unsubmit call the helper only when the required budget items are present;
        // otherwise validateInfo stays null and analysisValidateInfo adds nothing beyond the
        // must-input messages. Audit and unaudit skip the must-input check and always call the
        // helper, passing false for audit and true for unaudit.
        if (StringUtils.equals("submit", key)) {
            if(checkBudgetMustInput(dataEntity)){
                //提交
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
            }
        } else if (StringUtils.equals("unsubmit", key)) {
            if(checkBudgetMustInput(dataEntity)){
                //撤销
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
            }
        } else if (StringUtils.equals("audit", key)) {
            //审核
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), claimBill.getLong("id"), "pmct_outclaimbill", PerformAmountTypeEnum.CONTRACT, false);
        }  else if (StringUtils.equals("unaudit", key)) {
            //反审核
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), claimBill.getLong("id"), "pmct_outclaimbill", PerformAmountTypeEnum.CONTRACT, true);
        }
        // The approval's currency sets the number of decimals shown in the warnings.
        analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
    }

    /**
     * Adds nothing when validateInfo is null or its result map is null or empty.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if(validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Two decimals are the default when the approval has no currency.
                int amtPrecision = 2;
                if(currency!=null){
                    amtPrecision = currency.getInt("amtprecision");
                }
                // Each entry pairs a budget item from the bill with the item that was actually
                // checked. Equal primary keys mean the item itself was checked; different keys
                // mean a parent item was checked.
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();//原预算项
                    DynamicObject validateBudget = resultEntry.getValue();//校验预算项
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {//判断是否是上级预算项
                        // The two flags belong to the whole result, not to each entry, so every
                        // entry gets the same kind of message. A control overrun goes through
                        // addMessage, and a reminder goes through addWarningMessage.
                        if (outOfControl) {
                            // 预算项【%s】的累计金额已经超出控制限额。
                            addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%s】的累计金额已经超出控制限额。", "ContractClaimValidator_4", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")));
                        } else if (outOfRemind) {
                            // 预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。", "ContractClaimValidator_5", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")
                                    , originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString()
                                    , originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else {
                        // For a parent item, the message names both items, and the amounts shown
                        // are the parent's.
                        if (outOfControl) {
                            // 预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。
                            addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。", "ContractClaimValidator_6", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), validateBudget.getString("name")));
                        } else if (outOfRemind) {
                            // 预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。", "ContractClaimValidator_7", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")
                                    , validateBudget.getString("name")
                                    , validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString()
                                    , validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the rate in three steps. The rate is 1 when the project currency equals the bill
     * currency. It is the bill's own exchangerate when the project currency equals the bill's
     * standard currency. Otherwise it comes from the org's rate table.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        // For example, a project in one currency and a contract in the same currency gives 1, so
        // budget amounts pass through unchanged.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {//项目币别等于合同币别，则汇率为1
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {//本位币等于项目币别，则汇率为合同汇率
            return bill.getBigDecimal("exchangerate");
        } else {//按组织汇率表取合同币别到项目币别的汇率，取不到时为1
            // Falls back to 1 when the org, either currency, or the rate table is missing.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    // The rate converts the contract currency into the project currency and is
                    // looked up at the bill's createtime.
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id")
                            , proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }
            return exchangeRate;
        }
    }

    /**
     * Keys are budget item primary keys as strings. Values are the summed amounts after conversion
     * by exchangeRate.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        boolean isNeedSettle = bill.getBoolean("isneedsettle");
        // Per-row amounts are used only for a listing contract whose claim needs settlement; every
        // other claim uses the header budget item and claimoftaxamount.
        if (isOnList && isNeedSettle) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("kapianentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                //(0)类型的卡片不计入预算
                if ("(0)".equals(cmpType)) {
                    // Cards of type "(0)" add nothing to any budget item.
                    continue;
                }
                //(-)类型的卡片金额取负数
                if ("(-)".equals(cmpType)) {
                    // On "(-)" cards each amount is negated, so a row amount of 500 adds -500
                    // times the rate.
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // The subtype is compared here as a string, while checkBudgetMustInput and
                    // validateListing read it as an int.
                    String changeType = list.getString("subclaimtype");
                    //子类型0、1：预算占用金额=本次变更后含税金额
                    if (budget != null && (StringUtils.equals("0", changeType)
                            || StringUtils.equals("1", changeType))) {
                        // Subtypes 0 and 1 use thisafteroftaxamount, subtype 2 uses oftax, and
                        // rows of any other subtype or without a budget item add nothing.
                        BigDecimal amount = list.getBigDecimal("thisafteroftaxamount").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            // Zero amounts are skipped, so an item whose rows are all zero gets no
                            // key in the map.
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        // 子类型2：预算占用金额=含税金额
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            // Header mode: a single entry keyed by the bill's budget item, unless the item is
            // missing or the amount is null or zero.
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("claimoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {//金额为零时不占用预算
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Adds amount times exchangeRate to the running total for the item's key, starting from zero.
     * With rate 7, amounts 100 and then -30 give 700, then 700 + (-210) = 490.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

    /**
     * 受影响清单不存在单据中
     */
    private void validateListing(ExtendedDataEntity dataEntity) {
        // Card numbers in the messages start at 1.
        DynamicObject claimBill = dataEntity.getDataEntity();
        int index = 1;
        DynamicObjectCollection cardEntryEntity = claimBill.getDynamicObjectCollection("kapianentry");
        for (DynamicObject cardEntryObj : cardEntryEntity) {
            DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
            // The set is rebuilt for each card, so a parent only counts when its child row is in
            // the same card.
            HashSet<Long> superListingIds = new HashSet<>(16);
            //先收集分录中的父清单
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntryObj = entryCollection.get(i);
                int subClaimType = TypeUtils.nullToInt(listingEntryObj.get("subclaimtype"));
                //子类型2、3的分录记录其父清单
                if (subClaimType == 2 || subClaimType == 3) {
                    long superListingId = listingEntryObj.getLong("superlistingid");
                    superListingIds.add(superListingId);
                }
            }
            //对任意明细节点做校验
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntry = entryCollection.get(i);
                int subClaimType = TypeUtils.nullToInt(listingEntry.get("subclaimtype"));
                //子类型3的分录必须有下级明细
                if (subClaimType == 3) {
                    //判断该清单是否作为父清单出现在分录中
                    long listingId = listingEntry.getLong("newlistingid");
                    if (!superListingIds.contains(listingId)) {
                        // One error is added for each offending row, with the 1-based card index
                        // and row number.
                        addErrorMessage(dataEntity,
                                //变更清单第 %1$s 个卡片，第 %2$s 行为非明细清单节点，需要建立下级明细节点。
                                String.format(ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。",
                                "ContractClaimValidator_9", "pmgt-pmct-opplugin", new Object[0]), index, (i+1))
                        );
                    }
                }
            }
            // The card index advances after every card, whether or not that card had errors.
            index++;
        }
    }


}
