/*
 * Moves payment application amounts between the applied and applied-complete totals of contract
 * payment items as an application goes through submit, unsubmit, audit and unaudit. Entry amounts
 * are first summed per payment item; then each item is loaded, adjusted once and saved.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同付款事项（pmbs_contractpayitem）：付款申请占用的申请金额
 */
public final class ContractPayItemHelper {

    private ContractPayItemHelper() {
    }

    /**
     * 按付款事项汇总分录的本次应付金额：提交计入已申请金额（appliedamt），撤销提交扣回；审核由已申请转入已完成申请金额（appliedcomamt），反审核扣回
     */
    public static void doUpdate(DynamicObject payApply, DynamicObject[] entries, String operationKey) {
        // Grouping keeps one load and one save per payment item, in order of first appearance.
        // Example: two entries of 300 and 200 on the same item give one adjustment of 500.
        Map<Object, BigDecimal> amountByPayItem = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            amountByPayItem.merge(entry.getDynamicObject("payitem").getPkValue(), entry.getBigDecimal("thispayableamount"), BigDecimal::add);
        }
        for (Map.Entry<Object, BigDecimal> entry : amountByPayItem.entrySet()) {
            // Loaded fresh for each item so the change applies to the stored totals.
            DynamicObject payItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_contractpayitem");
            BigDecimal amount = entry.getValue();
            switch (operationKey) {
                case "submit":
                    payItem.set("appliedamt", payItem.getBigDecimal("appliedamt").add(amount));
                    break;
                case "unsubmit":
                    payItem.set("appliedamt", payItem.getBigDecimal("appliedamt").subtract(amount));
                    break;
                case "audit":
                    payItem.set("appliedamt", payItem.getBigDecimal("appliedamt").subtract(amount));
                    payItem.set("appliedcomamt", payItem.getBigDecimal("appliedcomamt").add(amount));
                    break;
                // Unaudit only takes the amount back out of appliedcomamt; appliedamt is left as
                // it is.
                case "unaudit":
                    payItem.set("appliedcomamt", payItem.getBigDecimal("appliedcomamt").subtract(amount));
                    break;
                // Any other operation key changes nothing, but the item is still saved below.
                default:
                    break;
            }
            SaveServiceHelper.update(payItem);
        }
    }
}
