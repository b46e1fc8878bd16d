/*
 * Checks the budget control of the outgoing contract supplement validator against the shared
 * fixture, where 土方 already carries 300 from another contract. run() inserts extra records and
 * bill fields into one supplement bill, 50, on contract 10. submit() fills in just a budget item
 * and a tax-inclusive amount. The tests compare the exact warning or error messages and whether
 * the operation went through.
 */
package kd.pmgt.pmct.opplugin.addition;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class OutContractAdditionValidatorTest {

    /**
     * A non-empty records string must end with a comma, since it sits between the fixture and the
     * bill list.
     */
    private static Runner.Result run(String key, String bill, String records) {
        return Run.run("""
                {"records": {%s,%s
                  "pmct_outaddagreement": [{"id": 50, "contract": {"entity": "pmct_outcontract", "id": 10},
                     "project": {"entity": "bd_project", "id": 1}, "currency": {"entity": "bd_currency", "id": 1}, %s}]},
                 "operation": {"entity": "pmct_outaddagreement", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.addition.OutContractAdditionValidator", "ids": [50]}}
                """.formatted(BudgetFixture.RECORDS, records, bill, key));
    }

    private static Runner.Result submit(int item, int amount) {
        return run("submit", "\"budgetitem\": " + item(item) + ", \"addamountoftax\": " + amount, "");
    }

    @Test
    void submitChecksTheItemAndItsParentAgainstTheirBudgets() {
        // 桩基 at 100 stays below its 500 limit and has no remind ratio, and the parent 土建 holds 300
        // + 100 = 400, under 80% of 700 (560), so there is no message.
        Runner.Result within = submit(102, 100);
        assertEquals(List.of(), within.messages);
        assertTrue(within.done);

        // 土方 reaches 300 + 200 = 500, above 80% of 600 (480) but within 600, so there is only a
        // warning and the submit goes through.
        Runner.Result remind = submit(101, 200);
        assertEquals(List.of("bill 50 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"), remind.messages);
        assertTrue(remind.done);

        // 300 + 400 = 700 exceeds 600, an error that stops the submit.
        Runner.Result past = submit(101, 400);
        assertEquals(List.of("bill 50 Error: 预算项【土方】的累计金额已经超出控制限额。"), past.messages);
        assertFalse(past.done);

        // 450 alone fits within 桩基's 500, but the parent 土建 sums 300 + 450 = 750 against its 700.
        Runner.Result parentPast = submit(102, 450);
        assertEquals(List.of("bill 50 Error: 预算项【桩基】的上级预算项【土建】的累计金额已经超出控制限额。"), parentPast.messages);
    }

    @Test
    void submitWithoutBudgetItemIsRefused() {
        Runner.Result result = run("submit", "\"addamountoftax\": 100", "");
        assertEquals(List.of("bill 50 Error: 请录入预算项。"), result.messages);
        assertFalse(result.done);
    }

    @Test
    void auditCountsTheBillsOwnPostedAmountOnceAndUnsubmitChecksReductions() {
        // The stored row already records bill 50's own 200 as submitted, and auditing that same
        // 200 counts it once: 300 + 200 = 500, which gives a warning, where counting it twice
        // (700) would give an error.
        String posted = """
                "pmbs_contractbudget": [{"id": 201, "contract": 10, "budgetitem": %s, "contractsubmitamt": 200,
                   "entryentity": [{"formbillid": "pmct_outaddagreement", "billid": 50, "amounttype": "contract",
                     "billstatus": "B", "amount": 200}]},
                   {"id": 200, "contract": 20, "budgetitem": %s, "contractauditamt": 300}],""".formatted(item(101), item(101));
        Runner.Result audit = run("audit", "\"budgetitem\": " + item(101) + ", \"addamountoftax\": 200", posted);
        assertEquals(List.of("bill 50 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"), audit.messages);
        // Withdrawing a reduction raises what the item holds: 300 + 200.
        Runner.Result unsubmit = run("unsubmit", "\"budgetitem\": " + item(101) + ", \"addamountoftax\": -200", "");
        assertEquals(List.of("bill 50 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"), unsubmit.messages);
    }

    @Test
    void submitRefusesAListingNodeWithoutChildRows() {
        // Row 1 adds listing node 7 and row 2 adds node 8; only row 3 is a child, under 8, so node
        // 7 has no child rows and the error names card 1, row 1.
        String listing = """
                "isbasedonlist": true, "cardentry": [{"entryentity": [
                   {"subaddtype": 3, "newlistingid": 7, "listingbudgetitem": %s},
                   {"subaddtype": 3, "newlistingid": 8, "listingbudgetitem": %s},
                   {"subaddtype": 2, "superlistingid": 8, "listingbudgetitem": %s, "oftax": 10}]}]""".formatted(item(101), item(101), item(101));
        Runner.Result result = run("submit", listing, "");
        assertEquals(List.of("bill 50 Error: 变更清单第1个卡片，第1行为非明细清单节点，需要建立下级明细节点。"), result.messages);
    }
}
