package kd.pmgt.pmct.opplugin.register;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class PayRegisterBudgetValidatorTest {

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

    @Test
    void actualPaymentSplitsAreCheckedAgainstTheBudget() {
        assertEquals(List.of(), run("submit", 100, 100).messages);
        assertEquals(List.of("bill 35 Warning: P1(一号楼)预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"),
                run("audit", 200, 200).messages);
        assertEquals(List.of("bill 35 Error: P1(一号楼)预算项【土方】的累计金额已经超出控制限额。"),
                run("submit", 400, 400).messages);
    }

    @Test
    void auditOnTwoContractsTakesOutTheBillsOwnPostingsOnBoth() {
        String posted = """
                "actualsubmitamt": 80, "entryentity": [{"formbillid": "pmct_paymentregister", "billid": 35,
                  "amounttype": "actualpay", "billstatus": "B", "amount": 80}]}""";
        String records = BudgetFixture.RECORDS
                .replace("\"actualauditamt\": 300}]", "\"actualauditamt\": 300}, {\"id\": 210, \"contract\": 10, \"budgetitem\": "
                        + item(101) + ", " + posted + ", {\"id\": 214, \"contract\": 14, \"budgetitem\": " + item(101) + ", " + posted + "]")
                .replace("\"pmct_outcontract\": [", "\"pmct_outcontract\": [{\"id\": 14, \"project\": {\"entity\": \"bd_project\", \"id\": 1}, "
                        + "\"currency\": {\"entity\": \"bd_currency\", \"id\": 1}}, ");
        String row = "{\"entrycontract\": {\"entity\": \"pmct_outcontract\", \"id\": %d}, \"thispaymentoftaxamount\": 80, "
                + "\"subentryentity\": [{\"budgetitem\": " + item(101) + ", \"curactualpaysplitamt\": 80}]}";
        // 300 audited on 土方 plus this bill's 80 on each contract: 460, under the remind level of 480.
        assertEquals(List.of(), Run.run("""
                {"records": {%s,
                  "bd_project": [{"id": 1, "number": "P1", "name": "一号楼"}],
                  "pmct_paymentregister": [{"id": 35, "entryentity": [%s, %s]}]},
                 "operation": {"entity": "pmct_paymentregister", "key": "audit",
                   "validator": "kd.pmgt.pmct.opplugin.register.PayRegisterBudgetValidator", "ids": [35]}}
                """.formatted(records, row.formatted(10), row.formatted(14))).messages);
    }

    @Test
    void submitNeedsTheSplitsToMatchThePayment() {
        assertEquals(List.of("bill 35 Error: “付款分摊”分录“本次实付分摊金额”列总计应等于“付款信息”面板“本次实付含税总金额”才能提交。"),
                run("submit", 500, 400).messages);
    }
}
