/*
 * Fills one PerformBillInfo field by field through chained setters, each writing straight into a
 * single shared instance and returning the builder. build() returns that same instance, so setters
 * called after build() still change the object already handed out, and calling build() twice
 * yields the same object.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 逐项设置单据信息并生成 PerformBillInfo
 */
public class PerformBillInfoBuilder {
    /**
     * Created once per builder and written by every setter, so one builder describes exactly one
     * bill.
     */
    private final PerformBillInfo info = new PerformBillInfo();

    public PerformBillInfoBuilder formBillId(String formBillId) {
        info.formBillId = formBillId;
        return this;
    }

    public PerformBillInfoBuilder billNo(String billNo) {
        info.billNo = billNo;
        return this;
    }

    public PerformBillInfoBuilder creator(DynamicObject creator) {
        info.creator = creator;
        return this;
    }

    public PerformBillInfoBuilder createDate(Date createDate) {
        info.createDate = createDate;
        return this;
    }

    public PerformBillInfoBuilder auditor(DynamicObject auditor) {
        info.auditor = auditor;
        return this;
    }

    public PerformBillInfoBuilder auditDate(Date auditDate) {
        info.auditDate = auditDate;
        return this;
    }

    /**
     * Takes a primitive that autoboxes into the Long field, so null cannot be passed here.
     */
    public PerformBillInfoBuilder id(long id) {
        info.id = id;
        return this;
    }

    public PerformBillInfoBuilder contractId(String contractId) {
        info.contractId = contractId;
        return this;
    }

    public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
        info.amountType = amountType;
        return this;
    }

    public PerformBillInfo build() {
        return info;
    }
}
