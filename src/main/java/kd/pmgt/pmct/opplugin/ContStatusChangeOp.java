/*
 * Operation plugin for the contract status change bill: on audit and unaudit it writes the status,
 * and for a closing change the settled amounts, back onto the referenced contract, and on submit,
 * unsubmit, audit and unaudit it posts the bill's budget-item amounts to the budget.
 * beginOperationTransaction saves the contracts first and then calls updateBudgetData.
 * updateBudgetData picks the in or out contract form by pay direction and gathers projects through
 * getProIdSet. It then builds two per-budget-item maps through the two buildBudgetAmountMap
 * overloads and calls the matching BudgetValidateAndUpdateHelper method. Validation is delegated
 * to ContStatusChangeValidator.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.validator.ContStatusChangeValidator;

/**
 * 合同状态变更单
 *
 */
public class ContStatusChangeOp extends AbstractOperationServicePlugIn {
    /**
     * Lists the fields the operation loads on each bill, covering every field read later:
     * contract, old and new status, amounts, entry budget items, and the creator and audit data
     * passed to the budget builder.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("newstatus");
        e.getFieldKeys().add("oldstatus");
        e.getFieldKeys().add("pmct_statuschange");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("apptaxamount");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("itemsubamount");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("itemappamount");
        e.getFieldKeys().add("appamount");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The work below runs within the operation's transaction, so contract saves and budget
        // updates go together with the bill's own operation.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                for (DynamicObject data : dataEntities) {
                    DynamicObject object = (DynamicObject) data.get("contract");
                    // The bill holds only a reference, so the contract is loaded by its key as
                    // pmct_contracttpl before its status is overwritten and saved.
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "pmct_contracttpl");
                    DynamicObject newStatus = (DynamicObject) data.get("newstatus");
                    // 回写合同的状态
                    contract.set("contractstatus", newStatus);
                    // Only a change to the closed status copies the bill's appamount and
                    // apptaxamount onto the contract; other target statuses leave the contract
                    // amounts as they are.
                    if (ContractStatusEnum.CLOSED.getValue().equals(newStatus.getString("number"))) {
                        contract.set("appamount", data.getBigDecimal("appamount"));
                        contract.set("apptaxamount", data.getBigDecimal("apptaxamount"));
                    }
                    // 更新合同状态
                    SaveServiceHelper.save(new DynamicObject[]{contract});
                }

                // 审核，更新预算
                updateBudgetData(dataEntities, operationKey);
                break;
            case "unaudit":
                for (DynamicObject data : dataEntities) {
                    DynamicObject object = (DynamicObject) data.get("contract");
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "pmct_contracttpl");
                    // 合同状态回退到变更前
                    contract.set("contractstatus", data.get("oldstatus"));
                    DynamicObject newStatus = (DynamicObject) data.get("newstatus");
                    // The check uses newstatus, not the restored status: undoing a closing change
                    // sets the contract's appamount and apptaxamount to zero rather than to any
                    // earlier value.
                    if (ContractStatusEnum.CLOSED.getValue().equals(newStatus.getString("number"))) {
                        contract.set("appamount", BigDecimal.ZERO);
                        contract.set("apptaxamount", BigDecimal.ZERO);
                    }
                    // 更新合同状态
                    SaveServiceHelper.save(new DynamicObject[]{contract});
                }

                // 反审核，更新预算
                updateBudgetData(dataEntities, operationKey);
                break;
            // Submit and unsubmit leave the contract itself unchanged and only pass the bills on
            // to updateBudgetData.
            case "submit":
            case "unsubmit":
                // 提交、撤销提交更新预算
                updateBudgetData(dataEntities, operationKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ContStatusChangeValidator());
    }

    /**
     * For each bill, this chooses the contract form and status-change form id, builds the
     * project-currency and contract-currency amount maps, and calls the helper method that matches
     * operationKey. Keys other than submit, unsubmit, audit and unaudit build the maps but post
     * nothing.
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            // 合同
            DynamicObject contract = (DynamicObject) bill.get("contract");
            String statusChangeName = "";
            // An OUT pay direction reloads the contract as pmct_outcontract with form id
            // pmct_statuschange; any other value, including null, uses pmct_incontract and
            // pmct_instatuschange.
            if (PayDirectionEnum.OUT.getValue().equals(contract.getString("paydirection"))) {
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                statusChangeName = "pmct_statuschange";
            } else {
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                statusChangeName = "pmct_instatuschange";
            }

            Set<Object> proIdSet = getProIdSet(bill);
            if (proIdSet.isEmpty()) {
                continue;
            }

            // 按预算项汇总分录金额，并按项目汇率折算
            Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, proIdSet);

            // A bill with no non-zero itemappamount on an entry whose budget item belongs to one
            // of the collected projects gets no budget call at all.
            if (projectAmountMap.isEmpty()) {
                continue;
            }

            // The second map uses rate 1 and the negated itemsubamount, giving contract-currency
            // amounts; for example, entries with itemsubamount 30 and 20 on budget item B give B =
            // -50.
            Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);

            // Submit passes creator and creation data. Audit adds the auditor and audit date.
            // Unsubmit needs only the bill id, contract id and amount type, and unaudit passes
            // these directly without a builder.
            if (StringUtils.equals(operationKey, "submit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 单据标识
                        .formBillId(statusChangeName)
                        // 单据编号
                        .billNo(bill.getString("billno"))
                        // 制单人
                        .creator((DynamicObject) bill.get("creator"))
                        // 创建时间
                        .createDate(bill.getDate("createtime"))
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();

                // 提交，更新预算
                BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 合同状态变更单
                        .formBillId(statusChangeName)
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();

                // 撤销提交，更新预算
                BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "audit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 单据标识
                        .formBillId(statusChangeName)
                        // 单据编号
                        .billNo(bill.getString("billno"))
                        // 制单人
                        .creator((DynamicObject) bill.get("creator"))
                        // 创建时间
                        .createDate(bill.getDate("createtime"))
                        // 审核人
                        .auditor((DynamicObject) bill.get("auditor"))
                        // 审核时间
                        .auditDate(bill.getDate("auditdate"))
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();

                // 审核，更新预算
                BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unaudit")) {

                // 反审核，更新预算
                BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, statusChangeName, bill.getLong("id"), contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
            }
        }
    }

    /**
     * 获取当前项目-合同币别的汇率
     */
    protected BigDecimal getExchangeRate(DynamicObject contract, DynamicObject project) {
        // Returns the factor applied to contract-currency amounts for a project. Currencies are
        // compared by primary key, so separately loaded currency objects still match.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");
        // 项目币别等于合同币别时汇率为1，等于本位币时取合同的汇率
        if (proCurrency != null && contractCurrency != null
                && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;

        } else if (proCurrency != null && stdCurrency != null
                && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return contract.getBigDecimal("exchangerate");
        }
        // 否则按项目组织的汇率表和合同创建日期取汇率
        BigDecimal exchangeRate = BigDecimal.ONE;
        // 组织=项目的应用组织
        if (org != null && proCurrency != null && contractCurrency != null) {
            // 当前组织汇率表拿汇率
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            // The fallback rate of 1 is returned when there is no rate table for the organization,
            // or when org or either currency is null. For example, a contract in currency A and a
            // project in currency C with no table leave amounts unchanged.
            if (exRateTable != null) {
                // The rate is looked up from contract currency to project currency as of the
                // contract's createtime, not the bill's dates.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"), contract.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * Sums the negated itemsubamount of each entry per budget item, scaled by exchangeRate.
     * Entries without a budget item or with a zero amount are dropped, so a bill whose entries are
     * all zero yields an empty map.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Keys are the budget item's primary key as a string, the same key form the other
            // overload uses, so both maps line up per budget item.
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
        }
        return budgetAmountMap;
    }

    /**
     * Collects the projects the bill's amounts belong to. For multipart-settlement contracts, each
     * entry needs a budget item that carries a project.
     */
    private Set<Object> getProIdSet(DynamicObject bill) {
        // 项目id列表
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = bill.getDynamicObject("contract");
        // 分段结算取分录预算项的项目，否则取合同的项目
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            proIdSet = new HashSet<>(entryEntity.size());
            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                proIdSet.add(budgetProject.getPkValue());
            }
        } else {
            // Without multipart settlement only the contract's project counts, and a contract with
            // no project gives an empty set.
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                proIdSet.add(contPro.getPkValue());
            }
        }
        return proIdSet;
    }

    /**
     * Builds the project-currency map: each entry's itemappamount is multiplied by the rate of its
     * budget item's project and summed per budget item. Entries with no budget item, a project
     * outside proIdSet, or a zero amount are skipped.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, Set<Object> proIdSet) {

        // 项目-项目应用表
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIdSet)});

        // 合同
        DynamicObject contract = (DynamicObject) bill.get("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // A project with no approval row gets rate 1, so its amounts pass through unconverted.
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemappamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null) {
                continue;
            }
            DynamicObject project = budget.getDynamicObject("project");
            if (!proIdSet.contains(project.getPkValue())) {
                continue;
            }
            if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            // Example: two entries on budget item B whose project has rate 7, with itemappamount
            // 100 and 50, give B = 100×7 + 50×7 = 1050.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
        }
        return budgetAmountMap;
    }

}
