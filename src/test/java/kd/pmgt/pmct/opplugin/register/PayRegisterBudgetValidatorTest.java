/*
 * Runs PayRegisterBudgetValidator on payment register bill 35 and checks the per-bill messages it
 * leaves. Each case is one JSON input. It holds the shared budget fixture's records, a project,
 * and the bill, whose payment rows name an out contract, a tax-inclusive payment amount and split
 * rows on budget items. The operation part gives the key, the validator class and the bill ids.
 * The tests compare the whole message list, so a case passes only on the exact wording, amount
 * format and message level.
 */
package kd.pmgt.pmct.opplugin.register;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class PayRegisterBudgetValidatorTest {

    /**
     * Builds one payment row on contract 10 that pays paid, with one split of onEarthwork on
     * budget item 101. The fixture records go first inside the records object, ahead of the
     * project and the bill, and key picks the operation.
     */
    private static Runner.Result run(String key, int paid, int onEarthwork) {
        return Run.run("""
                {"records": {%s,
                  "bd_project": [{"id": 1, "number": "P1", "name": "一号楼"}],
                  "pmct_paymentregister": [{"id": 35, "entryentity": [{"entrycontract": {"entity": "pmct_outcontract", "id": 10},
                     "thispaymentoftaxamount": %d, "subentryentity": [{"budgetitem": %s, "curactualpaysplitamt": %d}]}]}]},
                 "operation": {"entity": "pmct_paymentregister", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.register.PayRegisterBudgetValidator", "ids": [35]}}
                """.formatted(BudgetFixture.RECORDS, paid, item(101), onEarthwork, key));
    }

    /**
     * Paid equals the split each time, so only the budget check can speak. The expected message
     * puts the cumulative amount at 500.00 once this bill adds 200, so the fixture already counts
     * 300 on 土方. Adding 100 stays silent, 200 reaches the remind level, and 400 gives 700, past
     * the control limit.
     */
    @Test
    void actualPaymentSplitsAreCheckedAgainstTheBudget() {
        assertEquals(List.of(), run("submit", 100, 100).messages);
        assertEquals(List.of("bill 35 Warning: P1(一号楼)预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"),
                run("audit", 200, 200).messages);
        assertEquals(List.of("bill 35 Error: P1(一号楼)预算项【土方】的累计金额已经超出控制限额。"),
                run("submit", 400, 400).messages);
    }

    /**
     * Builds its own records instead of the fixture. 安装 has a budget of 3000, and contracts 10 and
     * 14 each already carry a submitted 600 that this very bill 1501 posted at status B. The empty
     * list holds only if the audit leaves those two postings out. Counted as well, they would add
     * 1200 and give 3400, past the budget.
     */
    @Test
    void auditOnTwoContractsTakesOutTheBillsOwnPostingsOnBoth() {
        // Posting fields shared by both contract budget rows, so the same 600 from bill 1501 sits
        // on each contract.
        String posted = """
                "actualsubmitamt": 600, "entryentity": [{"formbillid": "pmct_paymentregister", "billid": 1501,
                  "amounttype": "actualpay", "billstatus": "B", "amount": 600}]""";
        // Payment row template: %d picks the contract, and each row splits its full 600 onto
        // budget item 101.
        String row = """
                {"entrycontract": {"entity": "pmct_outcontract", "id": %d}, "thispaymentoftaxamount": 600,
                 "subentryentity": [{"budgetitem": {"entity": "pmas_projectbudget", "id": 101}, "curactualpaysplitamt": 600}]}""";
        // 1000 audited on 安装 plus this bill's 600 on each contract: 2200, under the remind level of 2250.
        assertEquals(List.of(), Run.run("""
                {"records": {"bd_currency": [{"id": 1, "amtprecision": 2}],
                  "bd_project": [{"id": 1, "number": "BJ-01", "name": "滨江花园"}],
                  "pmas_pro_approval": [{"id": 5, "pro": {"entity": "bd_project", "id": 1}, "projectcostcontrol": true,
                     "org": {"entity": "bos_org", "id": 3}, "currencyfield": {"entity": "bd_currency", "id": 1}}],
                  "pmas_projectbudget": [{"id": 101, "name": "安装", "project": {"entity": "bd_project", "id": 1},
                     "budgetamount": 3000, "remindratio": 75}],
                  "pmbs_contractbudget": [
                     {"id": 200, "contract": 20, "budgetitem": {"entity": "pmas_projectbudget", "id": 101}, "actualauditamt": 1000},
                     {"id": 210, "contract": 10, "budgetitem": {"entity": "pmas_projectbudget", "id": 101}, %s},
                     {"id": 214, "contract": 14, "budgetitem": {"entity": "pmas_projectbudget", "id": 101}, %s}],
                  "pmct_outcontract": [
                     {"id": 10, "project": {"entity": "bd_project", "id": 1}, "currency": {"entity": "bd_currency", "id": 1}},
                     {"id": 14, "project": {"entity": "bd_project", "id": 1}, "currency": {"entity": "bd_currency", "id": 1}}],
                  "pmct_paymentregister": [{"id": 1501, "entryentity": [%s, %s]}]},
                 "operation": {"entity": "pmct_paymentregister", "key": "audit",
                   "validator": "kd.pmgt.pmct.opplugin.register.PayRegisterBudgetValidator", "ids": [1501]}}
                """.formatted(posted, posted, row.formatted(10), row.formatted(14))).messages);
    }

    /**
     * Paid 500 against a split of 400 on submit. The expected list holds only the mismatch error,
     * even though the same 400 split gives the over-limit error in the first test.
     */
    @Test
    void submitNeedsTheSplitsToMatchThePayment() {
        assertEquals(List.of("bill 35 Error: “付款分摊”分录“本次实付分摊金额”列总计应等于“付款信息”面板“本次实付含税总金额”才能提交。"),
                run("submit", 500, 400).messages);
    }
}
