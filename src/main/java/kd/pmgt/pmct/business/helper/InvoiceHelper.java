/*
 * Supports invoice registration against contracts by checking suppliers and invoice sellers, and
 * by handling invoices that payment applications reference. The two check methods load each
 * supplier by id from bd_supplier. They return a localized message naming the offenders, or an
 * empty string when there are none. The other two methods query pmct_paymentapply for audited
 * references and delete pmct_ininvoice rows that a given bill registered.
 */
package kd.pmgt.pmct.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 收票登记（pmct_ininvoice）：发票销售方与供应商的校验，发票的引用与删除
 */
public final class InvoiceHelper {

    private InvoiceHelper() {
    }

    /**
     * 供应商须维护统一社会信用代码（societycreditcode）才能与发票销售方税号比对，返回未维护的供应商提示，全部已维护时为空
     */
    public static String checkConSupplier(List<Long> supplierIds, DynamicObject org) {
        List<String> names = new ArrayList<>(supplierIds.size());
        for (Long supplierId : supplierIds) {
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
            // Each name is kept once, so two suppliers sharing a name, or a repeated id, appear a
            // single time in the message.
            if (!StringUtils.isNotBlank(supplier.getString("societycreditcode")) && !names.contains(supplier.getString("name"))) {
                names.add(supplier.getString("name"));
            }
        }
        return names.isEmpty() ? "" : String.format(ResManager.loadKDString("供应商%s未维护统一社会信用代码，无法校验发票销售方。",
                "InvoiceHelper_0", "pmgt-pmct-business"), String.join("、", names));
    }

    /**
     * 填报发票的销售方税号（sellertaxno）须与供应商的统一社会信用代码一致，返回不一致的发票提示，全部一致时为空
     */
    public static String checkInvoiceSeller(Long supplierId, DynamicObjectCollection invoiceEntries, Long orgId) {
        // Loaded once, then compared against the invoice on each row.
        String creditCode = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier").getString("societycreditcode");
        List<String> invoiceNos = new ArrayList<>(invoiceEntries.size());
        for (DynamicObject invoiceEntry : invoiceEntries) {
            DynamicObject invoice = invoiceEntry.getDynamicObject("invoice");
            // Rows with no invoice chosen are skipped rather than reported.
            if (invoice != null && !StringUtils.equals(creditCode, invoice.getString("sellertaxno"))) {
                invoiceNos.add(invoice.getString("invoiceno"));
            }
        }
        return invoiceNos.isEmpty() ? "" : String.format(ResManager.loadKDString("发票（发票号码为%s）的销售方与合同供应商不一致。",
                "InvoiceHelper_1", "pmgt-pmct-business"), String.join("、", invoiceNos));
    }

    /**
     * 发票是否还被本单以外的已审核付款申请引用
     */
    public static boolean checkIsQuoteByCheckApplyPay(DynamicObject invoice, String billId) {
        // Matches bills whose sub-entry rows hold this invoice, that are audited, and that are not
        // billId itself, so the current bill's own reference does not count.
        QFilter filter = new QFilter("entryentity.subentryentity.invoice", "=", invoice.getPkValue())
                .and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()))
                .and(new QFilter("id", "!=", billId));
        // Only id is selected, since only whether any matching bill exists matters.
        return BusinessDataServiceHelper.load("pmct_paymentapply", "id", filter.toArray()).length > 0;
    }

    /**
     * 删除由该付款申请（invoicesourceid）登记的发票
     */
    public static void deleteInvoice(DynamicObject invoice, String billId) {
        // Both conditions must hold, so an invoice registered from another source is left in
        // place.
        DeleteServiceHelper.delete("pmct_ininvoice", new QFilter("id", "=", invoice.getPkValue())
                .and(new QFilter("invoicesourceid", "=", billId)).toArray());
    }
}
