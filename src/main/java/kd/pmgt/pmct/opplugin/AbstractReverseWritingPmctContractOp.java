/*
 * Base for operation plugins that write results back to contracts. When the operation transaction
 * begins, it calls the subclass hook once per data entity, passing the operation key, so the
 * write-back runs inside that transaction.
 */
package kd.pmgt.pmct.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 反写合同的操作插件基类：事务开始时，对本次操作的每张单据按操作编码反写其合同
 */
public abstract class AbstractReverseWritingPmctContractOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject source : e.getDataEntities()) {
            reverseWritingToContract(e.getOperationKey(), source);
        }
    }

    public abstract void reverseWritingToContract(String operationKey, DynamicObject source);
}
