/*
 * Holds the posting details of one business bill for the contract budget: source form, bill
 * number, creator and auditor with their dates, id, contract and amount type. The fields are
 * package-private, so the builder in this package fills them directly, and the getters only read
 * them back.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 过账到合同预算的业务单据信息，由 PerformBillInfoBuilder 生成
 */
public class PerformBillInfo {
    String formBillId;
    String billNo;
    DynamicObject creator;
    Date createDate;
    DynamicObject auditor;
    Date auditDate;
    /**
     * Boxed, so it stays null until the builder's id(long) sets it.
     */
    Long id;
    String contractId;
    PerformAmountTypeEnum amountType;

    public String getFormBillId() {
        return formBillId;
    }

    public String getBillNo() {
        return billNo;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public DynamicObject getAuditor() {
        return auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public Long getId() {
        return id;
    }

    public String getContractId() {
        return contractId;
    }

    public PerformAmountTypeEnum getAmountType() {
        return amountType;
    }
}
