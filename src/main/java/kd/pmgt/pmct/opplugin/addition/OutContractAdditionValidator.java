/*
 * Validates outbound contract addition bills on submit, unsubmit, audit and unaudit. For each bill
 * under a cost-controlled project, it totals the tax-inclusive change amount per budget item and
 * converts it into the project currency. It then passes that map to the shared budget helper and
 * turns any over-limit or reminder results into error or warning messages. On submit and unsubmit
 * the budget check runs only when every required budget item is filled in. Submit also checks that
 * each new non-detail listing node has at least one child row in the same card.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 单据的校验器
 *
 */
public class OutContractAdditionValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only these four operations are checked; any other key leaves the bills untouched. Budget
        // checks run for every bill before any listing check.
        if (StringUtils.equalsIgnoreCase(key, "submit") || StringUtils.equalsIgnoreCase(key, "unsubmit")
                || StringUtils.equalsIgnoreCase(key, "audit") || StringUtils.equalsIgnoreCase(key, "unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.validBudget(dataEntity, key);
            }
            // Listing structure is checked only on submit, after all bills have had their budget
            // check.
            if (StringUtils.equalsIgnoreCase(key, "submit")) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.validateListing(dataEntity);
                }
            }
        }
    }

    /**
     * Returns true when budget items need not be checked (no project on the bill, or the approval
     * turns cost control off) or when all required items are present. Returns false after adding
     * one message per missing item. A project with no approval record counts as controlled here,
     * so the item checks still run.
     */
    protected boolean checkBudgetMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return true;
        }
        QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
                "projectcostcontrol,org,currencyfield", new QFilter[]{proFilter});
        if (proApp != null && proApp.length > 0 && !proApp[0].getBoolean("projectcostcontrol")) {
            return true;
        }
        boolean isOnList = bill.getBoolean("isbasedonlist");
        boolean isInput = true;
        // The flag read here is the bill's own "isbasedonlist", while buildBudgetAmountMap reads
        // the contract's "isonlist".
        if (isOnList) {
            DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("cardentry");
            for (int i = 0; i < modelEntry.size(); i++) {
                DynamicObject model = modelEntry.get(i);
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < listEntry.size(); j++) {
                    DynamicObject list = listEntry.get(j);
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // Rows of sub-type 3 need no budget item. Every missing row is reported with
                    // 1-based positions, so the second row of the first card reports card 1, row
                    // 2.
                    if (list.getInt("subaddtype") != 3 && budget == null) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("请录入第%1$s个卡片，第%2$s行分录的预算项。", "OutContractAdditionValidator_4", "pmgt-pmct-opplugin", new Object[]{}),
                                i + 1, j + 1));
                        isInput = false;
                    }

                }
            }
        } else {
            // Without a listing, a single header budget item covers the whole addition amount.
            DynamicObject budgetItem = bill.getDynamicObject("budgetitem");
            if (budgetItem == null) {
                addMessage(dataEntity, ResManager.loadKDString("请录入预算项。", "OutContractAdditionValidator_5", "pmgt-pmct-opplugin", new Object[]{}));
                isInput = false;
            }
        }
        return isInput;
    }

    /**
     * The project comes from the contract, not from the bill's own project field used in
     * checkBudgetMustInput.
     */
    private void validBudget(ExtendedDataEntity dataEntity, String key) {
        DynamicObject contractAddition = dataEntity.getDataEntity();
        DynamicObject contract = contractAddition.getDynamicObject("contract");
        DynamicObject project = contract.getDynamicObject("project");

        // The full contract record is loaded by key so the open-contract and multi-party
        // settlement flags are read from the stored contract.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        //如果已开口合同或则多方结算,跳过预算发生额核算
        if (project == null || isOpenedContract || multiPartSettlement) {
            return;
        }
        QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
                "projectcostcontrol,org,currencyfield", new QFilter[]{proFilter});
        // Unlike checkBudgetMustInput, a missing approval record here skips the budget check
        // entirely. Only the first approval record found is used for the rate and the currency.
        if (proApp == null || proApp.length == 0 || !proApp[0].getBoolean("projectcostcontrol")) {
            return;
        }
        // Amounts are converted into the project currency before validation, so the helper
        // compares them with budgets in that currency.
        Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(contractAddition, getExchangeRate(contractAddition, proApp[0]));
        BudgetValidateInfo validateInfo = null;
        // On submit and unsubmit the helper is called only when required budget items are present.
        // Otherwise the missing-item messages already added are the only feedback, and
        // validateInfo stays null, which makes analysisValidateInfo add nothing.
        if (StringUtils.equals("submit", key)) {
            //只有录入了预算项  才需要检验控制
            if (checkBudgetMustInput(dataEntity)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
            }

        } else if (StringUtils.equals("unsubmit", key)) {
            if (checkBudgetMustInput(dataEntity)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
            }
        } else if (StringUtils.equals("audit", key)) {
            // Audit and unaudit skip the input check and also pass this bill's id and entity name.
            // The final flag is false for audit and true for unaudit.
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), contractAddition.getLong("id"), "pmct_outaddagreement", PerformAmountTypeEnum.CONTRACT, false);
        } else if (StringUtils.equals("unaudit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), contractAddition.getLong("id"), "pmct_outaddagreement", PerformAmountTypeEnum.CONTRACT, true);
        }
        // Messages are formatted with the amount precision of the approval's currency.
        analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
    }

    /**
     * The parameter named project is the project approval record, which supplies the org and the
     * project currency. The result is the factor that turns a contract-currency amount into
     * project currency.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        // The same currency needs no conversion.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        } else {
            // Otherwise the rate comes from the org's rate table, from contract to project
            // currency, at the bill's creation time. If the org, either currency or the table is
            // missing, the rate stays 1 and amounts pass unconverted.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                            proCurrency.getLong("id"), exRateTable.getLong("id"),
                            bill.getDate("createtime"));
                }
            }
            return exchangeRate;
        }
    }

    /**
     * Turns the helper's result into messages. The out-of-control and reminder flags apply to the
     * whole result, so every entry in the map gets the same severity, and control errors take
     * precedence over reminder warnings.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Amounts default to 2 decimals when the approval has no currency. Values are
                // truncated, not rounded, so 1234.567 shows as 1234.56.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }
                Iterator<Map.Entry<DynamicObject, DynamicObject>> iterator = resultMap.entrySet().iterator();

                DynamicObject budget;
                while (iterator.hasNext()) {
                    Map.Entry<DynamicObject, DynamicObject> resultEntry = iterator.next();
                    DynamicObject originalBudget = resultEntry.getKey();
                    budget = resultEntry.getValue();
                    // Key and value share a primary key when the limit was hit on the item itself.
                    // Otherwise the value is the parent item whose accumulated amount hit the
                    // limit, and the message quotes the parent's figures.
                    if (originalBudget.getPkValue().equals(budget.getPkValue())) {
                        if (outOfControl) {

                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%s】的累计金额已经超出控制限额。", "OutContractAdditionValidator_0", "pmgt-pmct-opplugin", new Object[]{}), originalBudget.getString("name")));
                        } else if (outOfRemind) {

                            this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。", "OutContractAdditionValidator_1", "pmgt-pmct-opplugin", new Object[]{}), originalBudget.getString("name"), originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else if (outOfControl) {

                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。", "OutContractAdditionValidator_2", "pmgt-pmct-opplugin", new Object[]{}), originalBudget.getString("name"), budget.getString("name")));
                    } else if (outOfRemind) {
                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。", "OutContractAdditionValidator_3", "pmgt-pmct-opplugin", new Object[]{}), originalBudget.getString("name"), budget.getString("name"), budget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), budget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }

            }
        }
    }

    /**
     * 生成各预算项改变值
     *
     * @param bill         当前业务单据
     * @param exchangeRate 折算到项目币别的汇率
     * @return key:预算项ID  value:该预算项改变值
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        // Keys are budget item primary keys as strings, so rows that share an item add into one
        // entry.
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        if (isOnList) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("cardentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // Cards marked "(0)" contribute nothing. "(-)" cards negate every row amount, and
                // any other value counts as positive.
                if ("(0)".equals(cmpType)) {
                    continue;
                }
                if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subaddtype");
                    // Sub-types "0" and "1" use the tax-inclusive amount after change, and "2"
                    // uses its tax-inclusive amount. Any other sub-type, and any row without a
                    // budget item, is ignored.
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        //使用变更后含税金额
                        BigDecimal amount = list.getBigDecimal("changeamountoftax").multiply(coefficient);
                        // Zero amounts are dropped, so an item whose rows are all zero gets no map
                        // entry.
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            // Without a listing, only the header's added tax-inclusive amount counts, under the
            // header budget item.
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("addamountoftax");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Converts the amount into project currency and adds it to the item's running total, which
     * starts from zero. For example, rows of -100 and -50 for one item at rate 7 total -1050.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

    /**
     * Each sub-type 3 row is a non-detail node and must be the parent of at least one row in the
     * same card. Each violation adds an error naming the 1-based card and row.
     */
    private void validateListing(ExtendedDataEntity dataEntity) {
        //判断父节点是否在entryentity中
        DynamicObject contractAddition = dataEntity.getDataEntity();
        int index = 1;
        DynamicObjectCollection cardEntryEntity = contractAddition.getDynamicObjectCollection("cardentry");
        for(DynamicObject cardEntryObj : cardEntryEntity){
            DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
            // Parent ids are gathered per card, so a child row in another card does not satisfy
            // the rule.
            HashSet<Long> superListingIds = new HashSet<>(16);
            for(int i = 0; i < entryCollection.size(); i++){
                DynamicObject listingEntryObj = entryCollection.get(i);
                int subAddType = TypeUtils.nullToInt(listingEntryObj.get("subaddtype"));
                // Both type 2 and type 3 rows can be children. Their superlistingid is later
                // matched against the newlistingid of type 3 rows.
                if(subAddType == 2 || subAddType == 3){
                    long superListingId = listingEntryObj.getLong("superlistingid");
                    superListingIds.add(superListingId);
                }
            }
            for(int i = 0; i < entryCollection.size(); i++){
                DynamicObject listingEntryObj = entryCollection.get(i);
                // 子变更类型
                int subAddType = TypeUtils.nullToInt(listingEntryObj.get("subaddtype"));
                if(subAddType == 3){
                    long listingId = listingEntryObj.getLong("newlistingid");
                    if(!superListingIds.contains(listingId)){
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。",
                                        "OutContractAdditionValidator_7", "pmgt-pmct-opplugin", new Object[]{}),
                                        index, i + 1));
                    }
                }
            }
            // index counts cards from 1 for the error text.
            index ++;
        }

    }

}
