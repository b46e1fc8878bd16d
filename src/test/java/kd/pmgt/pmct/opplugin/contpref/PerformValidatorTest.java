/*
 * Runs PerformValidator on outgoing performance record 70 for contract 10, over the shared budget
 * fixture plus optional extra records. The request also carries a link from
 * pmbs_contractpayitembook 80 to payment application 90. Submit and audit check each entry's
 * budget item, summed per item. Unaudit reports settled entries, referenced pay items and entries
 * already applied for payment.
 */
package kd.pmgt.pmct.opplugin.contpref;

import static kd.pmgt.pmct.opplugin.BudgetFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.BudgetFixture;
import kd.pmgt.pmct.opplugin.Run;

class PerformValidatorTest {

    /**
     * Inserts more directly after the fixture records and before pmct_outperformrecords, so a
     * non-empty value must end with a comma.
     */
    private static Runner.Result run(String key, String entries, String more) {
        return Run.run("""
                {"records": {%s,%s
                  "pmct_outperformrecords": [{"id": 70, "paydirection": "out",
                     "contract": {"entity": "pmct_outcontract", "id": 10}, "entryentity": [%s]}]},
                 "links": [{"source": "pmbs_contractpayitembook", "sourceId": 80, "target": "pmct_paymentapply", "targetId": 90}],
                 "operation": {"entity": "pmct_outperformrecords", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.contpref.PerformValidator", "ids": [70]}}
                """.formatted(BudgetFixture.RECORDS, more, entries, key));
    }

    @Test
    void submitSumsTheEntriesPerBudgetItem() {
        String entries = """
                {"id": 71, "isneedsettle": true, "budgetitem": %s, "amount": 100},
                {"id": 72, "isneedsettle": true, "budgetitem": %s, "amount": 100}""".formatted(item(101), item(101));
        // Two entries of 100 on 土方 are summed into a single warning.
        assertEquals(List.of("bill 70 Warning: 预算项【土方】的累计金额已经达到500.00，预算金额是600.00。"),
                run("submit", entries, "").messages);
        // An entry that needs settling but has no budget item is an error on audit.
        assertEquals(List.of("bill 70 Error: 事物记录明细分录第1行，勾选需要结算，必须选择项目预算项。"),
                run("audit", "{\"id\": 71, \"isneedsettle\": true, \"amount\": 100}", "").messages);
    }

    @Test
    void unauditIsRefusedForSettledPushedOrAppliedEntries() {
        String entries = """
                {"id": 71, "seq": 1, "issettle": true}, {"id": 72, "seq": 2}, {"id": 73, "seq": 3}""";
        String items = """
                "pmbs_contractpayitem": [{"id": 80, "name": "进度款", "performentryid": 73, "appliedcomamt": 5},
                   {"id": 81, "name": "尾款", "performentryid": 71, "appliedcomamt": 1}],""";
        // Entry 71 is settled. Pay item 80 points at entry 73 with 5 applied, and item 81 points
        // at entry 71 with 1. Rows 1 and 3 are therefore reported as applied, and only 进度款 is
        // reported as referenced or pushed.
        Runner.Result result = run("unaudit", entries, items);
        assertEquals(List.of("bill 70 Error: 履约记录的分录中存在已结算的合同支付项，不能被反审核。",
                "bill 70 Error: 条目名称：进度款 该计划已经被引用或下推，不能反审核。",
                "bill 70 Error: 反审核失败，第1,3行记录已发生付款申请。"), result.messages);
    }
}
