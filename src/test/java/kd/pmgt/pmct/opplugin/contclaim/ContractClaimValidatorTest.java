/*
 * Runs ContractClaimValidator on claim bill 60 for contract 10 and project 1, on top of the shared
 * budget fixture. The bill's own fields and the operation options are passed in as raw JSON
 * fragments. The tests cover outgoing claims checked against a budget item, and income and pay
 * plan rows summed against afteroftaxamount. Each test compares the reported messages, and one
 * also checks done.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class ContractClaimValidatorTest {

    /**
     * Splices options and bill into JSON objects without change, so each must be a comma-separated
     * field list or empty.
     */
    private static Runner.Result run(String key, String options, String bill) {
        return Run.run("""
                {"records": {%s,
                  "pmct_outclaimbill": [{"id": 60, "contract": {"entity": "pmct_outcontract", "id": 10},
                     "project": {"entity": "bd_project", "id": 1}, %s}]},
                 "operation": {"entity": "pmct_outclaimbill", "key": "%s", "options": {%s},
                   "validator": "kd.pmgt.pmct.opplugin.contclaim.ContractClaimValidator", "ids": [60]}}
                """.formatted(BudgetFixture.RECORDS, bill, key, options));
    }

    @Test
    void outgoingClaimIsCheckedAgainstTheBudget() {
        String bill = "\"paydirection\": \"out\", \"budgetitem\": " + item(101) + ", \"claimoftaxamount\": 400";
        // 400 on 土方 passes the control limit on submit. Unaudit reports nothing for the same bill.
        assertEquals(List.of("bill 60 Error: 预算项【土方】的累计金额已经超出控制限额。"), run("submit", "", bill).messages);
        assertEquals(List.of(), run("unaudit", "", bill).messages);
        // A claim without a budget item is rejected before any amount check.
        Runner.Result missing = run("submit", "", "\"paydirection\": \"out\", \"claimoftaxamount\": 400");
        assertEquals(List.of("bill 60 Error: 请录入预算项。"), missing.messages);
    }

    @Test
    void incomePlanIsCheckedOnlyWhenVisible() {
        String over = """
                "paydirection": "in", "isneedsettle": true, "afteroftaxamount": 1000.00, "claimincomeplanentry": [
                  {"collectamount": 600}, {"collectamount": 500}]""";
        // The income plan sums 600 + 500 = 1100, which exceeds 1000.00. This is reported only when
        // the visible option is "true"; without it the same bill passes.
        Runner.Result result = run("submit", "\"visible\": \"true\"", over);
        assertEquals(List.of("bill 60 Error: 计划金额合计1100超过合同含税金额1000.00。"), result.messages);
        assertFalse(result.done);
        assertEquals(List.of(), run("submit", "", over).messages);

        String collected = """
                "paydirection": "in", "isneedsettle": true, "afteroftaxamount": 1000.00, "claimincomeplanentry": [
                  {"collectamount": 600}, {"collectamount": 100, "collectedamt": 200}]""";
        // Row 2 plans 100 but has already collected 200, which is only a warning.
        assertEquals(List.of("bill 60 Warning: 第2行计划收款金额小于已收款金额"), run("submit", "\"visible\": \"true\"", collected).messages);
    }

    @Test
    void outgoingPayPlanIsCheckedWhenItHasRows() {
        String bill = """
                "paydirection": "out", "budgetitem": %s, "claimoftaxamount": 10, "isneedsettle": true,
                "afteroftaxamount": 1000.00, "claimpayplanentry": [{"payamount": 800}, {"payamount": 300}]""".formatted(item(102));
        // The pay plan sums 800 + 300 = 1100, which exceeds 1000.00 with no visible option. The
        // claim of 10 on item 102 adds no budget message.
        assertEquals(List.of("bill 60 Error: 计划金额合计1100超过合同含税金额1000.00。"), run("submit", "", bill).messages);
    }
}
