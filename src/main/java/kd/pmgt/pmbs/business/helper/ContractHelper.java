/*
 * Writes invoice totals back onto a contract and sums the audited settlement amounts of one
 * supplier under a contract. Both methods go through the business data service. The invoice update
 * reloads the contract before changing it, then saves it, so each increment starts from the stored
 * totals.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同反写：合同的累计发票金额；多方合同按供应商的结算金额
 */
public final class ContractHelper {

    private ContractHelper() {
    }

    /**
     * 发票审核、认领时累加合同的累计发票金额（含税、不含税），反审核、取消认领时扣减；合同按其实体重新加载后保存
     */
    public static void updateContractInvoiceAmount(DynamicObject contract, DynamicObject invoice, String operationKey) {
        // A null contract means the invoice has nothing to write back to, so nothing is loaded or
        // saved.
        if (contract == null) {
            return;
        }
        // Only audit and claim add; every other key, including unaudit and cancelling a claim,
        // subtracts the same amounts. Example: a total of 1000 and an invoice of 200 give 1200 on
        // audit and 1000 again on unaudit.
        boolean add = "audit".equals(operationKey) || "claim".equals(operationKey);
        // Reloading by primary key and entity name makes the addition start from the stored
        // totals.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), contract.getDataEntityType().getName());
        BigDecimal ofTax = invoice.getBigDecimal("totaloftaxamount");
        BigDecimal amount = invoice.getBigDecimal("totalamount");
        contract.set("totalinvoiceoftaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").add(add ? ofTax : ofTax.negate()));
        contract.set("totalinvoiceamount", contract.getBigDecimal("totalinvoiceamount").add(add ? amount : amount.negate()));
        SaveServiceHelper.update(contract);
    }

    /**
     * 合同下该供应商（supplier）已审核结算单（pmct_outcontractsettle）的本次结算含税金额（settleoftaxamount）之和
     */
    public static BigDecimal getContractSettleAmountBySupplier(Object contractId, Object supplierId) {
        // Starts at zero, so a contract with no audited settlement for the supplier yields 0.
        BigDecimal settleAmount = BigDecimal.ZERO;
        QFilter filter = new QFilter("contract", "=", contractId).and(new QFilter("supplier", "=", supplierId))
                .and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        for (DynamicObject settle : BusinessDataServiceHelper.load("pmct_outcontractsettle", "settleoftaxamount", filter.toArray())) {
            settleAmount = settleAmount.add(settle.getBigDecimal("settleoftaxamount"));
        }
        return settleAmount;
    }
}
