/*
 * Runs OutContractRevisionBudgetValidator on revision 80 of contract 10 and project 1, and
 * compares its messages and whether the operation went through. Each input adds an org
 * exchange-rate table to the budget fixture. The table has two rates from currency 2 to currency 1
 * with different effective dates, both before the revision's creation time. The case's own bill
 * fields are spliced into the revision record.
 */
package kd.pmgt.pmct.opplugin.validator;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class OutContractRevisionBudgetValidatorTest {

    /**
     * bill is raw JSON fields without braces, appended after createtime in the revision record.
     */
    private static Runner.Result run(String key, String bill) {
        return Run.run("""
                {"records": {%s,
                  "bos_org": [{"id": 3, "exratetable": {"entity": "bd_exratetable", "id": 9}}],
                  "bd_exrate": [
                    {"id": 40, "exratetable": {"entity": "bd_exratetable", "id": 9}, "orgcur": {"entity": "bd_currency", "id": 2},
                     "cur": {"entity": "bd_currency", "id": 1}, "excval": 3, "effdate": "2026-01-01"},
                    {"id": 41, "exratetable": {"entity": "bd_exratetable", "id": 9}, "orgcur": {"entity": "bd_currency", "id": 2},
                     "cur": {"entity": "bd_currency", "id": 1}, "excval": 2, "effdate": "2026-06-01"}],
                  "pmct_outcontractrevision": [{"id": 80, "contract": {"entity": "pmct_outcontract", "id": 10},
                     "project": {"entity": "bd_project", "id": 1}, "createtime": "2026-07-01", %s}]},
                 "operation": {"entity": "pmct_outcontractrevision", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.validator.OutContractRevisionBudgetValidator", "ids": [80]}}
                """.formatted(BudgetFixture.RECORDS, bill, key));
    }

    /**
     * The rate of 3 has the earlier effective date. Had it been used, 150 would give 450, and with
     * the 300 already counted, 750, past the limit at once.
     */
    @Test
    void revisionAmountsAreConvertedAtTheLatestRateBeforeTheCheck() {
        // 150 at the rate in force on the bill's date (2) gives 300; with the other contract's 300
        // that reaches the remind level of 土方 but not its limit.
        String bill = "\"currency\": {\"entity\": \"bd_currency\", \"id\": 2}, \"budgetitem\": " + item(101) + ", \"revisionoftaxamount\": 150";
        // Reaching exactly the 600 budget is a Warning, not an Error.
        assertEquals(List.of("bill 80 Warning: 预算项【土方】的累计金额已经达到600.00，预算金额是600.00。"), run("audit", bill).messages);
        // At 151 the converted amount is 302, and the total of 602 is over the 600 budget.
        Runner.Result past = run("submit", bill.replace("150", "151"));
        assertEquals(List.of("bill 80 Error: 预算项【土方】的累计金额已经超出控制限额。"), past.messages);
        // The Error takes bill 80 out of the valid bills, and with no bill left the operation is
        // not done.
        assertFalse(past.done);
    }

    /**
     * Two cards of rows on a bill based on a list. Each row with an amount but no budget item gets
     * its own Error, named by 1-based card and row. The subchangetype 3 row on card 2 gets none,
     * so the second message points at that card's row 2.
     */
    @Test
    void listedRowsNeedBudgetItemsExceptDeletedOnes() {
        String bill = """
                "isbasedonlist": true, "kapianentry": [
                  {"entryentity": [{"subchangetype": 1, "hsbgje": 10}]},
                  {"entryentity": [{"subchangetype": 3}, {"subchangetype": 2, "oftax": 10}]}]""";
        assertEquals(List.of("bill 80 Error: 请录入第1个卡片，第1行分录的预算项。", "bill 80 Error: 请录入第2个卡片，第2行分录的预算项。"),
                run("unsubmit", bill).messages);
    }
}
