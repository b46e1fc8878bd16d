/*
 * Checks an outsourcing contract revision against project budget control when the revision is
 * submitted, unsubmitted, audited or unaudited. For each bill it first skips contracts that are
 * open-ended or settled in several parts, and projects whose approval record is missing or has
 * cost control turned off. It then builds a map of revision amounts per budget item, converted
 * into the project currency. That map goes to BudgetValidateAndUpdateHelper, and the returned
 * result becomes error or warning messages. On submit and unsubmit, nothing is sent until every
 * budget item required by the bill has been filled in.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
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
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

public class OutContractRevisionBudgetValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any other operation key adds no messages, so this validator only takes part in the four
        // budget-affecting operations.
        String key = this.getOperateKey();
        if(StringUtils.equals(key, "submit")|| StringUtils.equals(key, "unsubmit")
                || StringUtils.equals(key, "audit")|| StringUtils.equals(key, "unaudit")){
            this.validateBudget(key);
        }
    }

    /**
     * Returns true when budget items are optional for this bill or all required ones are present.
     * It adds one error per missing item, so the caller only needs the boolean to decide whether
     * to call the budget helper.
     */
    protected boolean checkBudgetMustInput(ExtendedDataEntity dataEntity){
        DynamicObject bill= dataEntity.getDataEntity();
        DynamicObject project=bill.getDynamicObject("project");
        if(project==null){
            // Without a project there is no approval record to enable cost control, so nothing is
            // required.
            return true;
        }
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
        //未开启不是必录,其它为必录
        if (proApp != null && proApp.length > 0 && !proApp[0].getBoolean("projectcostcontrol")){
            // When no approval record is found, the method goes on to require budget items.
            // validateBudget already skips that case before calling here.
            return true;
        }
        //校验是否填写预算项
        boolean isOnList=bill.getBoolean("isbasedonlist");
        boolean isInput=true;
        if(isOnList){
            // In list mode each card holds its own rows, and every row that is not deleted needs
            // its own budget item.
            DynamicObjectCollection modelEntry=bill.getDynamicObjectCollection("kapianentry");
            for(int i=0;i<modelEntry.size();i++){
                DynamicObject model=modelEntry.get(i);
                DynamicObjectCollection listEntry=model.getDynamicObjectCollection("entryentity");
                // 清单
                for (int j = 0; j < listEntry.size(); j++) {
                    DynamicObject list = listEntry.get(j);
                    DynamicObject budget= list.getDynamicObject("listingbudgetitem");
					//删除行不校验
                    if(3 == list.getInt("subchangetype")){
                        continue;
                    }
                    if(budget==null){
						isInput=false;
						// With one card the message names only the 1-based row. With several cards
						// it also names the 1-based card, so the second row of the third card
						// reads card 3, row 2.
						if(1 == modelEntry.size()){
							addMessage(dataEntity, String.format(ResManager.loadKDString("请录入第%s行分录的预算项。", "OutContractRevisionBudgetValidator_6", "pmgt-pmct-opplugin", new Object[0]), j + 1));
						}else{
							addMessage(dataEntity, String.format(ResManager.loadKDString("请录入第%1$s个卡片，第%2$s行分录的预算项。", "OutContractRevisionBudgetValidator_4", "pmgt-pmct-opplugin", new Object[0]), i+1,j + 1));
						}
                    }
                }
            }
        }else {
            DynamicObject budgetItem=bill.getDynamicObject("budgetitem");
            if(budgetItem==null){
                addMessage(dataEntity, ResManager.loadKDString("请录入预算项。", "OutContractRevisionBudgetValidator_5", "pmgt-pmct-opplugin", new Object[0]));
                isInput=false;
            }
        }
        // isInput stays false once any row is missing, but the loops keep going so that every
        // missing row gets its own message.
        return isInput;
    }


    /**
     * Runs the budget check once for each bill in the batch. The key picks which helper call is
     * made and whether budget items must first be present.
     */
    protected void validateBudget(String key){

        ExtendedDataEntity[] entities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity:entities){
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject project=bill.getDynamicObject("project");
            DynamicObject contract=bill.getDynamicObject("contract");
            //开口合同及分次结算合同不处理
            if(contract!=null){
                // openedcontract is read from the contract reference carried on the bill.
                // multipartsettlement is read only after the full pmct_outcontract record has been
                // loaded.
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                        "pmct_outcontract");
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                if(project==null || isOpenedContract || multiPartSettlement){
                    continue;
                }
                DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                        new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
                if (proApp == null || proApp.length <= 0){
                    continue;
                }else {
                    //项目未启用预算管控，不处理
                    if(!proApp[0].getBoolean("projectcostcontrol")){
                        continue;
                    }
                }

                //构建金额list
                Map<String, BigDecimal> budgetAmountMap = this.buildBudgetAmountMap(bill,this.getExchangeRate(bill,proApp[0]));
                BudgetValidateInfo validateInfo = null;
                if(StringUtils.equals("submit", key)){
                    // If budget items are missing, validateInfo stays null. analysisValidateInfo
                    // then adds nothing, and the errors from checkBudgetMustInput are what stop
                    // the operation.
                    if(checkBudgetMustInput(dataEntity)){
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap,contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
                    }
                }
                else if(StringUtils.equals("unsubmit", key)){
                    if(checkBudgetMustInput(dataEntity)){
                        //不用管操作明细,直接返回管控结果即可
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap,contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
                    }
                }
                else if(StringUtils.equals("audit", key)){
                    // Audit and unaudit skip the input check. They differ only in the last flag,
                    // true for unaudit. The revision's own id and entity name are passed alongside
                    // the contract id.
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getString("id"),bill.getLong("id"),"pmct_outcontractrevision",PerformAmountTypeEnum.CONTRACT, false);
                }
                else if(StringUtils.equals("unaudit", key)){
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getString("id"),bill.getLong("id"),"pmct_outcontractrevision",PerformAmountTypeEnum.CONTRACT, true);
                }

                analysisValidateInfo(dataEntity,validateInfo,proApp[0].getDynamicObject("currencyfield"));
            }

        }
    }

    /**
     * Turns a budget check result into messages. An over-limit result gives errors that block the
     * operation, while reaching the reminder level gives warnings. A null result or an empty
     * result map adds nothing.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity,
                                        BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap == null || resultMap.isEmpty()) {
                return;
            }

            //获取币别精度

            int amtPrecision = 2;
            if (currency != null) {
                // Amounts are shown at the currency's precision and cut off, not rounded. For
                // example, 1234.567 at precision 2 prints as 1234.56. Precision defaults to 2 when
                // no currency is set.
                amtPrecision = currency.getInt("amtprecision");
            }

            for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                DynamicObject originalBudget = resultEntry.getKey();
                DynamicObject validateBudget = resultEntry.getValue();
                //是同一个预算项
                if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                    // The two flags apply to the whole result, so every entry gets the same kind
                    // of message. Over-limit wins over reminder.
                    if (outOfControl) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%s】的累计金额已经超出控制限额。",
                                "OutContractRevisionBudgetValidator_0", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")));
                    } else if (outOfRemind) {
                        this.addWarningMessage(dataEntity,String.format(ResManager.loadKDString("预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。",
                                        "OutContractRevisionBudgetValidator_1", "pmgt-pmct-opplugin", new Object[0]),
                                originalBudget.getString("name"),originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                } else {
                    if (outOfControl) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。",
                                        "OutContractRevisionBudgetValidator_2", "pmgt-pmct-opplugin", new Object[0]),
                                originalBudget.getString("name"), validateBudget.getString("name")));
                    } else if (outOfRemind) {
                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。",
                                        "OutContractRevisionBudgetValidator_3", "pmgt-pmct-opplugin", new Object[0]),
                                originalBudget.getString("name"), validateBudget.getString("name"),
                                validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }

            }
        }
    }

    /**
     * Finds the factor that turns contract-currency amounts into the project currency. The project
     * argument is the project approval record, which supplies the org and the currency. Identical
     * currencies give 1. If the project currency is the bill's standard currency, the bill's own
     * rate is used. Otherwise the org's rate table is consulted for the bill's creation time.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill,DynamicObject project){
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency=bill.getDynamicObject("stdcurrency");
        BigDecimal exchangeRate = BigDecimal.ONE;
        if(proCurrency!=null && contractCurrency!=null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())){
            return BigDecimal.ONE;
        }
        if(proCurrency!=null && stdCurrency!=null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())){
            return bill.getBigDecimal("exchangerate");
        }
        if (org != null && proCurrency != null && contractCurrency != null) {
            //按组织取汇率表
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"),bill.getDate("createtime"));
            }
        }

        // Falls back to 1 when the org, either currency or the org's rate table is missing.
        return exchangeRate;
    }

    /**
     * Sums revision amounts per budget item, keyed by the item's pk as a string. Rows without a
     * budget item, and zero amounts, contribute nothing.
     */
    protected Map<String,BigDecimal> buildBudgetAmountMap(DynamicObject bill,BigDecimal exchangeRate){
        Map<String,BigDecimal> budgetAmountMap=new HashMap<>();
        //构建金额list
        boolean isOnList=bill.getBoolean("isbasedonlist");
        if(isOnList){
            DynamicObjectCollection modelEntry=bill.getDynamicObjectCollection("kapianentry");
            for(DynamicObject modelEntryObj:modelEntry){
                DynamicObjectCollection listEntry=modelEntryObj.getDynamicObjectCollection("entryentity");
                String cmpType=modelEntryObj.getString("cmptype");
                // 单选下拉框字段（数据库保存的是字段的编码）
                BigDecimal coefficient = BigDecimal.ONE;
                // A card of type "(0)" is left out entirely. A card of type "(-)" has its rows
                // negated. For example, rows of 100 and 50 on a "(-)" card with rate 7 add -1050
                // to that item.
                if ("(0)".equals(cmpType)) {
                    continue;
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for(DynamicObject list:listEntry){
                    DynamicObject budget= list.getDynamicObject("listingbudgetitem");
                    String changeType=list.getString("subchangetype");
                    // Change types 0 and 1 take hsbgje and type 2 takes oftax. Type 3, a deleted
                    // row, and any other type are ignored.
                    if(budget!=null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))){
                        BigDecimal amount=list.getBigDecimal("hsbgje").multiply(coefficient);
                        if(amount!=null && amount.compareTo(BigDecimal.ZERO)!=0){
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }else if(budget!=null && StringUtils.equals("2", changeType)){
                        BigDecimal amount=list.getBigDecimal("oftax").multiply(coefficient);
                        if(amount!=null && amount.compareTo(BigDecimal.ZERO)!=0){
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }

                }
            }
        }else{
            // When the bill is not list-based, the single bill-level budget item receives the
            // whole revisionoftaxamount.
            DynamicObject budget=bill.getDynamicObject("budgetitem");
            BigDecimal amount=bill.getBigDecimal("revisionoftaxamount");
            if(budget!=null&&amount!=null&&amount.compareTo(BigDecimal.ZERO)!=0){
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Adds the converted amount to any running total for the same item. For example, an existing
     * 200 plus amount 50 at rate 2 gives 300.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate,Map<String,BigDecimal> budgetAmountMap,DynamicObject budget,BigDecimal amount){
        BigDecimal budgetAmount=budgetAmountMap.get(budget.getPkValue().toString());
        if(budgetAmount==null){
            budgetAmount=BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(),budgetAmount.add(amount.multiply(exchangeRate)));
    }
}
