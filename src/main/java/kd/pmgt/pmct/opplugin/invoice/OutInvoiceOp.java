/*
 * Handles operations on outgoing invoices. On audit, each invoice with a negative total is treated
 * as a red invoice. For every blue invoice listed in its reverseinvoice entries, the code adds up
 * the red totals already recorded, marks the blue invoice red-punched when they exactly offset it,
 * appends the current invoice and saves the blue invoice, all before the parent's transaction
 * handling runs. reverseWritingToContract then updates contract invoice amounts on audit and
 * unaudit. For claim and unclaim, it links or unlinks a pmct_incontract contract and its project,
 * saves the invoice and updates that contract's totals.
 */
package kd.pmgt.pmct.opplugin.invoice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Description 销项票反写操作插件
 */

public class OutInvoiceOp  extends AbstractReverseWritingPmctContractOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields used by the contract write-back; reverseinvoice is not among them, so
        // the audit step reloads each invoice before reading it.
        List<String> fields=e.getFieldKeys();
        fields.add("totalamount");
        fields.add("totaltax");
        fields.add("totaloftaxamount");
        fields.add("contract");
        fields.add("billstatus");
        fields.add("project");
        fields.add("isclaimed");
        fields.add("connecttype");
        fields.add("contract.contstatus");
        fields.add("invoicestatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();
        if (operationKey.equals("audit")) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // Reloads from pmct_outinvoice to get the complete invoice, including its
                // reverseinvoice entries.
                DynamicObject outInvoice = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"pmct_outinvoice");
                BigDecimal totalOfTaxAmount = outInvoice.getBigDecimal("totaloftaxamount");
                // Only a negative total marks a red invoice here; each reverseinvoice row refers
                // by id to a blue invoice that this red invoice offsets.
                if(totalOfTaxAmount.compareTo(BigDecimal.ZERO) < 0){
                    DynamicObjectCollection reverseInvoices = outInvoice.getDynamicObjectCollection("reverseinvoice");
                    if(reverseInvoices != null && reverseInvoices.size()>0){
                        reverseInvoices.stream().forEach(reverseIVo -> {
                            Long blueInvoicesId = Long.parseLong(reverseIVo.getDynamicObject("fbasedataid").get("id").toString());
                            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(blueInvoicesId,"pmct_outinvoice");
                            DynamicObjectCollection blueReverses = blueInvoice.getDynamicObjectCollection("reverseinvoice");
                            Set<Long> redInvoicesIds = new HashSet<>();
                            if(blueReverses != null && blueReverses.size()>0){
                               // Collects the red invoices already recorded on the blue invoice;
                               // the current red invoice is only appended further down.
                               redInvoicesIds = blueReverses.stream().map(item -> Long.parseLong(item.getDynamicObject("fbasedataid").get("id").toString()))
                                        .collect(Collectors.toSet());
                            }
                            // A red invoice audited again is already recorded; its amount is
                            // counted once, as the current invoice.
                            boolean recorded = redInvoicesIds.remove(outInvoice.getLong("id"));
                            BigDecimal totalOfTaxAmt = totalOfTaxAmount;
                            if(redInvoicesIds.size()>0){
                                DynamicObject[] redInvoices = BusinessDataServiceHelper.load("pmct_outinvoice",
                                        "totaloftaxamount", new QFilter[]{new QFilter("id","in",redInvoicesIds.toArray())});
                                for(DynamicObject redInvoice : redInvoices){
                                    totalOfTaxAmt = totalOfTaxAmt.add(redInvoice.getBigDecimal("totaloftaxamount"));
                                }
                            }
                            // The blue invoice is marked red-punched only when the red totals
                            // cancel it exactly. With blue 100, current red -30 and recorded reds
                            // summing to -70, the total is -100, and 100 equals 0 minus -100. A
                            // partial sum such as -60 leaves the status unchanged.
                            if(blueInvoice.getBigDecimal("totaloftaxamount").compareTo(BigDecimal.ZERO.subtract(totalOfTaxAmt)) == 0){
                                blueInvoice.set("invoicestatus", InvoiceStatusEnum.REDPUNCHING_3.getValue());
                            }
                            // Links the current red invoice on the blue invoice unless it is
                            // recorded already, then saves the blue invoice whether or not its
                            // status changed.
                            if (!recorded) {
                                DynamicObject redVo = blueReverses.addNew();
                                redVo.set("fbasedataid",outInvoice);
                            }
                            SaveServiceHelper.save(new DynamicObject[]{blueInvoice});
                        });
                    }
                }
            }
        }
        // The parent's transaction handling runs only after the red-invoice updates.
        super.beginOperationTransaction(e);
    }

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        if (operationKey.equals("audit") || operationKey.equals("unaudit")){
            DynamicObject contract = source.getDynamicObject("contract");
            if (contract!=null) {
                ContractHelper.updateContractInvoiceAmount(contract,source, operationKey);
            }
        }else if(operationKey.equals("claim")){
            // The claim target comes from the contract_id option variable and is loaded from
            // pmct_incontract. The invoice takes that contract's project, is saved, and the
            // contract totals are then updated.
            String contractId = operateOption.getVariableValue("contract_id");
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_incontract");
            source.set("contract",contract);
            source.set("project",contract.getDynamicObject("project"));
            source.set("isclaimed",true);
            SaveServiceHelper.save(new DynamicObject[]{source});
            ContractHelper.updateContractInvoiceAmount(contract,source, operationKey);
        }else if (operationKey.equals("unclaim")){
            // Read before the fields are cleared, so the contract totals can still be updated for
            // the contract being unlinked.
            DynamicObject contract = source.getDynamicObject("contract");
            source.set("contract",null);
            source.set("project",null);
            source.set("isclaimed",false);
            SaveServiceHelper.save(new DynamicObject[]{source});
            ContractHelper.updateContractInvoiceAmount(contract,source, operationKey);
        }
    }
}
