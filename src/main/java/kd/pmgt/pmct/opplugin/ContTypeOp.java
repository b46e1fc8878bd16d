/*
 * Blocks deletion of pmct_conttype records that an incoming or outgoing contract still references.
 * On delete, the validator lists all references to each record. For each reference whose entity
 * key is pmct_incontract or pmct_outcontract, compared ignoring case, it adds an error naming that
 * entity. References from other forms do not block deletion.
 */
package kd.pmgt.pmct.opplugin;

import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 合同类型
 */
public class ContTypeOp extends AbstractOperationServicePlugIn
{
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate()
            {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String operationKey = this.getOperateKey();
                if ("delete".equals(operationKey))
                {
                    for (ExtendedDataEntity dataEntry : dataEntities)
                    {
                        DynamicObject dataEntity = dataEntry.getDataEntity();
                        List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs("pmct_conttype",dataEntity.getPkValue());
                        // Each matching reference in the list adds its own message, so a record
                        // used by both contract forms gets two errors.
                        for(BaseDataRefenceKey baseDataRefenceKey : refList){
                            String refFormId = baseDataRefenceKey.getRefEntityKey();
                            if(refFormId.equalsIgnoreCase("pmct_incontract")||refFormId.equalsIgnoreCase("pmct_outcontract")){
                            	// The display name comes from cached entity metadata, so the
                            	// message shows the form's readable name instead of its key.
                            	MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                                String billName = refMainType.getDisplayName().toString();
                                this.addErrorMessage(dataEntry, String.format(ResManager.loadKDString("当前合同类型已被单据“%s”引用，不能执行删除操作。", "ContTypeOp_1", "pmgt-pmct-opplugin"), billName));
                            }
                        }
                    }
                }
            }
        });
    }
}
