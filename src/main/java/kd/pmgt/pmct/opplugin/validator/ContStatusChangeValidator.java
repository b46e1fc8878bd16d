/*
 * Guards the contract status change bill. On submit and audit the contract must still stand in
 * the bill's old status and the new status must differ from it; on unaudit the contract must
 * still stand in the bill's new status, so undoing the change cannot overwrite a later one.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContStatusChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject oldStatus = bill.getDynamicObject("oldstatus");
            DynamicObject newStatus = bill.getDynamicObject("newstatus");
            if (contract == null || newStatus == null) {
                continue;
            }
            // 合同当前状态
            DynamicObject contractStatus = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl")
                    .getDynamicObject("contractstatus");
            Object currentStatusId = contractStatus == null ? null : contractStatus.getPkValue();
            if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                if (oldStatus != null && newStatus.getPkValue().equals(oldStatus.getPkValue())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("变更后状态不能与变更前状态相同。",
                            "ContStatusChangeValidator_0", "pmgt-pmct-opplugin", new Object[0]));
                } else if (oldStatus != null && !oldStatus.getPkValue().equals(currentStatusId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：合同状态已发生变化，与变更前状态不一致。",
                            "ContStatusChangeValidator_1", "pmgt-pmct-opplugin", new Object[0]), bill.getString("billno")));
                }
            } else if ("unaudit".equals(operateKey) && !newStatus.getPkValue().equals(currentStatusId)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：合同状态已被再次变更，不能反审核。",
                        "ContStatusChangeValidator_2", "pmgt-pmct-opplugin", new Object[0]), bill.getString("billno")));
            }
        }
    }
}
