/*
 * Checks strategic agreement records before they are saved, submitted or un-audited, choosing the
 * checks by the operation key. For save and submit, validate reads each flag on the record and
 * passes it, with the related field values, to dynamicValidator, which throws a KDBizException
 * when the flag is set and a value counts as empty. Entry-level rules reuse the same helper by
 * passing an anyMatch result as the flag and BigDecimal.ZERO as the value. For unaudit, each
 * record is checked for references from other bills, and an error message naming the referencing
 * bill is attached instead of throwing. Any other operation key passes without checks.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 战略协议保存,提交,反审核操作校验器
 */
public class StrategicAgreementValidator extends AbstractValidator {

    /**
     * Applies the "field must not be empty" rule to every value, but only when required is true;
     * valueAlias is the label placed into the message. A value counts as empty when it is a zero
     * BigDecimal, an empty String or null. A null of any declared type fails every instanceof test
     * and reaches the final else, so it is rejected there. The first empty value throws, so the
     * values after it in the array are not examined.
     */
    protected void dynamicValidator(ExtendedDataEntity dataEntity, Boolean required, String valueAlias, Object... value) throws KDBizException {
        if(required) {
            for(int i = 0; i < value.length; i++) {
                if(value[i] instanceof BigDecimal) {
                    // compareTo is used rather than equals, so 0, 0.00 and 0E+2 all count as zero
                    // and fail.
                    if(BigDecimal.ZERO.compareTo((BigDecimal)value[i])==0) {
                        // Only the BigDecimal case records a fatal error on the entity before
                        // throwing; the other cases only throw.
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s字段不能为空。", "StrategicAgreementValidator_17", "pmgt-pmct-opplugin", new Object[0]),valueAlias));
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段不能为空。", "StrategicAgreementValidator_17", "pmgt-pmct-opplugin", new Object[0]),valueAlias));
                    }

                }else if(value[i] instanceof Date) {
                    if(value[i] == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段不能为空。", "StrategicAgreementValidator_17", "pmgt-pmct-opplugin", new Object[0]),valueAlias));
                    }
                }else if(value[i] instanceof String) {
                    // Only the exact empty string is rejected; a string made of spaces passes.
                    if(value[i].equals("")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段不能为空。", "StrategicAgreementValidator_17", "pmgt-pmct-opplugin", new Object[0]),valueAlias));
                    }
                }else {
                    //判断参数为null
                    if(value[i] == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段不能为空。", "StrategicAgreementValidator_17", "pmgt-pmct-opplugin", new Object[0]),valueAlias));
                    }
                }
            }

            }
        }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The operation key selects the branch: save and submit share the field checks, and
        // unaudit runs the reference check.
        String operationKey = this.getOperateKey();
        //是否启用协议总价
        if ("submit".equals(operationKey) || "save".equals(operationKey)) {
            // Entities are checked in order. Because dynamicValidator throws, the first failing
            // record ends validate, and the records after it in the batch are not checked.
            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntry = dataEntities[i];

                Boolean isAgreementAmount = dataEntry.getDataEntity().getBoolean("isagreementamount");
                BigDecimal agreementAmount = dataEntry.getDataEntity().getBigDecimal("agreementamount");
                // When isagreementamount is set, a zero or null agreement amount fails with the
                // total price label.
                this.dynamicValidator(dataEntry,isAgreementAmount,ResManager.loadKDString("协议总价", "StrategicAgreementValidator_1", "pmgt-pmct-opplugin", new Object[0]),agreementAmount);
                //是否有效协议
                Boolean verifyValid = dataEntry.getDataEntity().getBoolean("verifyvalid");
                Date contractDate = dataEntry.getDataEntity().getDate("contractdate");
                Date agreementValidDate = dataEntry.getDataEntity().getDate("agreementvaliddate");
                Date agreementExpireDate = dataEntry.getDataEntity().getDate("agreementexpiredate");
                // Each of the three dates is checked in its own call, so the message names the
                // specific date that is missing.
                this.dynamicValidator(dataEntry,verifyValid,ResManager.loadKDString("签约日期", "StrategicAgreementValidator_2", "pmgt-pmct-opplugin", new Object[0]),contractDate);
                this.dynamicValidator(dataEntry,verifyValid,ResManager.loadKDString("协议有效开始日期", "StrategicAgreementValidator_15", "pmgt-pmct-opplugin", new Object[0]),agreementValidDate);
                this.dynamicValidator(dataEntry,verifyValid,ResManager.loadKDString("协议有效结束日期", "StrategicAgreementValidator_16", "pmgt-pmct-opplugin", new Object[0]),agreementExpireDate);
                //是否续约
                Boolean reNew = dataEntry.getDataEntity().getBoolean("renew");
                Date agreementDelayDate = dataEntry.getDataEntity().getDate("agreementdelaydate");
                String reNewStatement = dataEntry.getDataEntity().getString("renewstatement");
                // The delay date and the renewal statement go into one call, so either one being
                // empty fails with the single shared renewal label.
                this.dynamicValidator(dataEntry,reNew,ResManager.loadKDString("续约相关", "StrategicAgreementValidator_3", "pmgt-pmct-opplugin", new Object[0]),agreementDelayDate,reNewStatement);
                Date agreementOriDate = dataEntry.getDataEntity().getDate("agreementoridate");
                // The original end date must be strictly earlier than the delay date. Equal dates
                // also throw, because compareTo returns 0 and the test is >= 0. This check runs
                // whatever the renew flag is, and it is skipped when either date is null.
                if(null != agreementOriDate && null != agreementDelayDate && agreementOriDate.compareTo(agreementDelayDate) >=0){
                    throw new KDBizException(ResManager.loadKDString("协议延迟日期不得早于原协议结束日期。", "StrategicAgreementValidator_18", "pmgt-pmct-opplugin", new Object[0]));
                }
                //是否变更适用组织范围
                Boolean reNewOrgScope = dataEntry.getDataEntity().getBoolean("reneworgscope");
                String reSetAdaptScope = dataEntry.getDataEntity().getString("resetadaptescope");
                String orgChangedStatement = dataEntry.getDataEntity().getString("orgchangedstatement");
                // When reneworgscope is set, both the reset scope code and the organisation change
                // statement must be filled.
                this.dynamicValidator(dataEntry,reNewOrgScope,
                        ResManager.loadKDString("变更适用组织相关", "StrategicAgreementValidator_5", "pmgt-pmct-opplugin", new Object[0]),
                        reSetAdaptScope,orgChangedStatement);
                //是否变更乙方范围
                Boolean reNewPartBScope = dataEntry.getDataEntity().getBoolean("renewpartbscope");
                String reSetPartBScope = dataEntry.getDataEntity().getString("resetpartbscope");
                // When renewpartbscope is set, the reset party-B scope must not be empty.
                this.dynamicValidator(dataEntry,reNewPartBScope,
                        ResManager.loadKDString("变更乙方范围相关", "StrategicAgreementValidator_6", "pmgt-pmct-opplugin", new Object[0]),
                        reSetPartBScope);
                //是否变更价格
                Boolean reNewPriceScope = dataEntry.getDataEntity().getBoolean("renewpricescope");
                String detailPriceStatement = dataEntry.getDataEntity().getString("detailpricestatement");
                // When renewpricescope is set, the detailed price statement must not be empty.
                this.dynamicValidator(dataEntry,reNewPriceScope,
                        ResManager.loadKDString("变更价格相关", "StrategicAgreementValidator_7", "pmgt-pmct-opplugin", new Object[0]),
                        detailPriceStatement);
                //适用组织范围,变更后适用组织
                String adaptScope = dataEntry.getDataEntity().getString("adaptescope");
                // "B" in either the original or the changed scope means a specific range, so the
                // entry rows must then name their organisations.
                String resetAdapteScope  = dataEntry.getDataEntity().getString("resetadaptescope");
                //获取单据中分录
                DynamicObjectCollection orgScopeEntry = dataEntry.getDataEntity().getDynamicObjectCollection("orgscopeentry");
                //'B'--适用至特定范围；
                if("B".equals(adaptScope)||"B".equals(resetAdapteScope)) {
                    // anyMatch is true when at least one org-scope row has no scopeorg. An empty
                    // entry gives false, so an entry with no rows passes this check.
                    boolean anyMatch = orgScopeEntry.stream()
                            .limit(orgScopeEntry.size())
                            .anyMatch(org -> {
                                DynamicObject orgDynamicObject = org.getDynamicObject("scopeorg");
                                //判断分录中的组织是否为空
                                return orgDynamicObject == null;
                            });
                    // Passing anyMatch as the flag and BigDecimal.ZERO as the value makes
                    // dynamicValidator throw whenever the flag is true, reusing its message and
                    // throw with the given text as the label.
                    this.dynamicValidator(dataEntry,anyMatch,
                            ResManager.loadKDString("已勾选特定范围设置，适用组织范围不能为空。", "StrategicAgreementValidator_8", "pmgt-pmct-opplugin", new Object[0]),
                            BigDecimal.ZERO);
                }
                //乙方适用范围，变更后乙方适用范围
                String partBScope = dataEntry.getDataEntity().getString("partbscope");
                String resetPartBScope  = dataEntry.getDataEntity().getString("resetpartbscope");
                //获取单据中分录
                DynamicObjectCollection partBScopeEntry = dataEntry.getDataEntity().getDynamicObjectCollection("partbscopeentry");
                //'B'--适用至特定范围；
                if("B".equals(partBScope)||"B".equals(resetPartBScope)) {
                    // Applies the same rule to the party-B scope entry: any row without a supplier
                    // makes anyMatch true.
                    boolean anyMatch = partBScopeEntry.stream()
                            .limit(partBScopeEntry.size())
                            .anyMatch(supplier -> {
                                DynamicObject supplierDynamicObject = supplier.getDynamicObject("supplier");
                                //判断分录中的供应商是否为空
                                return supplierDynamicObject == null;
                            });
                    this.dynamicValidator(dataEntry,anyMatch,
                            ResManager.loadKDString("已勾选特定范围设置，乙方适用范围不能为空。", "StrategicAgreementValidator_9", "pmgt-pmct-opplugin", new Object[0]),
                            BigDecimal.ZERO);
                }
                //明细价格分录
                DynamicObjectCollection priceDetailEntry = dataEntry.getDataEntity().getDynamicObjectCollection("pricedetailentry");
                // Looks for a leaf row that has a non-empty list number and a tax-inclusive unit
                // price equal to zero. Non-leaf rows and rows with an empty list number are never
                // price-checked.
                boolean anyMatch = priceDetailEntry.stream()
                        .limit(priceDetailEntry.size())
                        .anyMatch(dynamicObject -> {
                            String listNumber = dynamicObject.getString("listnumber");
                            boolean isLeaf =  dynamicObject.getBoolean("isleaf");
                            //叶子节点且清单编码不为空
                            if(isLeaf&&!listNumber.equals("")) {
                                //含税单价为0
                                if((dynamicObject.getBigDecimal("pricewithtax")).compareTo(BigDecimal.ZERO)==0) {
                                    return true;
                                }
                            }
                            return false;
                        });
                // The same flag-and-zero pattern turns a matching row into a thrown error, using
                // the price detail label.
                this.dynamicValidator(dataEntry,anyMatch, ResManager.loadKDString("已填写清单明细，其”含税单价“", "StrategicAgreementValidator_20", "pmgt-pmct-opplugin", new Object[0]),BigDecimal.ZERO);
            }
        } else if ("unaudit".equals(operationKey)) {
            // For unaudit, each record is checked on its own. Errors are added with
            // addErrorMessage rather than thrown, so every record in the batch gets its own
            // result.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject strategicAgreement = dataEntity.getDataEntity();
                List<String> ignoreEntityIds = new ArrayList<>(1);
                // References from pmct_contdocbill are left out of the check, so only references
                // from other entities block the unaudit.
                ignoreEntityIds.add("pmct_contdocbill");
                // 调用平台提供的反审核引用检查工具类接口
                Map<Object, BaseDataCheckRefrenceResult> map = BaseDataRefrenceHelper.checkRefrenced("pmct_strategicagreementf7",
                        new Object[] { strategicAgreement.getPkValue() }, ignoreEntityIds, null, null);
                // An empty map means no blocking reference was found, and the record passes.
                if (!map.isEmpty()) {
                    // The result is looked up by this record's primary key, the same key passed in
                    // the request array.
                    BaseDataCheckRefrenceResult referResult = map.get(strategicAgreement.getPkValue());
                    // The referencing entity key is resolved through the metadata cache to its
                    // display name, so the message shows a readable bill name rather than a form
                    // id.
                    String refFormId = referResult.getRefenceKey().getRefEntityKey();
                    MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                    String billName = refMainType.getDisplayName().toString();
                    // The localized "template" word is removed from the display name before the
                    // name is placed into the message.
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("当前战略协议已被单据“%s”引用，不能执行此操作。",
                                    "StrategicAgreementValidator_12", "pmgt-pmct-opplugin", new Object[0]), billName.replace(ResManager.loadKDString("模板","StrategicAgreementValidator_13","pmgt-pmct-opplugin", new Object[0]),"")));
                }
            }
        }
    }
}
