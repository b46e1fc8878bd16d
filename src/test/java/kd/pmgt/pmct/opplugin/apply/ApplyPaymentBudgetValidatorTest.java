/*
 * Drives ApplyPaymentBudgetValidator through Run.run and checks the messages it reports. Each
 * request holds records and an operation on payment application 30 or 31. The run helper adds the
 * shared budget fixture records and one application whose two split rows charge budget items 101
 * and 102. Only the project, the two split amounts and the operation key vary between calls. Each
 * assertion reads only Runner.Result.messages or done, so the expected message strings carry the
 * whole behaviour under test.
 */
package kd.pmgt.pmct.opplugin.apply;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class ApplyPaymentBudgetValidatorTest {

    /**
     * The formatted arguments follow the placeholder order: fixture records, project id, the
     * reference for item 101, its split amount, the reference for item 102, its split amount, and
     * finally the operation key.
     */
    private static Runner.Result run(String key, int project, int onEarthwork, int onPiling) {
        return Run.run("""
                {"records": {%s,
                  "pmct_applymentpay": [{"id": 30, "contract": {"entity": "pmct_outcontract", "id": 10},
                     "project": {"entity": "bd_project", "id": %d}, "splitentry": [
                       {"bugdetitem": %s, "cursplitamt": %d}, {"bugdetitem": %s, "cursplitamt": %d}]}]},
                 "operation": {"entity": "pmct_applymentpay", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.apply.ApplyPaymentBudgetValidator", "ids": [30]}}
                """.formatted(BudgetFixture.RECORDS, project, item(101), onEarthwork, item(102), onPiling, key));
    }

    @Test
    void paymentSplitsAreCheckedPerBudgetItemForControlledProjects() {
        // Splits of 100 and 50 on project 1 report nothing on submit. Putting 200 on 土方 alone
        // during audit reaches the reminder, which reports a cumulative 500.00 against a 600.00
        // budget.
        assertEquals(List.of(), run("submit", 1, 100, 50).messages);
        assertEquals(List.of("bill 30 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"),
                run("audit", 1, 200, 0).messages);
        // With 250 and 200 both rows fail through their shared parent item 土建. Each split row gets
        // its own error, and the errors leave done false.
        Runner.Result past = run("submit", 1, 250, 200);
        assertEquals(List.of("bill 30 Error: 预算项【土方】的上级预算项【土建】的累计金额已经超出控制限额。",
                "bill 30 Error: 预算项【桩基】的上级预算项【土建】的累计金额已经超出控制限额。"), past.messages);
        assertFalse(past.done);
        // Project 2 has no approval, so it is not under cost control.
        assertEquals(List.of(), run("submit", 2, 250, 200).messages);
    }

    @Test
    void multipartSplitsOnAProjectWithoutApprovalCountAtRateOne() {
        // Builds its own records instead of the fixture. Contract 11 is multipart-settled and
        // carries a currency, and application 31 has no project. Its rows point at item 101 on
        // approved project 1 and item 103 on project 2.
        Runner.Result result = Run.run("""
                {"records": {
                  "bd_currency": [{"id": 1, "amtprecision": 2}],
                  "pmas_pro_approval": [{"id": 5, "pro": {"entity": "bd_project", "id": 1}, "projectcostcontrol": true,
                     "currencyfield": {"entity": "bd_currency", "id": 1}}],
                  "pmas_projectbudget": [
                     {"id": 101, "name": "土方", "project": {"entity": "bd_project", "id": 1}, "budgetamount": 600, "remindratio": 80},
                     {"id": 103, "name": "绿化", "project": {"entity": "bd_project", "id": 2}, "budgetamount": 500, "remindratio": 80}],
                  "pmct_outcontract": [{"id": 11, "multipartsettlement": true, "currency": {"entity": "bd_currency", "id": 1}}],
                  "pmct_applymentpay": [{"id": 31, "contract": {"entity": "pmct_outcontract", "id": 11}, "splitentry": [
                     {"bugdetitem": %s, "cursplitamt": 100}, {"bugdetitem": %s, "cursplitamt": 450}]}]},
                 "operation": {"entity": "pmct_applymentpay", "key": "submit",
                   "validator": "kd.pmgt.pmct.opplugin.apply.ApplyPaymentBudgetValidator", "ids": [31]}}
                """.formatted(item(101), item(103)));
        // Only 绿化 warns: 450 of its 500 budget passes the 80 percent remindratio of 400. 100 on 土方
        // stays under its 480 reminder level of 600.
        assertEquals(List.of("bill 31 Warning: 预算项【绿化】的累计金额已经达到450.00，预算金额是500.00。"), result.messages);
    }
}
