/*
 * Handles operations on incoming invoices in three stages. onPreparePropertys loads the fields
 * needed. A submit validator and beforeExecuteOperationTransaction reject invalid invoices:
 * unreceive needs a received invoice, and audit or unaudit need an open contract, with unaudit
 * also barring externally imported invoices. reverseWritingToContract then applies the operation's
 * effect: audit and unaudit update the linked contract's invoice amounts, while noncontclaim,
 * unclaim, receive and unreceive edit the invoice and save it. Caller input comes from the
 * inherited operateOption variables, and every error is recorded through the inherited
 * operationResult.
 */
package kd.pmgt.pmct.opplugin.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Description 进项票反写操作插件
 */

public class InInvoiceOp  extends AbstractReverseWritingPmctContractOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the validator, the status checks and the write-back read, so they
        // are loaded into the data entities; the dotted keys pull the linked contract's status and
        // party B.
        List<String> fields=e.getFieldKeys();
        fields.add("totalamount");
        fields.add("totaltax");
        fields.add("totaloftaxamount");
        fields.add("contract");
        fields.add("billstatus");
        fields.add("project");
        fields.add("isclaimed");
        fields.add("receiver");
        fields.add("receivedate");
        fields.add("isreceived");
        fields.add("connecttype");
        fields.add("source");
        fields.add("contpartb");
        fields.add("contract.contstatus");
        fields.add("contract.partb");
        fields.add("totaluseamt");
        fields.add("invoicestatus");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the submit operation is checked. An invoice with a positive accumulated used amount
        // must have a contract, so totaluseamt 500 with no contract gives an error, while 0 passes
        // with or without one.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for(ExtendedDataEntity dataEntity : dataEntities){
                    String key = this.getOperateKey();
                    if(StringUtils.equals(key,OperationEnum.SUBMIT.getValue())){
                        DynamicObject invoice = dataEntity.getDataEntity();
                        BigDecimal totalUseAmt = invoice.getBigDecimal("totaluseamt");
                        DynamicObject contract = invoice.getDynamicObject("contract");
                        if(totalUseAmt.compareTo(BigDecimal.ZERO)>0 && contract==null) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("累计使用金额已填写，请关联支出合同。", "InInvoiceOp_5", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        DynamicObject contract = source.getDynamicObject("contract");
        // Audit and unaudit only change the contract totals, and only when a contract is linked;
        // the invoice itself is not saved here.
        if (operationKey.equals("audit") || operationKey.equals("unaudit")){
            if (contract!=null) {
                ContractHelper.updateContractInvoiceAmount(contract,source,operationKey);
            }
        }else if(operationKey.equals("noncontclaim")){//关联项目
            // The project id comes from the operation option variable, so the caller must set
            // project_id; the invoice is then marked claimed and saved.
            String projectId = operateOption.getVariableValue("project_id");
            source.set("project",projectId);
            source.set("isclaimed",true);
            SaveServiceHelper.save(new DynamicObject[]{source});
        }else if(operationKey.equals("unclaim")) {//取消关联合同
            // The contract was read before these fields are cleared, so the helper below still
            // gets the previously linked contract, while the saved invoice has no link and a zero
            // used amount.
            source.set("contract",null);
            source.set("project",null);
            source.set("contpartb",null);
            source.set("isclaimed",false);
            source.set("totaluseamt", BigDecimal.ZERO);
            SaveServiceHelper.save(new DynamicObject[]{source});
            ContractHelper.updateContractInvoiceAmount(contract,source,operationKey);
        }else if(operationKey.equals("receive")){//收票
            // Both option variables must be numeric strings: receiver_id is the receiver's id, and
            // receive_date is milliseconds since the epoch, passed to Date.
            Long receiverId = Long.valueOf(operateOption.getVariableValue("receiver_id"));
            Date receiveDate=new Date(Long.parseLong(operateOption.getVariableValue("receive_date")));
            source.set("receiver",receiverId);
            source.set("receivedate",receiveDate);
            source.set("isreceived",true);
            SaveServiceHelper.save(new DynamicObject[]{source});
        }else if(operationKey.equals("unreceive")){
            // Undoes the receive step by clearing the receiver and date;
            // beforeExecuteOperationTransaction rejects this for invoices that are not yet
            // received.
            source.set("receiver",null);
            source.set("receivedate",null);
            source.set("isreceived",false);
            SaveServiceHelper.save(new DynamicObject[]{source});
        }
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operateKey = e.getOperationKey();
        List<ExtendedDataEntity> invoiceEnts = e.getValidExtDataEntities();
        // Keys other than audit and unaudit skip the contract checks. Of those keys, only
        // unreceive is checked, and each invoice not marked received adds its own error.
        if(!"unaudit".equals(operateKey) && !"audit".equals(operateKey)){
            if("unreceive".equals(operateKey)){
                for(ExtendedDataEntity invoiceEnt : invoiceEnts) {
                    DynamicObject invoice = invoiceEnt.getDataEntity();
                    boolean isReceived = invoice.getBoolean("isreceived");
                    if (!isReceived) {
                        addErrMessage(invoiceEnt, ResManager.loadKDString("未收实票不能取消收票。", "InInvoiceOp_7", "pmgt-pmct-opplugin", new Object[0]));
                        // cancel is set on the shared args, so one failing invoice cancels the
                        // operation for the whole batch, while each failure still gets its own
                        // message.
                        e.cancel = true;
                    }
                }
            }
            return;
        }
        for(ExtendedDataEntity invoiceEnt : invoiceEnts){
            DynamicObject invoice = invoiceEnt.getDataEntity();
            DynamicObject contract = invoice.getDynamicObject("contract");
            /* 校验是否已关闭合同，合同关闭时不允许进行审核（或反审核等操作） */
            if (contract!=null){
                // Reloads the contract from pmct_outcontract to read its current status, not the
                // value loaded with the invoice.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
                String contStatus = contract.getString("contstatus");
                //如果合同状态为“已关闭（04）”，不允许审核、反审核
                if (StringUtils.equals(ContractStatusEnum.CLOSED.getValue(),contStatus)) {
                    addErrMessage(invoiceEnt,ResManager.loadKDString("合同已关闭，不允许进行审核，反审核等操作。","InInvoiceOp_0","pmgt-pmct-opplugin",new Object[0]));
                    e.cancel = true;
                }
            }
            if("unaudit".equals(operateKey)){
                /* 校验：如果单据为外部导入的发票，则不允许进行反审核操作；  */
                String source = invoice.getString("source");
                //InvoiceSourceEnum 发票来源04-外部导入；
                if (InvoiceSourceEnum.SOURCE_04.getValue().equals(source)){
                    addErrMessage(invoiceEnt, String.format(ResManager.loadKDString("%s：外部导入的发票不允许进行反审核操作。","InInvoiceOp_4","pmgt-pmct-opplugin",new Object[0]),invoice.getString("billno")));
                    e.cancel = true;
                }
            }
        }
    }
    /**
     * Records an Error-level ValidationErrorInfo in the inherited operationResult, keyed by the
     * invoice's primary key and data index, with row index 0 and a localized status-check title;
     * it does not cancel the operation by itself.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity ,String errMsg ) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo(
                ""
                , pkId
                , dataIndex
                , rowIndex
                , "BeforeExecuteOperationTransactionSample"
                , ResManager.loadKDString("状态检查","InInvoiceOp_2","pmgt-pmct-opplugin",new Object[0])
                , errMsg
                , errorLevel);
        operationResult.addErrorInfo(errInfo);
    }


}
