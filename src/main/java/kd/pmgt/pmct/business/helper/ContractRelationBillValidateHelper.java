/*
 * Validates a contract's payment or collection plan rows and reports the outcome as a
 * ContractValidateResult whose flag is true when the check fails. One check compares the sum of
 * planned amounts with the contract's tax-inclusive amount. The other two share checkDoneAmount to
 * find rows whose planned amount is below the amount already collected or paid, gathering one
 * localized message per failing row.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * 合同关联单据的收付款计划校验。收款计划行：collectamount 计划收款金额、collectedamt 已收款金额；付款计划行：payamount 计划付款金额、paidamt 已付款金额
 */
public final class ContractRelationBillValidateHelper {

    private ContractRelationBillValidateHelper() {
    }

    /**
     * 计划金额合计不能超过合同含税金额
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal ofTaxAmount, DynamicObjectCollection planEntries, String payDirection) {
        // Any direction other than IN, including null, reads the payment field payamount.
        String amountField = PayDirectionEnum.IN.getValue().equals(payDirection) ? "collectamount" : "payamount";
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntries) {
            total = total.add(planEntry.getBigDecimal(amountField));
        }
        // A null contract amount counts as zero, so any positive plan total fails; e.g. rows of
        // 300 and 250 against 500 give a total of 550 and an error.
        BigDecimal contractAmount = ofTaxAmount == null ? BigDecimal.ZERO : ofTaxAmount;
        if (total.compareTo(contractAmount) > 0) {
            return new ContractValidateResult(true, String.format(ResManager.loadKDString("计划金额合计%1$s超过合同含税金额%2$s。",
                    "ContractRelationBillValidateHelper_0", "pmgt-pmct-business", new Object[0]), total.toPlainString(), contractAmount.toPlainString()));
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * 每行计划收款金额不能小于已收款金额，逐行提示，每行以“；”结尾
     */
    public static ContractValidateResult checkCollectAmount(DynamicObjectCollection incomePlanEntries) {
        return checkDoneAmount(incomePlanEntries, "collectamount", "collectedamt",
                ResManager.loadKDString("第%s行计划收款金额小于已收款金额；", "ContractRelationBillValidateHelper_1", "pmgt-pmct-business", new Object[0]));
    }

    /**
     * 每行计划付款金额不能小于已付款金额，逐行提示，每行以“；”结尾
     */
    public static ContractValidateResult checkPayAmount(DynamicObjectCollection payPlanEntries) {
        return checkDoneAmount(payPlanEntries, "payamount", "paidamt",
                ResManager.loadKDString("第%s行计划付款金额小于已付款金额；", "ContractRelationBillValidateHelper_2", "pmgt-pmct-business", new Object[0]));
    }

    private static ContractValidateResult checkDoneAmount(DynamicObjectCollection planEntries, String planField, String doneField, String rowMessage) {
        StringBuilder msg = new StringBuilder();
        for (DynamicObject planEntry : planEntries) {
            // Only strictly below fails: a row planned at 100 with 100 done passes, while one
            // planned at 90 with 100 done appends the message filled with that row's seq.
            if (planEntry.getBigDecimal(planField).compareTo(planEntry.getBigDecimal(doneField)) < 0) {
                msg.append(String.format(rowMessage, planEntry.getInt("seq")));
            }
        }
        // The error flag comes from whether any row message was appended, so an empty collection
        // passes with an empty message.
        return new ContractValidateResult(msg.length() > 0, msg.toString());
    }
}
