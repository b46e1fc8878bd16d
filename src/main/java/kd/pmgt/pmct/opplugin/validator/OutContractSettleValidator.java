/*
 * Guards the submit, audit and unaudit operations of an outsourcing contract settlement. The
 * contract type's settlement control mode decides how a cumulative settlement above the contract
 * total is handled: a warning in remind mode, or an exception that aborts the operation in strict
 * mode. On unaudit it also adds a fatal error when any contract cost allocation row refers to the
 * settlement. Audit of a bill that is not submitted checks that bill no further.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class OutContractSettleValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 获取单据
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operateKey = this.getOperateKey();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			if(operateKey.equals("submit")||operateKey.equals("audit")||operateKey.equals("unaudit")){
				DynamicObject settleBill = dataEntity.getDataEntity();

				// 按合同类型的结算金额控制方式，判断累计结算金额是否超出合同总金额
				DynamicObject contract = settleBill.getDynamicObject("contract");
				DynamicObject contractType = contract.getDynamicObject("contracttype");
				// The contract type is reloaded as pmct_conttype so that its settlement control
				// setting can be read.
				contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
				String amountControlSettleParam = contractType.getString("ammountcontrolsettle");
				if(ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlSettleParam)) {
					//提醒控制
					int compare = amountCompare(settleBill);
					// A negative comparison means the settlement total is larger than the contract
					// total. An equal total is allowed.
					if (compare < 0) {
						addWarningMessage(dataEntity, ResManager.loadKDString("累计结算金额已超过合同总金额。",
								"OutContractSettleValidator_1", "pmgt-pmct-opplugin", new Object[0]));
					}
				}else if(ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlSettleParam)){
					//严格控制
					int compare = amountCompare(settleBill);
					// Throwing, rather than adding a message, stops the whole operation for every
					// bill in the batch.
					if ( compare < 0){
						throw new KDBizException(ResManager.loadKDString("累计结算金额已超出合同总金额。","OutContractSettleValidator_2", "pmgt-pmct-opplugin", new Object[0]));
					}
				}

				if(StringUtils.equals("audit",operateKey)){
					String billStatus = settleBill.getString("billstatus");
					// For any status other than submitted, this bill is not checked further; later
					// bills in the batch still are.
					if(!StringUtils.equals(StatusEnum.UNCHECKED.getValue(),billStatus)){
						continue ;
					}
				}

				if(operateKey.equals("unaudit")){

					//反审核的时候，对单据进行校验
					contractCostLimit(new ExtendedDataEntity[] {dataEntity});
				}
			}
		}
	}
	/**
	 * Compares the two tax-inclusive totals already held on the settlement bill. For example, a
	 * contract of 1000 with 1200 settled gives -1.
	 */
	protected int amountCompare(DynamicObject settleBill){
		// 合同总金额（含税）
		BigDecimal contractAmount = settleBill.getBigDecimal( "conttotaloftaxamount");
		// 累计结算金额（含税）
		BigDecimal totalSettleAmount = settleBill.getBigDecimal( "totalsettleoftaxamount");
		return contractAmount.compareTo(totalSettleAmount);
	}

	/**
	 * 在合同成本分摊单中关联之后，则该合同结算单不能反审核
	 */
	private void contractCostLimit(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject dataEntity = entity.getDataEntity();
			Long pkValue = (Long) dataEntity.getPkValue();
			// Loads every contract cost allocation bill with no filter and matches rows on
			// settleid in memory.
			DynamicObject[] contractCosts = BusinessDataServiceHelper.load("pmco_contractcost","billno,billname,entryentity.settleid", null);
			if(contractCosts.length > 0){
				for (DynamicObject bill : contractCosts) {
					DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
					for (DynamicObject row : entryEntity) {
						Long settleId = row.getLong("settleid");
						// Each matching row adds its own fatal error, naming this settlement and
						// the allocation bill that refers to it.
						if(settleId.equals(pkValue)){
							String formatText = String.format(
									 ResManager.loadKDString(
											"%1$s：当前单据已被合同成本分摊【%2$s】引用，不能反审核。",
											"OutContractSettleValidator_3",
											"pmgt-pmct-opplugin",
											new Object[0]),
									dataEntity.getString("billno") ,bill.getString("billno"));
							addFatalErrorMessage(entity, formatText);
						}
					}
				}
			}

		}
	}

}
