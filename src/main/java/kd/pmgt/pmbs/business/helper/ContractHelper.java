package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同反写：合同的累计发票金额
 */
public final class ContractHelper {

    private ContractHelper() {
    }

    /**
     * 发票审核、认领时累加合同的累计发票金额（含税、不含税），反审核、取消认领时扣减；合同按其实体重新加载后保存
     */
    public static void updateContractInvoiceAmount(DynamicObject contract, DynamicObject invoice, String operationKey) {
        if (contract == null) {
            return;
        }
        boolean add = "audit".equals(operationKey) || "claim".equals(operationKey);
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), contract.getDataEntityType().getName());
        BigDecimal ofTax = invoice.getBigDecimal("totaloftaxamount");
        BigDecimal amount = invoice.getBigDecimal("totalamount");
        contract.set("totalinvoiceoftaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").add(add ? ofTax : ofTax.negate()));
        contract.set("totalinvoiceamount", contract.getBigDecimal("totalinvoiceamount").add(add ? amount : amount.negate()));
        SaveServiceHelper.update(contract);
    }
}
