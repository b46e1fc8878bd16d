/*
 * Drives the contract status change operation through submit, audit and unaudit, and checks both
 * the contract written back and the amounts posted to pmbs_contractbudget. Each run builds its
 * input either from START or from Run.records(), the store left by the previous run, so the steps
 * within a test depend on running in order. budget() scans the stored budget rows for contract 10
 * and one item.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ContStatusChangeOpTest {
    /**
     * Gives contract 10 status 1 by rewriting the fixture's paydirection text, and adds one change
     * bill moving it from status 1 to 4, with entries on 土方 (101) and 桩基 (102).
     */
    private static final String START = """
            {%s,
             "pmct_contractstatus": [{"id": 1, "number": "01"}, {"id": 4, "number": "04"}],
             "pmct_statuschange": [{"id": 90, "billno": "SC-1", "contract": {"entity": "pmct_outcontract", "id": 10},
               "oldstatus": {"entity": "pmct_contractstatus", "id": 1}, "newstatus": {"entity": "pmct_contractstatus", "id": 4},
               "appamount": 900, "apptaxamount": 990, "entryentity": [
                 {"budgetitem": %s, "itemappamount": 100, "itemsubamount": 20},
                 {"budgetitem": %s, "itemappamount": 50, "itemsubamount": 10}]}]}"""
            .formatted(BudgetFixture.RECORDS.replace("\"paydirection\": \"out\",",
                    "\"paydirection\": \"out\", \"contractstatus\": {\"entity\": \"pmct_contractstatus\", \"id\": 1},"),
                    item(101), item(102));

    /**
     * Maps the outgoing contract onto pmct_contracttpl, the entity the validator loads the current
     * status from.
     */
    private static Runner.Result run(String records, String key) {
        return Run.run("""
                {"tables": {"pmct_outcontract": "pmct_contracttpl"}, "records": %s,
                 "operation": {"entity": "pmct_statuschange", "key": "%s",
                   "plugin": "kd.pmgt.pmct.opplugin.ContStatusChangeOp", "ids": [90]}}
                """.formatted(records, key));
    }

    /**
     * Returns null when no row matches, so a caller chaining a getter fails with a
     * NullPointerException rather than an assertion.
     */
    private static DynamicObject budget(int item) {
        for (DynamicObject row : BusinessDataServiceHelper.load("pmbs_contractbudget", "", null)) {
            if (row.getLong("contract") == 10 && row.getLong("budgetitem") == item) {
                return row;
            }
        }
        return null;
    }

    @Test
    void statusChangeWritesTheContractAndPostsItsBudgetAmounts() {
        assertTrue(run(START, "submit").done);
        // The submit amount on 土方 equals that entry's itemappamount of 100.
        assertEquals(0, budget(101).getBigDecimal("contractsubmitamt").compareTo(BigDecimal.valueOf(100)));
        // Asserted as -10 on 桩基, the negative of that entry's itemsubamount.
        assertEquals(0, budget(102).getBigDecimal("contractsubmitamtex").compareTo(BigDecimal.valueOf(-10)));

        // A later budget check sees the posted 100 beside the other contract's 300 on 土方.
        Runner.Result check = Run.run("""
                {"records": %s, "operation": {"entity": "pmct_outaddagreement", "key": "submit",
                  "validator": "kd.pmgt.pmct.opplugin.addition.OutContractAdditionValidator", "ids": [50]}}"""
                .formatted(Run.records().replaceFirst("\\{", """
                        {"pmct_outaddagreement": [{"id": 50, "contract": {"entity": "pmct_outcontract", "id": 10},
                          "budgetitem": %s, "addamountoftax": 100}],""".formatted(item(101)))));
        // The 300 audited for contract 20, the 100 submitted here and the agreement's 100 make
        // 500, past 80% of 600 (480) but within 600, so only a warning.
        assertEquals(List.of("bill 50 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"), check.messages);

        // Starts again from START, so the following audit works on the records left by the change
        // bill's submit alone.
        assertTrue(run(START, "submit").done);
        assertTrue(run(Run.records(), "audit").done);
        DynamicObject contract = Run.stored("pmct_outcontract", 10);
        // Audit moves the contract to the bill's new status 4 and carries over apptaxamount 990.
        assertEquals(4, contract.getLong("contractstatus"));
        assertEquals("990", contract.getString("apptaxamount"));
        // Audit moves the 100 out of the submit amount and into the audit amount.
        assertEquals(0, budget(101).getBigDecimal("contractsubmitamt").signum());
        assertEquals("100", budget(101).getString("contractauditamt"));

        // Unaudit passes the validator because the contract now stands in the bill's new status 4.
        assertTrue(run(Run.records(), "unaudit").done);
        contract = Run.stored("pmct_outcontract", 10);
        // Unaudit restores old status 1, clears appamount, removes the audit amount and leaves no
        // posting rows in entryentity.
        assertEquals(1, contract.getLong("contractstatus"));
        assertEquals(0, contract.getBigDecimal("appamount").signum());
        assertEquals(0, budget(101).getBigDecimal("contractauditamt").signum());
        assertTrue(budget(101).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void batchSubmitPostsEachBillAtItsProjectsRates() {
        // Bill 91's contract has no project; bill 90's multipart entries lie on project 1 and on
        // project 2, which has no approval row.
        assertTrue(Run.run("""
                {"tables": {"pmct_outcontract": "pmct_contracttpl"}, "records": {
                  "bd_currency": [{"id": 1, "amtprecision": 2}],
                  "pmas_pro_approval": [{"id": 5, "pro": {"entity": "bd_project", "id": 1}, "currencyfield": {"entity": "bd_currency", "id": 1}}],
                  "pmas_projectbudget": [{"id": 101, "project": {"entity": "bd_project", "id": 1}},
                     {"id": 103, "project": {"entity": "bd_project", "id": 2}}],
                  "pmct_outcontract": [{"id": 10, "paydirection": "out", "multipartsettlement": true,
                     "currency": {"entity": "bd_currency", "id": 1}}, {"id": 12, "paydirection": "out"}],
                  "pmct_statuschange": [
                     {"id": 91, "contract": {"entity": "pmct_outcontract", "id": 12}, "entryentity": [{"budgetitem": %1$s, "itemappamount": 40}]},
                     {"id": 90, "contract": {"entity": "pmct_outcontract", "id": 10}, "entryentity": [
                       {"budgetitem": %1$s, "itemappamount": 100}, {"budgetitem": %2$s, "itemappamount": 50}]}]},
                 "operation": {"entity": "pmct_statuschange", "key": "submit",
                   "plugin": "kd.pmgt.pmct.opplugin.ContStatusChangeOp", "ids": [91, 90]}}
                """.formatted(item(101), item(103))).done);
        // budget() reads only contract 10, so these checks cover bill 90 alone: both entries post
        // their itemappamount, including the one on project 2 despite that project's missing
        // approval row.
        assertEquals("100", budget(101).getString("contractsubmitamt"));
        assertEquals("50", budget(103).getString("contractsubmitamt"));
    }

    @Test
    void validatorRefusesAStaleOrRepeatedChange() {
        // The contract already stands in status 4 while the bill's old status is 1, so audit is
        // refused and the operation does not complete.
        Runner.Result stale = run(START.replace("\"contractstatus\": {\"entity\": \"pmct_contractstatus\", \"id\": 1}",
                "\"contractstatus\": {\"entity\": \"pmct_contractstatus\", \"id\": 4}"), "audit");
        assertEquals(List.of("bill 90 Error: SC-1：合同状态已发生变化，与变更前状态不一致。"), stale.messages);
        assertFalse(stale.done);
        // From START the contract is still in status 1, not the bill's new status 4, so unaudit is
        // refused.
        assertEquals(List.of("bill 90 Error: SC-1：合同状态已被再次变更，不能反审核。"), run(START, "unaudit").messages);
    }
}
