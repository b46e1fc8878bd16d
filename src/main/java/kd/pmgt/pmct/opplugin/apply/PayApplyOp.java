/*
 * Handles operations on payment application bills (pmct_paymentapply): it adds fields to load,
 * validates, acts before and at the end of each operation's transaction, and writes applied
 * amounts back to contracts. The validator checks a submit against contract, settlement,
 * prepayment, invoice and pay item limits, and blocks unaudit, whole-bill payment confirmation and
 * payment initialisation when the bill's state forbids them. Before the transaction, save, submit,
 * audit and delete keep the invoice cloud service and the registered invoices (pmct_ininvoice) in
 * step with the bill's invoice sub-entries. At the end of the transaction each bill is reloaded,
 * its pay items and per-entry ledger records (pmct_paymentapplycont) are updated, and invoice used
 * amounts rise on submit and fall on unsubmit or unaudit. reverseWritingToContract adds each
 * entry's applied amount to its contract on audit and removes it on unaudit.
 */
package kd.pmgt.pmct.opplugin.apply;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.InvoiceCloudVOStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.service.PrePayService;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @描述 付款申请单插件
 */
public class PayApplyOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Records failed replies from the invoice cloud service; such failures are only logged and do
     * not stop the operation.
     */
    private static final Log log = LogFactory.getLog(PayApplyOp.class);

    private static final String OPERATION_DELETE = "delete";

    /**
     * Compared with the operation key in updateInvoiceInfo and reverseWritingToContract to decide
     * whether flags and amounts are set or reversed.
     */
    private static final String OPERATION_AUDIT = "audit";

    private static final String OPERATION_UNAUDIT = "unaudit";

    /**
     * Custom operation key: the validator requires an audited bill that is not yet paid off, and
     * endOperationTransaction then marks the bill and its entries as paid off.
     */
    private static final String OPERATE_BILL_PAY_CONFIRM = "billpayconfirm";

    /**
     * Custom operation key for payment initialisation; the payinit branch of
     * endOperationTransaction shows what it sets.
     */
    private static final String OPERATE_PAY_INIT = "payinit";

    /**
     * Lists the fields that later steps read from the data entities, so that entries, invoice
     * sub-entries and header amounts are loaded with each bill for the validator and the
     * transaction hooks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fields = e.getFieldKeys();
        fields.add("entryentity.applyoftaxamount");
        fields.add("entryentity.entrycontract");
        fields.add("entryentity.thispayableamount");
        fields.add("entryentity.payitem");
        fields.add("entryentity.payoff");
        fields.add("entryentity.entrypaidamount");
        fields.add("subentryentity.invoice");
        fields.add("subentryentity.isupdateinvoice");
        fields.add("subentryentity.applyoftaxamtvo");
        fields.add("payapplysplitentry.prepaysplit");
        fields.add("sourcetype");
        fields.add("project");
        fields.add("billno");
        fields.add("billpayoff");
        fields.add("init");
        fields.add("billstatus");
        fields.add("payableamount");
        fields.add("allpaidamount");
        fields.add("totaloftaxamount");
        fields.add("applyoftaxamount");
        fields.add("totalsettleoftaxamount");
        fields.add("paymenttype");
        fields.add("thisprepaydeduction");
        fields.add("contpro");
    }

    /**
     * Runs at the end of the operation's transaction. Any key other than save, submit, unsubmit,
     * audit and unaudit handles only the two payment-confirmation operations and then returns. The
     * five listed keys reload each bill and update its pay item status. They also rewrite the
     * ledger record of every entry with a status matched to the operation, and move invoice used
     * amounts on submit, unsubmit and unaudit.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 暂存、提交、撤销、审核、反审核以外的操作，只处理整单付款确认和付款初始化
        if (!"save".equals(operationKey) && !"submit".equals(operationKey) && !"unsubmit".equals(operationKey)
                && !"audit".equals(operationKey) && !"unaudit".equals(operationKey)) {
            // Whole-bill payment confirmation marks the header and every entry as paid off.
            // SaveServiceHelper.update then writes these flags back for the whole batch in one
            // call.
            if(StringUtils.equals(operationKey, OPERATE_BILL_PAY_CONFIRM)){
                DynamicObject[] dataEntities = e.getDataEntities();
                for(DynamicObject payApplyObj : dataEntities){
                    payApplyObj.set("billpayoff", Boolean.TRUE);
                    payApplyObj.getDynamicObjectCollection("entryentity").stream().forEach(entry -> entry.set("payoff", Boolean.TRUE));
                }
                SaveServiceHelper.update(dataEntities);
            }else if(StringUtils.equals(operationKey, OPERATE_PAY_INIT)){
                DynamicObject[] dataEntities = e.getDataEntities();
                for(DynamicObject payApplyObj : dataEntities){
                    payApplyObj.set("init", Boolean.TRUE);
                    payApplyObj.set("billpayoff", Boolean.TRUE);
                    payApplyObj.set("allpaidamount", payApplyObj.getBigDecimal("payableamount"));
                    for(DynamicObject entry : payApplyObj.getDynamicObjectCollection("entryentity")){
                        entry.set("payoff", Boolean.TRUE);
                        entry.set("entrypaidamount", entry.getBigDecimal("thispayableamount"));
                    }
                }
                SaveServiceHelper.update(dataEntities);
            }
            // Delete and every other key also end here, so no ledger, pay item or invoice amount
            // update runs for them.
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // 定义单据状态
        String status = null;
        // 根据操作判断单据状态
        switch (operationKey) {
            // The ledger status follows the bill status the operation leads to: save, unaudit and
            // unsubmit give TEMPSAVE, submit gives UNCHECKED, and audit gives CHECKED. No other
            // key reaches this switch because of the return above.
            case "save":
            case "unaudit":
            case "unsubmit":
                status = StatusEnum.TEMPSAVE.getValue();
                break;
            case "submit":
                status = StatusEnum.UNCHECKED.getValue();
                break;
            case "audit":
                status = StatusEnum.CHECKED.getValue();
                break;
            default:
                break;
        }

        // Each bill is reloaded in full from pmct_paymentapply by its primary key.
        // fillPaymentApplyCont reads fields such as billname, org, period, creator and the entry
        // seq, which onPreparePropertys does not list.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject payApplyObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                    "pmct_paymentapply");
            DynamicObjectCollection entryColl = payApplyObj.getDynamicObjectCollection("entryentity");
            // Pay item status is updated for every key here except save. Only entries that
            // reference a pay item are passed, and the operation key decides how
            // ContractPayItemHelper.doUpdate treats them.
            if (!"save".equals(operationKey)) {
                // 更新付款事项状态
                List<DynamicObject> entries = entryColl.stream().filter(entry -> null != entry.get("payitem"))
                        .collect(Collectors.toList());
                // The array holds only entries with a pay item, so entries without one leave the
                // pay item records untouched.
                ContractPayItemHelper.doUpdate(payApplyObj, entries.toArray(new DynamicObject[0]), operationKey);
            }

            // 更新付款台账事项
            fillPaymentApplyCont(payApplyObj, entryColl, status);

            // 累计使用金额只在提交、反审核、反提交时会更新
            if ("submit".equals(operationKey) || "unaudit".equals(operationKey) || "unsubmit".equals(operationKey)){
                // Submit adds this bill's invoice amounts to each invoice's used total, while
                // unsubmit and unaudit take them off; save and audit leave invoice amounts
                // unchanged.
                doUpdateInvoiceAmt(payApplyObj, entryColl, operationKey);
            }
        }
    }

    /**
     * 根据付款申请填报的发票金额，更新发票的累计使用金额和可用金额
     * @param payApplyObj 付款申请
     * @param entryColl 填报分录
     * @param operationKey 操作
     */
    private void doUpdateInvoiceAmt(DynamicObject payApplyObj, DynamicObjectCollection entryColl, String operationKey) {
        // Works in two passes. The first pass sums the applyoftaxamtvo of all invoice sub-entries
        // per invoice primary key across all entries, so an invoice used on several rows is loaded
        // and changed only once. The second pass loads each invoice, raises its totaluseamt by
        // that sum on submit or lowers it for the other keys, and recomputes availableamt.
        // Sub-entries without an invoice are ignored, and an empty entry list does nothing.
        if(entryColl.size() > 0){
            Map<Object, BigDecimal> invoiceTotalUseAmtMap = new HashMap<>(16);
            for(DynamicObject entry : entryColl){
                DynamicObjectCollection invoiceEntities = entry.getDynamicObjectCollection("subentryentity");
                if(invoiceEntities.size() > 0){
                    for(DynamicObject invoiceEntity : invoiceEntities){
                        DynamicObject invoice = invoiceEntity.getDynamicObject("invoice");
                        if(invoice != null){
                            BigDecimal applyOfTaxAmtVO = invoiceEntity.getBigDecimal("applyoftaxamtvo");
                            BigDecimal amtByInvoice = invoiceTotalUseAmtMap.get(invoice.getPkValue());
                            if(amtByInvoice == null){
                                invoiceTotalUseAmtMap.put(invoice.getPkValue(), applyOfTaxAmtVO);
                            }else{
                                // Example: rows of 300 and 200 against the same invoice leave 500
                                // under that invoice's key.
                                invoiceTotalUseAmtMap.put(invoice.getPkValue(), NumberHelper.add(amtByInvoice, applyOfTaxAmtVO));
                            }
                        }
                    }
                }
            }

            // 更新填报发票累计使用金额
            List<DynamicObject> invoiceList = new ArrayList<>(10);
            for(Map.Entry<Object, BigDecimal> entry : invoiceTotalUseAmtMap.entrySet()){
                // One load per distinct invoice, so each summed amount from the first pass is
                // applied exactly once.
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmct_ininvoice");
                BigDecimal totalUseAmt;
                if("submit".equals(operationKey)){
                    // Example for submit: an invoice with totaloftaxamount 1000 and totaluseamt
                    // 200, used for 500 in this bill, ends with totaluseamt 700 and availableamt
                    // 300. An unsubmit of the same bill then returns it to 200 and 800.
                    totalUseAmt = NumberHelper.add(invoice.getBigDecimal("totaluseamt"), entry.getValue());
                }else{
                    totalUseAmt = NumberHelper.subtract(invoice.getBigDecimal("totaluseamt"), entry.getValue());
                }
                invoice.set("totaluseamt", totalUseAmt);
                // availableamt is recomputed from the new totaluseamt, so the two saved fields
                // always add up to totaloftaxamount.
                invoice.set("availableamt", NumberHelper.subtract(invoice.getBigDecimal("totaloftaxamount"), totalUseAmt));
                invoiceList.add(invoice);
            }
            if(invoiceList.size() > 0){
                // The invoices are written first, and only then is their usage reported to the
                // invoice cloud, and only for invoices that carry a serialno.
                SaveServiceHelper.update(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
                /*********更新发票云中的数据******************/
                // 更新已使用发票状态
                List<DynamicObject> usedVOs = invoiceList.stream().filter(invoice -> invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) == 0 && StringUtils.isNotBlank(invoice.getString("serialno"))).collect(Collectors.toList());
                // Invoices whose used amount equals their tax-inclusive total are reported as
                // USED; compareTo ignores scale, so 1000.00 equals 1000. Every other reported
                // invoice is reported as INUSE, including one whose used amount has dropped after
                // an unsubmit.
                updateInvoiceStatus(payApplyObj, usedVOs, InvoiceCloudVOStatusEnum.USED.getValue());

                // 更新使用中状态
                List<DynamicObject> inUseVOs = invoiceList.stream().filter(invoice -> invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) != 0 && StringUtils.isNotBlank(invoice.getString("serialno"))).collect(Collectors.toList());
                updateInvoiceStatus(payApplyObj, inUseVOs, InvoiceCloudVOStatusEnum.INUSE.getValue());
            }
        }
    }

    /**
     * 更新发票云服务中的发票使用状态和业务单据信息
     */
    private void updateInvoiceStatus(DynamicObject bill, List<DynamicObject> invoices, String statusValue){
        // Sends one save request to the FpzsService business service of the imc/rim application.
        // The request links this bill (its id, number, entity and the app pmct) to each listed
        // invoice serial number with the given status. A null or empty list sends nothing.
        if(invoices != null && invoices.size() > 0){
            Map<String, Object> map = new HashMap<>(16);
            map.put("billId", bill.getPkValue().toString());
            map.put("billNo", bill.getString("billno"));
            map.put("billType", "pmct_paymentapply");
            map.put("entityId", "pmct_paymentapply");
            map.put("appId", "pmct");
            map.put("status", statusValue);
            List<Map<String, Object>> list = new ArrayList<>(16);
            for(DynamicObject invoice : invoices){
                Map<String, Object> invoiceMap = new HashMap<>(16);
                invoiceMap.put("serialNo", invoice.getString("serialno"));
                list.add(invoiceMap);
            }
            map.put("invoiceData", list);
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{map});
            // The reply is a JSON object in which errcode "0000" marks success; any other code is
            // only logged, so the operation continues whatever the cloud answers.
            if(!"0000".equals(result.getString("errcode"))){
                log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
            }
        }
    }

    /**
     * 复制单据生成付款台账信息
     */
    private void fillPaymentApplyCont(DynamicObject dataEntity, DynamicObjectCollection entryColl, String status) {
        // Writes one ledger record per entry. Each record is loaded from pmct_paymentapplycont
        // under the entry's own primary key, so the ledger record and the entry share an id.
        // Number and name join the bill's billno and billname with the entry seq; for example,
        // billno PA-01 and seq 2 give PA-01_2.
        List<DynamicObject> paymentApplyContList = new ArrayList<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject paymentApplyCont = BusinessDataServiceHelper.loadSingle(entry.getPkValue(),
                    "pmct_paymentapplycont");
            paymentApplyCont.set("number", String.join("_", dataEntity.getString("billno"), String.valueOf(entry.getInt("seq"))));
            paymentApplyCont.set("name", String.join("_", dataEntity.getString("billname"), String.valueOf(entry.getInt("seq"))));
            paymentApplyCont.set("billno", dataEntity.getString("billno"));
            paymentApplyCont.set("org", dataEntity.getDynamicObject("org"));
            paymentApplyCont.set("billname", dataEntity.getString("billname"));
            paymentApplyCont.set("period", dataEntity.getDynamicObject("period"));
            paymentApplyCont.set("payitem", entry.getDynamicObject("payitem"));
            paymentApplyCont.set("status", status);
            paymentApplyCont.set("creator", dataEntity.getDynamicObject("creator"));
            paymentApplyCont.set("modifier", dataEntity.getDynamicObject("modifier"));
            paymentApplyCont.set("enable", EnableEnum.ENABLE.getValue());
            paymentApplyCont.set("createtime", dataEntity.getDate("createtime"));
            paymentApplyCont.set("modifytime", dataEntity.getDate("modifytime"));
            // masterid holds the entry's primary key, the same value the record was loaded with.
            paymentApplyCont.set("masterid", entry.getPkValue());
            paymentApplyContList.add(paymentApplyCont);
        }
        // All filled records are saved as one batch after the loop.
        SaveServiceHelper.save(paymentApplyContList.toArray(new DynamicObject[paymentApplyContList.size()]));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs inside the transaction before the operation's own writes. Each bill is first
        // handled against the invoice cloud and then, entry by entry, against its registered
        // invoices.
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        for(int i = 0; i < bills.length; i++){
            DynamicObjectCollection entryCol = bills[i].getDynamicObjectCollection("entryentity");
            // An empty entry list skips both the cloud calls and the invoice changes for that bill
            // only; the loop goes on with the next bill.
            if(entryCol.size() == 0){
                continue;
            }

            // 处理与发票云的数据交互
            if("save".equals(key) || "submit".equals(key) || "audit".equals(key)){
                // Save, submit and audit send the link between this bill and its cloud invoices
                // again. Delete removes that link and the invoices from the cloud. Both depend on
                // queryInvoices, which reads the bill's sub-entries as they are in memory.
                synCloudVOBusRelation(bills[i]);
            }else if("delete".equals(key)){
                // Cloud deletion happens before the bill's own delete is written, while its
                // sub-entries can still be read from the in-memory bill.
                delCloudVOAndRelation(bills[i]);
            }

            // 删除或更新公共发票
            for(DynamicObject entryObj : entryCol){
                // Invoice changes are made per entry. Delete releases or deletes the entry's
                // invoices and adjusts its contract's invoiced totals, while audit and unaudit set
                // or clear the invoices' isused flag. Other keys change no invoice here.
                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
                if(subEntryCol.size() > 0){
                    if("delete".equals(key)){
                        delSubEntry(bills[i], entryObj, subEntryCol);
                    }else if("audit".equals(key)){
                        updateInvoiceInfo(bills[i], subEntryCol, key);
                    }else if("unaudit".equals(key)){
                        updateInvoiceInfo(bills[i], subEntryCol, key);
                    }
                }
            }

        }
    }

    /**
     * 删除发票云中的发票信息和业务单据信息
     */
    private void delCloudVOAndRelation(DynamicObject bill) {
        // Looks up the bill's cloud invoices and does nothing when there are none. Otherwise it
        // calls FpzsService delete with the bill id to drop the business link, then deleteInvoice
        // with the list of serial numbers. A KDException from either call becomes a KDBizException
        // with a localized message, which aborts the delete.
        try {
            DynamicObject[] invoices = queryInvoices(bill);
            // A null from queryInvoices means no sub-entry referenced an invoice; an empty array
            // means none matched the filter.
            if(invoices == null || invoices.length == 0){
                return;
            }
            // 调用发票云，删除业务单据信息
            Map<String, Object> map = new HashMap<>(16);
            map.put("billId", bill.getPkValue().toString());
            map.put("entityId", "pmct_paymentapply");
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete", new Object[]{map});
            if(!"0000".equals(result.getString("errcode"))){
                log.error(String.format("---删除发票云发票业务单据信息失败，原因：%s", result.getString("description")));
            }

            // 调用发票云，删除发票
            List<String> invoiceList = Arrays.stream(invoices).map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
            if(invoiceList.size() > 0){
                // This call passes the serial number list itself rather than a map.
                result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "deleteInvoice", new Object[]{invoiceList});
                if(!"0000".equals(result.getString("errcode"))){
                    log.error(String.format("---删除发票云发票失败，原因：%s", result.getString("description")));
                }
            }
        } catch (KDException ex) {
            throw new KDBizException(
                    ResManager.loadKDString("调用发票云服务异常，请联系管理员处理。", "PayApplyOp_26", "pmgt-pmct-opplugin"));
        }
    }

    /**
     * 同步发票云中的业务单据信息
     */
    private void synCloudVOBusRelation(DynamicObject bill){
        // Builds the same payload as updateInvoiceStatus but without a status, and calls
        // FpzsService save to attach this bill to its cloud invoices. There is no try block here,
        // so an exception from the dispatch call reaches the operation unchanged.
        DynamicObject[] invoices = queryInvoices(bill);
        if(invoices != null && invoices.length > 0){
            Map<String, Object> map = new HashMap<>(16);
            map.put("billId", bill.getPkValue().toString());
            map.put("billNo", bill.getString("billno"));
            map.put("billType", "pmct_paymentapply");
            map.put("entityId", "pmct_paymentapply");
            map.put("appId", "pmct");
            List<Map<String, Object>> list = new ArrayList<>(16);
            for(DynamicObject invoice : invoices){
                Map<String, Object> invoiceMap = new HashMap<>(16);
                invoiceMap.put("serialNo", invoice.getString("serialno"));
                list.add(invoiceMap);
            }
            map.put("invoiceData", list);
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{map});
            if(!"0000".equals(result.getString("errcode"))){
                log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
            }
        }
    }

    /**
     * 查询出收票登记单中，来源单据id为当前单据的发票信息
     * @param bill 当前单据
     * @return 在发票库中查询到的所有收票登记信息
     */
    private DynamicObject[] queryInvoices(DynamicObject bill){
        // Collects the primary keys of all invoices referenced by any sub-entry, parsing each key
        // as a long. It then loads only the serialno field of those pmct_ininvoice records that
        // have a serial number and whose invoicesourceid equals this bill's id. Returns null
        // rather than an empty array when no sub-entry references an invoice.
        DynamicObject[] invoiceList = null;
        Set<Long> invoiceSet = new HashSet<>(16);
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
        if(entryCol != null && entryCol.size() > 0){
            entryCol.forEach(entry -> {
                DynamicObjectCollection subEntities = entry.getDynamicObjectCollection("subentryentity");
                if(subEntities != null && subEntities.size() > 0){
                    // Sub-entries without an invoice are filtered out before their key is read,
                    // and the set removes invoices repeated across entries.
                    Set<Long> invoices = subEntities.stream().filter(subEntity->subEntity.getDynamicObject("invoice") != null).map(subEntity-> Long.parseLong(subEntity.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
                    if(invoices.size() > 0){
                        invoiceSet.addAll(invoices);
                    }
                }
            });
        }
        if(invoiceSet.size() > 0){
            QFilter qFilter = new QFilter("serialno", "!=", ' ');
            qFilter.and(new QFilter("serialno", "is not null", null));
            // The id filter limits the load to invoices this bill references.
            qFilter.and(new QFilter("id", "in", invoiceSet.toArray()));
            qFilter.and(new QFilter("invoicesourceid", "=", bill.getPkValue().toString()));
            invoiceList = BusinessDataServiceHelper.load("pmct_ininvoice", "serialno", new QFilter[]{qFilter});
        }
        return invoiceList;

    }

    /**
     * 审核流程，更新公共发票的已使用字段信息
     */
    private void updateInvoiceInfo(DynamicObject bill, DynamicObjectCollection subEntryCol, String operation) {
        // Reloads every invoice of the sub-entries and saves them all in one call, even those
        // whose flag did not change. On audit isused becomes true. On unaudit it is cleared only
        // when InvoiceHelper.checkIsQuoteByCheckApplyPay, given the invoice and this bill's id,
        // returns false; otherwise the flag stays set.
        List<DynamicObject> invoiceList = new ArrayList<>(10);
        for (int i = 0; i < subEntryCol.size(); i++) {
            DynamicObject subEntry = subEntryCol.get(i);
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            // The sub-entry holds only a reference, so the full invoice is loaded to read and set
            // isused.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
            if (operation.equals(OPERATION_AUDIT)) {
                if (!invoice.getBoolean("isused")) {
                    invoice.set("isused", true);
                }
            } else if (operation.equals(OPERATION_UNAUDIT)) {
                if(!InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, bill.getPkValue().toString())){
                    invoice.set("isused", false);
                }
            }
            invoiceList.add(invoice);
        }
        if (invoiceList.size() > 0) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }

    /**
     * 删除发票信息，公共发票和发票云中的数据
     * @param bill 付款申请单据
     * @param entryObj 付款申请单合同分录
     * @param subEntryCol 付款申请单填报发票分录
     */
    private void delSubEntry(DynamicObject bill, DynamicObject entryObj, DynamicObjectCollection subEntryCol) {
        // Called once per entry on delete. The entry's contract is reloaded, and its two invoiced
        // totals are kept as running values. Invoices with a non-blank invoicesourceid are deleted
        // through InvoiceHelper.deleteInvoice. Other invoices whose sub-entry has isupdateinvoice
        // set are released, and their amounts are taken off the running totals.
        List<DynamicObject> invoiceList = new ArrayList<>(10);
        DynamicObject contract = entryObj.getDynamicObject("entrycontract");

        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        BigDecimal invoiceTotalOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
        BigDecimal invoiceTotalAmount = contract.getBigDecimal("totalinvoiceamount");
        for (int i = 0; i < subEntryCol.size(); i++) {
            DynamicObject subEntry = subEntryCol.get(i);
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");

            String invoiceSourceId = invoice.getString("invoicesourceid");
            // 判断是否是发票云的发票
            if(StringUtils.isNotBlank(invoiceSourceId)){
                // Cloud invoices are deleted with this bill's id and left out of invoiceList, so
                // they are not saved again below.
                InvoiceHelper.deleteInvoice(invoice, bill.getPkValue().toString());
            }else{
                // 判断发票是否认领，如果认领则清空信息
                boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
                // Only sub-entries flagged isupdateinvoice release the invoice from its project,
                // contract and supplier and lower the contract totals. Other non-cloud invoices
                // are still added to invoiceList and saved unchanged.
                if (isUpdateInvoice) {
                    invoice.set("isclaimed", Boolean.FALSE);
                    invoice.set("project", null);
                    invoice.set("contract", null);
                    invoice.set("contpartb", null);
                    invoice.set("connecttype", "null");
                    // 重新计算合同填报的发票金额
                    invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.subtract(invoice.getBigDecimal("totaloftaxamount"));
                    invoiceTotalAmount = invoiceTotalAmount.subtract(invoice.getBigDecimal("totalamount"));
                }
                invoiceList.add(invoice);
            }
        }

        // Example: a contract with totalinvoiceoftaxamount 5000 and totalinvoiceamount 4500 that
        // releases an invoice of 1130 tax-inclusive and 1000 net ends with 3870 and 3500. The
        // contract is written even when nothing was released.
        contract.set("totalinvoiceoftaxamount", invoiceTotalOfTaxAmount);
        contract.set("totalinvoiceamount", invoiceTotalAmount);
        SaveServiceHelper.update(contract);

        if (invoiceList.size() > 0) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        // Save and submit change no contract totals. For other keys the bill is reloaded, and each
        // entry with a contract adds its tax-inclusive applied amount, plus a net amount derived
        // from it, to the contract on audit, or subtracts them on unaudit. Any other key computes
        // the amounts but changes nothing, and the contracts are still saved.
        if (OperationEnum.SUBMIT.getValue().equals(operationKey) || OperationEnum.SAVE.getValue().equals(operationKey)) {
            return;
        }
        // The bill is reloaded so that every entry field read below is present, whichever fields
        // were loaded for the operation.
        DynamicObject payApply = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "pmct_paymentapply");
        DynamicObjectCollection entryEntity = payApply.getDynamicObjectCollection("entryentity");
        if (entryEntity.size() > 0) {
            List<DynamicObject> contractList = new ArrayList<>(10);
            // Caches loaded contracts by id so that several entries against one contract
            // accumulate on the same object instead of each starting again from the stored totals.
            Map<Long, DynamicObject> contractMap = new HashMap<>(16);
            for (DynamicObject cont : entryEntity) {
                // 本次申请含税金额
                BigDecimal thisApplyOfTaxAmount = cont.getBigDecimal("applyoftaxamount");
                // Entries without a contract add nothing.
                if (null != cont.getDynamicObject("entrycontract")) {
                    Long contractId = cont.getDynamicObject("entrycontract").getLong("id");
                    DynamicObject contract;
                    // 直接使用已加载好的合同，并且累计
                    DynamicObject value = contractMap.get(contractId);
                    if (null != value) {
                        contract = value;
                    } else {
                        // 加载合同的累计申请金额、税率及发票金额
                        contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract", Stream
                                .of("totalapplyoftaxamount", "totalapplyamount", "ismultirate", "avgtaxrate", "taxrate", "totalinvoiceamount", "totalinvoiceoftaxamount")
                                .collect(Collectors.joining(",")));
                        // The contract is loaded with only the fields this calculation reads and
                        // writes.
                        contractMap.put(contractId, contract);
                    }
                    // 合同累计申请含税金额
                    BigDecimal totalApplyOfTaxAmount = contract.getBigDecimal("totalapplyoftaxamount");
                    // 合同累计申请不含税金额
                    BigDecimal totalApplyAmount = contract.getBigDecimal("totalapplyamount");
                    // 税率
                    DynamicObject taxRateObject = (DynamicObject) contract.get("taxrate");
                    // 是否多税率，是，取平均税率计算；否，取税率
                    boolean isMultiRate = contract.getBoolean("ismultirate");
                    // The rate comes from avgtaxrate for multi-rate contracts, otherwise from the
                    // linked taxrate record. It stays 0 when neither applies, and then the net
                    // amount equals the tax-inclusive amount.
                    BigDecimal taxRate = new BigDecimal("0.0");
                    if (isMultiRate) {
                        taxRate = contract.getBigDecimal("avgtaxrate");
                    } else if (taxRateObject != null) {
                        taxRate = NumberHelper.toBigDecimal(taxRateObject.getBigDecimal("taxrate"));
                    }

                    // 计算未除税的金额
                    BigDecimal thisApplyAmount = thisApplyOfTaxAmount.divide(
                            BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100))), 6, RoundingMode.HALF_DOWN);

                    // 审核时进行累计，反审核时反向扣减
                    if (operationKey.equals(OPERATION_AUDIT)) {
                        // The net amount is the tax-inclusive amount divided by 1 + rate/100, kept
                        // to 6 decimals with HALF_DOWN. For example, 1130 at rate 13 gives 1130 /
                        // 1.13 = 1000.000000, so audit adds 1130 and 1000 to the two totals.
                        // Dividing the rate by 100 always gives a finite decimal, so that step
                        // needs no rounding mode.
                        contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(thisApplyOfTaxAmount));
                        contract.set("totalapplyamount", totalApplyAmount.add(thisApplyAmount));
                    }else if(StringUtils.equals(operationKey, OPERATION_UNAUDIT)){
                        // Unaudit subtracts the two amounts again, recomputed with the contract's
                        // current rate.
                        contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.subtract(thisApplyOfTaxAmount));
                        contract.set("totalapplyamount", totalApplyAmount.subtract(thisApplyAmount));
                    }
                }
            }
            // All cached contracts are saved in one call after every entry has been applied.
            Set<Map.Entry<Long, DynamicObject>> entriesSet = contractMap.entrySet();
            for (Map.Entry<Long, DynamicObject> entry : entriesSet) {
                contractList.add(entry.getValue());
            }
            if (contractList.size() > 0) {
                SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One validator serves every operation key, and getOperateKey() chooses its branch.
        // addErrorMessage and addWarningMessage attach messages to one bill. checkInvoiceSeller
        // and checkInvoiceAmt instead throw KDBizException, which stops the whole operation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The key is compared with OperationEnum values and the two custom keys; any other
                // key adds no message.
                String key = getOperateKey();
                // 判断付款申请单付款金额，加上当前申请单付款金额后，是否超出合同剩余可付款金额
                if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null && dataEntities.length > 0) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject payApplyBill = dataEntity.getDataEntity();
                            DynamicObjectCollection payApplyInfoEntry = payApplyBill
                                    .getDynamicObjectCollection("entryentity");
                            if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) {
                                continue;
                            }
                            // 提交时校验付款申请单的关联合同是否超出限额
                            List<DynamicObject> payApplyBills = Arrays.stream(dataEntities)
                                    .map(data -> data.getDataEntity()).collect(Collectors.toList());
                            contTypeCtlValidate(dataEntity, payApplyInfoEntry, payApplyBills);
                            // 校验预付款分摊
                            checkDeductionAmount(dataEntity, true);

                            // 校验发票的销售方是否与供应商一致
                            checkInvoiceSeller(dataEntity, payApplyInfoEntry);
                            // 校验发票的已用含税金额，加上当前申请单使用的含税金额后，是否超出发票的含税金额
                            checkInvoiceAmt(payApplyInfoEntry);
                            // 提交时校验付款事项是否可申请付款
                            checkPayItem(dataEntity, payApplyInfoEntry);
                        }
                    }
                } else if (StringUtils.equals(key, OperationEnum.UNAUDIT.getValue())) {
                    // 反审核时校验是否有下推单据
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    // Unaudit is refused when the bill has downstream bills, when it was paid off
                    // by whole-bill confirmation or payment initialisation, or when another bill
                    // references any entry's ledger record. Each failing case adds its own
                    // message.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper
                                .findTargetBills("pmct_paymentapply", new Long[] {payApplyBill.getLong("id")});
                        // Any downstream bill that BFTrackerServiceHelper records for this bill
                        // blocks unaudit.
                        if (!targetBillIds.isEmpty()) {
                            addErrorMessage(dataEntity, ResManager
                                    .loadKDString("存在下推单据，不允许反审核。", "PayApplyOp_13", "pmgt-pmct-opplugin"));
                        }

                        // Both confirmation operations set billpayoff in endOperationTransaction,
                        // so either one makes unaudit impossible.
                        if (payApplyBill.getBoolean("billpayoff")) {
                            addErrorMessage(dataEntity, ResManager
                                    .loadKDString("已进行\u201d整单付款确认\u201c或\u201c付款初始化\u201d处理，无法反审核。", "PayApplyOp_15", "pmgt-pmct-opplugin"));
                        }

                        // 校验付款台账关联
                        DynamicObjectCollection payApplyInfoEntry = payApplyBill
                                .getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : payApplyInfoEntry) {
                            // The ledger record shares its id with the entry, so references to
                            // pmct_paymentapplycont under the entry's id find the bills that use
                            // this entry. Each such bill is then loaded through its
                            // entryentity.payapplyno.
                            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs("pmct_paymentapplycont",
                                    entry.getPkValue());
                            for (BaseDataRefenceKey baseDataRefenceKey : refList) {
                                String refFormId = baseDataRefenceKey.getRefEntityKey();
                                DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load(refFormId,
                                        "billname",
                                        new QFilter[] {new QFilter("entryentity.payapplyno", "=", entry.getPkValue())});
                                // Adds one error per referencing bill, naming its entity type's
                                // zh_CN display name and its billname.
                                for (DynamicObject register : paymentRegisters) {
                                    addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "当前付款申请单关联了%1$s “%2$s”，不能反审核。", "PayApplyOp_14",
                                                    "pmgt-pmct-opplugin"),
                                                    register.getDataEntityType().getDisplayName()
                                                            .getLocaleValue_zh_CN(),
                                                    register.getString("billname")));
                                }
                            }
                        }
                    }
                } else if (StringUtils.equals(key, OPERATE_BILL_PAY_CONFIRM)){
                    // Whole-bill confirmation needs an audited bill that is not yet paid off.
                    // Because of the else-if, an unaudited bill reports only the status message.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        // 如果付款申请单状态不为已审核，则提示错误信息
                        if(!StringUtils.equals(payApplyBill.getString("billstatus"), StatusEnum.CHECKED.getValue())){
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单不为已审核状态，“整单付款确认”的付款申请单必须是已审核状态，请重新选择。", "PayApplyOp_38", "pmgt-pmct-opplugin"));
                        }else if(payApplyBill.getBoolean("billpayoff")){
                            // 如果付款申请单已整单付清，则提示错误信息
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已”整单付清“，不可再进行”整单付款确认“操作。", "PayApplyOp_40", "pmgt-pmct-opplugin"));
                        }
                    }
                }else if(StringUtils.equals(key, OPERATE_PAY_INIT)){
                    // Same rule as for whole-bill confirmation, with its own messages.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        // 如果付款申请单状态不为已审核，则提示错误信息
                        if(!StringUtils.equals(payApplyBill.getString("billstatus"), StatusEnum.CHECKED.getValue())){
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单不为已审核状态，“付款初始化”的付款申请单必须是已审核状态，请重新选择。", "PayApplyOp_39", "pmgt-pmct-opplugin"));
                        }else if(payApplyBill.getBoolean("billpayoff")){
                            // 如果付款申请单已整单付清，则提示错误信息
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已”整单付清“，不可再进行”付款初始化“操作。", "PayApplyOp_41", "pmgt-pmct-opplugin"));
                        }
                    }
                } else if (StringUtils.equals(key, OperationEnum.AUDIT.getValue())) {
                    // Audit only checks prepayment deductions again, in audit mode, where the
                    // remaining amounts alone must stay non-negative.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        DynamicObjectCollection payApplyInfoEntry = payApplyBill
                                .getDynamicObjectCollection("entryentity");
                        if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) {
                            continue;
                        }
                        // 审核时校验预付款抵扣合同分摊
                        checkDeductionAmount(dataEntity, false);
                    }
                }
            }

            // Sums this bill's payable amounts per pay item, then checks each item twice. For an
            // item whose node comes from a task (PMBS_TASK), the latest version of that task must
            // be complete; otherwise a WEAK strategy warns and a STRONG one fails the bill. Then
            // the summed amount plus the item's appliedcomamt must not exceed payamount, under the
            // contract type's ammountcontrolapply.
            private void checkPayItem(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry) {
                // 根据付款事项归集本次应付金额
                Map<Object, BigDecimal> thisPayableAmountByPayItem = getThisPayableAmountByPayItem(payApplyInfoEntry);
                // 判断付款事项关联的任务是否已完成，以及申请金额是否超出付款事项金额
                for (Map.Entry<Object, BigDecimal> entry : thisPayableAmountByPayItem.entrySet()) {
                    // 查询付款事项单
                    DynamicObject payItem = BusinessDataServiceHelper.loadSingle(entry.getKey(),
                            "pmbs_contractpayitem");
                    DynamicObject contract = payItem.getDynamicObject("contract");
                    String nodeSettingSource = payItem.getString("nodesettingsource");
                    DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
                    // Items whose node does not come from a task, or that have no node, skip the
                    // completion check and go straight to the amount check.
                    if (payItem != null && StringUtils.equals(nodeSettingSource, NodeSettingSourceEnum.PMBS_TASK.getValue()) && nodeSetting != null) {
                        String ctrlStrategy = payItem.getString("ctrlstrategy");
                        nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), "pmpt_task");
                        // 获取来源任务的最新版本
                        QFilter sourceFilter = new QFilter("sourcetask", "=",
                            nodeSetting.getDynamicObject("sourcetask").getPkValue());
                        // The task the item references may be an older version. The query takes
                        // the record with the same sourcetask that is flagged latest, and reads
                        // only percent and completionstatus from it.
                        QFilter isLatestFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue());
                        DynamicObject task = BusinessDataServiceHelper.loadSingle("pmpt_task",
                            "percent,completionstatus", new QFilter[] {sourceFilter, isLatestFilter});
                        String completionStatus = task.getString("completionstatus");
                        // The task counts as complete with either a completed status or a percent
                        // of exactly 100. For example, a status that is not completed together
                        // with a percent of 90 leads to the strategy check.
                        int percent = task.getInt("percent");
                        if (!StringUtils.equals(completionStatus, CompletionStatusEnum.ONTIMECOMPLETE.getValue())
                            && !StringUtils.equals(completionStatus, CompletionStatusEnum.OVERDUECOMPLETE.getValue())
                            && percent != 100) {
                                if (ctrlStrategy != null && StringUtils.equals(CtrlStrategyEnum.WEAK.getValue(), ctrlStrategy)) {
                                    addWarningMessage(dataEntity,
                                            String.format(ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，是否发起付款申请？",
                                                    "PayApplyOp_19", "pmgt-pmct-opplugin"), contract.getString("billname"),
                                                    payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                                } else if (ctrlStrategy != null && StringUtils.equals(CtrlStrategyEnum.STRONG.getValue(), ctrlStrategy)) {
                                    addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，无法发起付款申请。",
                                                    "PayApplyOp_20", "pmgt-pmct-opplugin"), contract.getString("billname"),
                                                    payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                                }
                        }
                    }
                    // 累计本次申请金额
                    BigDecimal thisPayableAmount = entry.getValue();
                    // The amount limit uses the contract type of the pay item's own contract,
                    // loaded again to read ammountcontrolapply.
                    BigDecimal appliedComAmt = payItem.getBigDecimal("appliedcomamt");
                    // 累计本次申请金额 + 付款事项.累计已完成申请金额 大于 付款事项.付款金额时，按合同类型的金额控制方式提示
                    BigDecimal payAmount = payItem.getBigDecimal("payamount");
                    DynamicObject contractType = contract.getDynamicObject("contracttype");
                    contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    String amountControlApply = contractType.getString("ammountcontrolapply");
                    // Example: payamount 10000, appliedcomamt 7000 and 4000 applied in this bill
                    // give 11000 > 10000, so REMINDCONTROL warns and STRICTCONTROL fails the bill.
                    // An applied total of exactly 10000 reports nothing, and other control values
                    // report nothing.
                    if (thisPayableAmount.add(appliedComAmt).compareTo(payAmount) > 0) {
                        if (StringUtils.equals(amountControlApply, ContractControlEnum.REMINDCONTROL.getValue())) {
                            addWarningMessage(dataEntity, String.format(
                                ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额，是否继续？", "PayApplyOp_21",
                                    "pmgt-pmct-opplugin"),
                                contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                        } else if (StringUtils.equals(amountControlApply, ContractControlEnum.STRICTCONTROL.getValue())) {
                            addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额。", "PayApplyOp_22",
                                    "pmgt-pmct-opplugin"),
                                contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                        }
                    }
                }
            }

            // Checks prepayment deductions for the contract and project of each entry, in two
            // layers. First, the remaining deductible amount must cover this bill's deductions for
            // that pair on submit, or must be non-negative by itself on audit. Then, for each
            // budget key of the prepayment split, prepayamount minus prepaydeduction is checked
            // the same way against this bill's split deduction for that key.
            private void checkDeductionAmount(ExtendedDataEntity dataEntity, boolean isSubmit) {
                DynamicObject payApplyBill = dataEntity.getDataEntity();
                PrePayService prePayService = new PrePayService();
                Object orgId = payApplyBill.getDynamicObject("org").getPkValue();
                // 付款申请单分录中如果存在相同预付款合同*项目*,则需要对累计金额进行校验
                DynamicObjectCollection contractEntries = payApplyBill.getDynamicObjectCollection("entryentity");
                List<String> validatedContractList = new ArrayList<>(10);
                List<String> validatedBudgetList = new ArrayList<>(10);
                for(DynamicObject contractEntry : contractEntries){
                    DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
                    DynamicObject currency = contractEntry.getDynamicObject("contcurrency");
                    Object projectId = (contractEntry.getDynamicObject("contpro") == null ? null : contractEntry.getDynamicObject("contpro").getPkValue());
                    // PrePayService supplies the remaining deductible amount for the contract and
                    // project within the bill's org. It also supplies this bill's deduction,
                    // computed from all entries of the bill.
                    BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(contract, projectId, orgId);
                    BigDecimal thisDeductionAmountByContract = prePayService.getThisDeductionAmountByContract(contract, projectId, contractEntries);
                    BigDecimal validateContractAmount = isSubmit ? deductibleAmountByContract.subtract(thisDeductionAmountByContract) : deductibleAmountByContract;
                    // The key joins the contract id with the project id, or with nothing when the
                    // entry has no project.
                    String contAndProKey = contract.getPkValue().toString() + (projectId == null ? "" : String.valueOf(projectId));
                    // Example on submit: a remaining 500 against this bill's deductions of 800
                    // gives -300, so the error shows 500 and 800. On audit the amount shown is the
                    // remaining amount plus this bill's deductions. Another entry with the same
                    // key adds no second message, because the key is already in
                    // validatedContractList.
                    if(validateContractAmount.compareTo(BigDecimal.ZERO) < 0 && !validatedContractList.contains(contAndProKey)){
                        BigDecimal showContractAmount = isSubmit ? deductibleAmountByContract : deductibleAmountByContract.add(thisDeductionAmountByContract);
                        String contractName = contract.getString("billname");
                        String showContractAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showContractAmount);
                        String thisDeductionAmountByContractString = CurrencyFormatUtil.getAfterFormatString(currency, thisDeductionAmountByContract);
                        if(projectId == null){
                            // 合同：XXX的“剩余可抵扣金额”为ZZZ，“本次预付款抵扣”汇总值XXX不可大于“剩余可抵扣金额”YYY。
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【合同：%1$s】的“剩余可抵扣金额”为%2$s，“本次预付款抵扣”汇总值%3$s不可大于“剩余可抵扣金额”%2$s。",
                                    "PayApplyOp_46", "pmgt-pmct-opplugin"),
                                    contractName, showContractAmountString, thisDeductionAmountByContractString));
                        }else{
                            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
                            String projectName = project.getLocaleString("name").getLocaleValue();
                            // 合同：XXX-项目：AAA的“剩余可抵扣金额”为ZZZ，“本次预付款抵扣”汇总值XXX不可大于“剩余可抵扣金额”YYY。
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【合同：%1$s-项目：%2$s】的“剩余可抵扣金额”为%3$s，“本次预付款抵扣”汇总值%4$s不可大于“剩余可抵扣金额”%3$s。",
                                    "PayApplyOp_47", "pmgt-pmct-opplugin"),
                                    contractName, projectName, showContractAmountString, thisDeductionAmountByContractString));
                        }
                        validatedContractList.add(contAndProKey);
                    }
                    if(!validatedBudgetList.contains(contAndProKey)){
                        validatedBudgetList.add(contAndProKey);
                        // 预付款分摊校验
                        BudgetPrePayService budgetPrePayService = new BudgetPrePayService();
                        Map<Object, Map<String, Object>> prePaySplitBudgetData = budgetPrePayService.getPrePaySplitBudgetData(contract, projectId, orgId);
                        // This bill's split data comes from all of its entries for the same
                        // contract and project, and is matched to the existing split by the map
                        // key.
                        Map<Object, Map<String, Object>> thisPrePaySplitBudgetData = prePayService.getThisPrePaySplitBudgetData(contract, projectId, contractEntries);
                        for(Map.Entry<Object, Map<String, Object>> budgetData : prePaySplitBudgetData.entrySet()){
                            BigDecimal prePayAmount = (BigDecimal)budgetData.getValue().get("prepayamount");
                            BigDecimal prePayDeduction = (budgetData.getValue().get("prepaydeduction") == null ? BigDecimal.ZERO : (BigDecimal)budgetData.getValue().get("prepaydeduction"));
                            // A null prepaydeduction counts as 0. Example: prepayamount 2000 and
                            // prepaydeduction 1500 leave 500; if this bill's split deduction for
                            // the same key is 700, submit gives -200 and fails the bill with 500
                            // and 700 in the message. Keys missing from this bill's data count as
                            // 0.
                            BigDecimal deductibleAmount = prePayAmount.subtract(prePayDeduction);
                            Map<String, Object> thisBudgetData = thisPrePaySplitBudgetData.get(budgetData.getKey());
                            BigDecimal thisPrePayDeduction;
                            if(thisBudgetData == null || thisBudgetData.get("prepaydeduction") == null){
                                thisPrePayDeduction = BigDecimal.ZERO;
                            }else{
                                thisPrePayDeduction = (BigDecimal) thisBudgetData.get("prepaydeduction");
                            }
                            BigDecimal validateBudgetAmount = isSubmit ?  deductibleAmount.subtract(thisPrePayDeduction) : deductibleAmount;
                            if (validateBudgetAmount.compareTo(BigDecimal.ZERO) < 0) {
                                BigDecimal showBudgetAmount = isSubmit ? deductibleAmount : deductibleAmount.add(thisPrePayDeduction);
                                String contractName = contract.getString("billname");
                                DynamicObject budgetItem = (DynamicObject)budgetData.getValue().get("budgetitem");
                                DynamicObject project = (DynamicObject)budgetData.getValue().get("project");
                                String projectName = (project == null ? "" : project.getLocaleString("name").getLocaleValue());
                                String budgetItemName = (budgetItem == null ? "" : budgetItem.getString("name"));
                                // 【合同：XXX-项目：AAA-预算项：HHH】的“剩余可抵扣金额”为ZZZ，“是否为预付款分摊”标识值为“是”的该预算项的“本次付款申请分摊金额”汇总值XXX不可大于“剩余可抵扣金额”YYY。
                                String showBudgetAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showBudgetAmount);
                                String thisPrePayDeductionString = CurrencyFormatUtil.getAfterFormatString(currency, thisPrePayDeduction);
                                addErrorMessage(dataEntity, String.format(
                                                ResManager.loadKDString("【合同：%1$s-项目：%2$s-预算项：%3$s】的“剩余可抵扣金额”为%4$s，“是否为预付款分摊”标识值为“是”的该预算项的“本次付款申请分摊金额”汇总值%5$s不可大于“剩余可抵扣金额”%4$s。",
                                                    "PayApplyOp_48", "pmgt-pmct-opplugin"),
                                        contractName, projectName, budgetItemName, showBudgetAmountString, thisPrePayDeductionString ));
                            }
                        }
                    }
                }
            }

            // Checks submitted amounts per contract against settlement and contract totals. The
            // first loop collects, for each contract and supplier pair, the supplier's payable
            // amount from PrePayService, computing each pair once. The second loop reads each
            // contract type's control modes and builds the contract's payable total, which
            // includes every entry for that contract across the batch. REMINDCONTROL turns an
            // excess into a warning and STRICTCONTROL into an error.
            private void contTypeCtlValidate(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry,
                    List<DynamicObject> payApplyBills) {
                PrePayService prePayService = new PrePayService();
                Map<Object, Map<Object, BigDecimal>> payAbleAmountMap = new HashMap<>(16);
                Map<Object, DynamicObject> contractMap = new HashMap<>(16);
                for (DynamicObject payApplyEntryObj : payApplyInfoEntry) {
                    DynamicObject entryContract = payApplyEntryObj.getDynamicObject("entrycontract");
                    // 累计本次申请金额
                    Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMap.get(entryContract.getPkValue());
                    // The supplier comes from the entry's contpartb, and amounts for one contract
                    // are kept separately per supplier.
                    DynamicObject supplier = payApplyEntryObj.getDynamicObject("contpartb");
                    if (amountBySupplerMap == null) {
                        amountBySupplerMap = new HashMap<>(16);
                        payAbleAmountMap.put(entryContract.getPkValue(), amountBySupplerMap);
                        BigDecimal payAbleAmountBySupplier = prePayService
                                .getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
                        amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
                    } else {
                        if (amountBySupplerMap.get(supplier.getPkValue()) == null) {
                            BigDecimal payAbleAmountBySupplier = prePayService
                                    .getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
                            amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
                        }
                    }
                    // contractMap keeps one contract object per id for the second loop.
                    contractMap.put(entryContract.getPkValue(), entryContract);
                }
                for (Map.Entry<Object, Map<Object, BigDecimal>> payAbleAmountMapEntry : payAbleAmountMap.entrySet()) {
                    Object contractId = payAbleAmountMapEntry.getKey();
                    DynamicObject contract = contractMap.get(contractId);

                    // 根据合同类型获取结算控制方式管控
                    String contractTypeSelectFields = String.join(",", "settlecontrolapply",
                        "ammountcontrolapply");
                    QFilter contractTypeFilter = new QFilter("id", "=",
                        contract.getDynamicObject("contracttype").getPkValue());
                    // Only the two control fields of the contract type are queried.
                    DynamicObject contractType = QueryServiceHelper.queryOne("pmct_conttype",
                        contractTypeSelectFields, contractTypeFilter.toArray());

                    // 结算控制方式
                    String settleControlApply = contractType.getString("settlecontrolapply");
                    // 合同金额控制方式
                    String amountControlApply = contractType.getString("ammountcontrolapply");

                    QFilter finalAuditedFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                            .and(new QFilter("contract.id", "=", contractId));

                    // An audited final settlement takes precedence. When one exists, its
                    // apptaxamount is the limit, and the per-supplier and contract settlement
                    // checks below are skipped.
                    DynamicObject finalAudited = QueryServiceHelper.queryOne("pmct_outfinalsettle", "apptaxamount",
                            new QFilter[] {finalAuditedFilter});
                    // 累计应付金额
                    BigDecimal payAbleAmountByContract = prePayService.getPayAbleAmount(contract);
                    // Example: an existing payable of 90000 plus two batch entries of 10000 and
                    // 5000 for this contract gives 105000. That total exceeds a contract total of
                    // 100000 in the amount check below.
                    for (DynamicObject payApplyBill : payApplyBills) {
                        DynamicObjectCollection contractPayEntries = payApplyBill
                                .getDynamicObjectCollection("entryentity");
                        for (DynamicObject contractEntry : contractPayEntries) {
                            if (contractEntry.getDynamicObject("entrycontract").getPkValue()
                                    .equals(contract.getPkValue())) {
                                payAbleAmountByContract = payAbleAmountByContract
                                        .add(contractEntry.getBigDecimal("thispayableamount"));
                            }
                        }
                    }
                    // 供应商的累计应付金额
                    Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMapEntry.getValue();
                    // Example: an apptaxamount of 95000 against a payable total of 105000 warns
                    // under REMINDCONTROL and fails the bill under STRICTCONTROL.
                    if (finalAudited != null) {
                        BigDecimal appTaxAmount = finalAudited.getBigDecimal("apptaxamount");
                        if (appTaxAmount.compareTo(payAbleAmountByContract) < 0) {
                            if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), settleControlApply)) {
                                addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。", "PayApplyOp_49",
                                        "pmgt-pmct-opplugin"), contract.getString("billname")));
                            } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(),
                                    settleControlApply)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。", "PayApplyOp_49",
                                        "pmgt-pmct-opplugin"), contract.getString("billname")));
                            }
                        }
                    } else {
                        // For contracts flagged ismulticontract, each supplier's payable amount is
                        // compared with that supplier's settlement amount from ContractHelper, and
                        // the supplier name is queried only when a message is added. Other
                        // contracts compare the contract's payable total with
                        // totalsettleoftaxamount.
                        if (contract.getBoolean("ismulticontract")) {
                            for (Map.Entry<Object, BigDecimal> payAbleAmountBySupplerMapEntry : amountBySupplerMap
                                    .entrySet()) {
                                Object supplierId = payAbleAmountBySupplerMapEntry.getKey();
                                BigDecimal settleAmountBySupplier = ContractHelper
                                        .getContractSettleAmountBySupplier(contractId, supplierId);
                                BigDecimal payAbleAmountBySupplier = payAbleAmountBySupplerMapEntry.getValue();
                                if (settleAmountBySupplier.compareTo(payAbleAmountBySupplier) < 0) {
                                    if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(),
                                            settleControlApply)) {
                                        String supplierName = QueryServiceHelper
                                                .queryOne("bd_supplier", "name",
                                                        new QFilter("id", "=", supplierId).toArray())
                                                .getString("name");
                                        addWarningMessage(dataEntity,
                                                String.format(
                                                        ResManager.loadKDString("%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
                                                                "PayApplyOp_51", "pmgt-pmct-opplugin"),
                                                        contract.getString("billname"), supplierName));
                                    } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(),
                                            settleControlApply)) {
                                        String supplierName = QueryServiceHelper
                                                .queryOne("bd_supplier", "name",
                                                        new QFilter("id", "=", supplierId).toArray())
                                                .getString("name");
                                        addErrorMessage(dataEntity,
                                                String.format(
                                                        ResManager.loadKDString("%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
                                                                "PayApplyOp_51", "pmgt-pmct-opplugin"),
                                                        contract.getString("billname"), supplierName));
                                    }
                                }
                            }
                        } else {
                            // totalsettleoftaxamount is read from the entry's contract object as
                            // it was loaded with the bill.
                            BigDecimal settleAmountByContract = contract.getBigDecimal("totalsettleoftaxamount");
                            if (settleAmountByContract.compareTo(payAbleAmountByContract) < 0) {
                                if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(),
                                        settleControlApply)) {
                                    addWarningMessage(dataEntity, String.format(
                                            ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。", "PayApplyOp_53",
                                                    "pmgt-pmct-opplugin"),
                                            contract.getString("billname")));
                                } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(),
                                        settleControlApply)) {
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。", "PayApplyOp_53",
                                                    "pmgt-pmct-opplugin"),
                                            contract.getString("billname")));
                                }

                            }
                        }
                    }

                    // 合同金额控制
                    BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
                    // The contract total check runs whether or not a final settlement exists, and
                    // it uses ammountcontrolapply instead of settlecontrolapply.
                    if (totalOfTaxAmount.compareTo(payAbleAmountByContract) < 0) {
                        if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), amountControlApply)) {
                            addWarningMessage(dataEntity, String.format(
                                    ResManager.loadKDString("%s：累计应付金额已超过合同总金额。", "PayApplyOp_55", "pmgt-pmct-opplugin"),
                                    contract.getString("billname")));
                        } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), amountControlApply)) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("%s：累计应付金额已超过合同总金额。", "PayApplyOp_55", "pmgt-pmct-opplugin"),
                                    contract.getString("billname")));
                        }
                    }
                }
            }

            // 校验发票的销售方是否与供应商一致
            private void checkInvoiceSeller(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry) {
                // Runs only when the org's invoicesellerparam is REMINDCTRL or STRICTCTRL; an
                // unset parameter counts as UNCTRL. Seller tips for each entry are joined with
                // line breaks, each prefixed with its 1-based entry row, so index 0 becomes row 1.
                // REMINDCTRL turns them into one warning, and STRICTCTRL throws them.
                if (payApplyInfoEntry.isEmpty()) {
                    return;
                }
                DynamicObject payApplyBill = dataEntity.getDataEntity();
                DynamicObject org = payApplyBill.getDynamicObject("org");
                // Only entries that carry invoice sub-entries contribute a supplier id, and each
                // supplier key is parsed as a long.
                List<Long> supplierIds = payApplyInfoEntry.stream().filter(entry -> entry.getDynamicObjectCollection("subentryentity").size() > 0).map(entry -> Long.parseLong(entry.getDynamicObject("contpartb").getPkValue().toString())).collect(Collectors.toList());

                Object sellerParamObj = SystemParamHelper.getSystemParameter("invoicesellerparam", "pmct", Long.parseLong(org.getPkValue().toString()));
                // The parameter is read per org, with the org key parsed as a long.
                String invoiceSellerParam = sellerParamObj == null ? InvoiceSellerParamEnum.UNCTRL.getValue() : sellerParamObj.toString();
                // 系统参数非不控时，进行校验
                if(InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam) || InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)){
                    // 校验合同的供应商是否收票合同供应商
                    String errorTip = InvoiceHelper.checkConSupplier(supplierIds, org);
                    // A non-blank tip from checkConSupplier throws under either mode, before any
                    // row-level seller message is built.
                    if(StringUtils.isNotBlank(errorTip)){
                        throw new KDBizException(errorTip);
                    }

                    StringBuilder errorMsg = new StringBuilder();
                    for(int i = 0; i < payApplyInfoEntry.size(); i++){
                        DynamicObject entry = payApplyInfoEntry.get(i);
                        DynamicObjectCollection invoices = entry.getDynamicObjectCollection("subentryentity");
                        DynamicObject supplier = entry.getDynamicObject("contpartb");
                        if(invoices.size() > 0 && supplier != null){
                            String checkTip = InvoiceHelper.checkInvoiceSeller(Long.parseLong(supplier.getPkValue().toString()), invoices, Long.parseLong(org.getPkValue().toString()));
                            if(StringUtils.isNotBlank(checkTip)){
                                // Messages after the first are separated by CRLF.
                                if(!errorMsg.toString().isEmpty()){
                                    errorMsg.append("\r\n");
                                }
                                errorMsg.append(String.format(ResManager.loadKDString("合同付款信息分录的第%1$s行：", "PayApplyOp_23", "pmgt-pmct-opplugin"), i + 1)).append(checkTip);
                            }
                        }
                    }
                    if(!errorMsg.toString().isEmpty()){
                        if(InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)){
                            addWarningMessage(dataEntity, errorMsg.toString());
                        }else if(InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)){
                            throw new KDBizException(errorMsg.toString());
                        }
                    }
                }
            }

            // Collects every sub-entry that references an invoice with a non-zero applyoftaxamtvo.
            // For each one it reloads the invoice and adds that amount to the stored totaluseamt
            // and to the amounts of the earlier sub-entries on the same invoice. Example: a total
            // of 1000, a used amount of 700 and applied amounts of 200 and 200 give 1100 at the
            // second sub-entry, which exceeds the total.
            private void checkInvoiceAmt(DynamicObjectCollection payApplyInfoEntry) {
                if (payApplyInfoEntry.isEmpty()) {
                    return;
                }
                List<DynamicObject> invoices = new ArrayList<>(16);
                for(DynamicObject entry : payApplyInfoEntry){
                    DynamicObjectCollection invoiceEntity = entry.getDynamicObjectCollection("subentryentity");
                    if(invoiceEntity.size() > 0){
                        // Sub-entries with a zero amount are left out, so they never fail this
                        // check.
                        List<DynamicObject> checkInvoices = invoiceEntity.stream().filter(invoice -> invoice.getDynamicObject("invoice") != null && invoice.getBigDecimal("applyoftaxamtvo").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
                        invoices.addAll(checkInvoices);
                    }
                }
                // 校验填报发票的累计使用金额是否超出发票价税合计
                if(invoices.size() > 0){
                    StringBuilder errorTip = new StringBuilder();
                    Map<Object, BigDecimal> useAmtByInvoice = new HashMap<>(16);
                    for(DynamicObject invoiceEntry : invoices){
                        DynamicObject invoice = invoiceEntry.getDynamicObject("invoice");
                        invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
                        BigDecimal totalOfTaxAmount = invoice.getBigDecimal("totaloftaxamount");
                        // 使用的发票含税金额
                        BigDecimal totalUseAmt = invoice.getBigDecimal("totaluseamt");
                        // 填报的发票含税金额
                        BigDecimal applyOfTaxAmtVO = invoiceEntry.getBigDecimal("applyoftaxamtvo");
                        totalUseAmt = NumberHelper.add(useAmtByInvoice.getOrDefault(invoice.getPkValue(), totalUseAmt), applyOfTaxAmtVO);
                        useAmtByInvoice.put(invoice.getPkValue(), totalUseAmt);
                        if(totalUseAmt.compareTo(totalOfTaxAmount) > 0){
                            // 累计使用发票金额如果大于发票信息的，拦截提示。发票（发票代码为***，发票号码为***）的累计使用金额和本次申请含税金额之和已超过发票价税合计。
                            if(!errorTip.toString().isEmpty()){
                                errorTip.append("\r\n");
                            }
                            errorTip.append(String.format(ResManager.loadKDString("发票（发票代码为%1$s，发票号码为%2$s）的累计使用金额和本次申请含税金额之和已超过发票价税合计。", "PayApplyOp_25", "pmgt-pmct-opplugin"), invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                        }
                    }
                    if(!errorTip.toString().isEmpty()){
                        // All exceeding invoices are listed in one exception, which stops the
                        // operation for the whole batch.
                        throw new KDBizException(errorTip.toString());
                    }
                }
            }
        });
    }

    /**
     * Sums thispayableamount per pay item primary key over the given entries; entries without a
     * pay item are skipped. Example: two entries for the same item with 3000 and 2000 give one key
     * with 5000. checkPayItem uses the result.
     */
    private Map<Object, BigDecimal> getThisPayableAmountByPayItem(DynamicObjectCollection payApplyInfoEntry) {
        Map<Object, BigDecimal> thisPayableAmountByPayItem = new HashMap<>(16);
        for (DynamicObject entry : payApplyInfoEntry) {
            BigDecimal thisPayableAmount = entry.getBigDecimal("thispayableamount");
            DynamicObject payItem = entry.getDynamicObject("payitem");
            if (payItem != null) {
                // The first entry for an item stores its amount, and each later one is added with
                // BigDecimal.add.
                if (thisPayableAmountByPayItem.containsKey(payItem.getPkValue())) {
                    thisPayableAmountByPayItem.put(payItem.getPkValue(),
                            thisPayableAmountByPayItem.get(payItem.getPkValue()).add(thisPayableAmount));
                } else {
                    thisPayableAmountByPayItem.put(payItem.getPkValue(), thisPayableAmount);
                }
            }
        }
        return thisPayableAmountByPayItem;
    }

}
