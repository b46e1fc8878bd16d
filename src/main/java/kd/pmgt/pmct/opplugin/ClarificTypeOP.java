/*
 * Blocks deletion of pmct_clarifictype records that anything still references: on delete, the
 * validator asks the base-data reference service for all references to each record and adds an
 * error to that record when at least one exists.
 */
package kd.pmgt.pmct.opplugin;

import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 交底类型
 */
public class ClarificTypeOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String operationKey = this.getOperateKey();
                // The validator is attached to every operation of this form but only acts on the
                // delete key, so other operations pass unchecked.
                if ("delete".equals(operationKey)) {
                    for (ExtendedDataEntity dataEntry : dataEntities) {
                        DynamicObject dataEntity = dataEntry.getDataEntity();
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs("pmct_clarifictype", dataEntity.getPkValue());
                        // A single reference of any kind is enough; unlike the contract-type
                        // check, the message does not name the referring form.
                        if(refList.size() > 0){//存在引用
                            this.addErrorMessage(dataEntry, String.format(ResManager.loadKDString("当前交底类型已被其他单据引用，不能执行删除操作。", "ClarificTypeOP_0", "pmgt-pmct-opplugin")));
                        }
                    }
                }
            }
        });
    }
}
