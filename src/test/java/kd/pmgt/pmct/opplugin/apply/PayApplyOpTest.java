/*
 * Tests PayApplyOp on payment application 500 through submit, unsubmit, audit, unaudit,
 * billpayconfirm, payinit and delete. One RECORDS text holds the base data: two outgoing
 * contracts, a pay item tied to an unfinished task, two incoming invoices and the two-entry
 * application. Each test derives variants by swapping unique snippets of that text, runs the
 * operation, and then checks messages, done, stored fields and the InvoiceCloud state. Some tests
 * feed the stored records and cloud state of one run into the next through records() and cloud(),
 * so the order of steps inside a test matters.
 */
package kd.pmgt.pmct.opplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.InvoiceCloud;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.opplugin.Run;

class PayApplyOpTest {
    /**
     * Holds the records without their enclosing braces, so run can wrap them and tests can splice
     * whole entities before an existing key. Each snippet that a test swaps must occur here
     * exactly once. The sellertaxno swaps depend on the line break and the three-space indent that
     * remain after the text block strips its common indentation.
     */
    private static final String RECORDS = """
            "bos_org": [{"id": 1}],
            "pmbs_systemparam": [{"id": 2, "app": "pmct", "org": {"entity": "bos_org", "id": 1}, "paramkey": "invoicesellerparam", "paramvalue": "1"}],
            "bd_supplier": [{"id": 40, "name": "甲公司", "societycreditcode": "91A"}],
            "bd_currency": [{"id": 3, "sign": "¥", "amtprecision": 2}],
            "bd_taxrate": [{"id": 13, "taxrate": 13}],
            "bd_project": [{"id": 5, "name": "一号楼"}],
            "pmas_projectbudget": [{"id": 90, "name": "土建"}],
            "pmct_conttype": [{"id": 1, "settlecontrolapply": "1", "ammountcontrolapply": "2"}],
            "pmct_outcontract": [
              {"id": 10, "billname": "合同A", "totaloftaxamount": 10000, "contracttype": {"entity": "pmct_conttype", "id": 1},
               "totalsettleoftaxamount": 10000, "taxrate": {"entity": "bd_taxrate", "id": 13}},
              {"id": 11, "billname": "合同B", "contracttype": {"entity": "pmct_conttype", "id": 1}, "totaloftaxamount": 10000,
               "totalsettleoftaxamount": 10000, "totalinvoiceoftaxamount": 800, "totalinvoiceamount": 700}],
            "pmpt_task": [{"id": 80, "sourcetask": {"entity": "pmpt_task", "id": 80}, "islatest": false, "percent": 100},
                          {"id": 81, "sourcetask": {"entity": "pmpt_task", "id": 80}, "islatest": true, "percent": 50}],
            "pmbs_contractpayitem": [{"id": 70, "name": "进度款", "contract": {"entity": "pmct_outcontract", "id": 10}, "payamount": 3000,
               "nodesettingsource": "pmpt_task", "nodesetting": {"entity": "pmpt_task", "id": 80}, "ctrlstrategy": "weak"}],
            "pmct_ininvoice": [
              {"id": 60, "invoiceno": "001", "invoicecode": "C1", "totaloftaxamount": 1130, "totalamount": 1000, "sellertaxno": "91A",
               "serialno": "S60", "invoicesourceid": "500"},
              {"id": 61, "invoiceno": "002", "invoicecode": "C2", "totaloftaxamount": 500, "totalamount": 450, "sellertaxno": "91A",
               "contract": {"entity": "pmct_outcontract", "id": 11}, "isclaimed": true, "isused": true}],
            "pmct_paymentapply": [{"id": 500, "billno": "PA-1", "billname": "付款1", "org": {"entity": "bos_org", "id": 1},
              "billstatus": "A", "payableamount": 1500, "entryentity": [
               {"id": 501, "seq": 1, "entrycontract": {"entity": "pmct_outcontract", "id": 10}, "contpartb": {"entity": "bd_supplier", "id": 40},
                "contcurrency": {"entity": "bd_currency", "id": 3}, "applyoftaxamount": 1130, "thispayableamount": 1000,
                "payitem": {"entity": "pmbs_contractpayitem", "id": 70},
                "subentryentity": [{"invoice": {"entity": "pmct_ininvoice", "id": 60}, "applyoftaxamtvo": 1130}]},
               {"id": 502, "seq": 2, "entrycontract": {"entity": "pmct_outcontract", "id": 11}, "contpartb": {"entity": "bd_supplier", "id": 40},
                "contcurrency": {"entity": "bd_currency", "id": 3}, "applyoftaxamount": 500, "thispayableamount": 500,
                "subentryentity": [{"invoice": {"entity": "pmct_ininvoice", "id": 61}, "applyoftaxamtvo": 200, "isupdateinvoice": true}]}]}]""";

    /** A bill without entries, run before bill 500 when swapped in. */
    private static final String EMPTY = "{\"id\": 499, \"org\": {\"entity\": \"bos_org\", \"id\": 1}}, {\"id\": 500,";

    /**
     * Gives the initial cloud state: one invoice with serial S60, which matches invoice 60's
     * serialno, in status unused.
     */
    private static final String CLOUD = "[{\"serialNo\": \"S60\", \"status\": \"unused\"}]";

    /** Runs the operation on the records with each pair of texts swapped. */
    private static Runner.Result run(String key, String records, String cloud, String... swaps) {
        // Swaps come in pairs and are applied in order, so a later pair can match text that an
        // earlier pair introduced. An odd count throws when swaps[i + 1] is read.
        for (int i = 0; i < swaps.length; i += 2) {
            // Requires each snippet to occur once and only once, so a replacement can neither miss
            // nor change two places. A failed check reports the snippet itself.
            assertTrue(records.contains(swaps[i]) && records.indexOf(swaps[i]) == records.lastIndexOf(swaps[i]), swaps[i]);
            records = records.replace(swaps[i], swaps[i + 1]);
        }
        // Adds the link from application 500 to payment register 900 only when the records mention
        // pmct_paymentregister. The ids list bill 499 ahead of 500 only when EMPTY has been
        // swapped in.
        return Run.run("""
                {"names": {"pmct_paymentregister": "付款登记"}, "links": [%s], "records": {%s}, "invoiceCloud": %s,
                 "operation": {"entity": "pmct_paymentapply", "key": "%s", "plugin": "kd.pmgt.pmct.opplugin.apply.PayApplyOp", "ids": [%s]}}"""
                .formatted(records.contains("pmct_paymentregister") ? "{\"source\": \"pmct_paymentapply\", \"sourceId\": 500, \"target\": \"pmct_paymentregister\", \"targetId\": 900}" : "",
                        records, cloud, key, records.contains(EMPTY) ? "499, 500" : "500"));
    }

    /**
     * Reads one field of a stored record as a string; the tests call it after a run to see what
     * the operation wrote.
     */
    private static String stored(String entity, long id, String field) {
        return Run.stored(entity, id).getString(field);
    }

    private static String cloud() {
        return InvoiceCloud.state().toJSONString();
    }

    /**
     * Drops the first and last characters of Run.records(), the object's braces, because run's
     * template adds them back around the records.
     */
    private static String records() {
        String all = Run.records();
        return all.substring(1, all.length() - 1);
    }

    @Test
    void submitPostsPayItemsLedgerAndInvoiceUseAndUnsubmitTakesThemBack() {
        // Pay item 70 follows task 80, whose latest version 81 is 50 percent done. Submit
        // therefore warns about the unfinished task but still completes.
        Runner.Result submit = run("submit", RECORDS, CLOUD);
        assertEquals(List.of("bill 500 Warning: 合同A：“进度款”对应的任务还未完成，是否发起付款申请？"), submit.messages);
        assertTrue(submit.done);
        // Entry 501's thispayableamount of 1000 becomes pay item 70's appliedamt.
        assertEquals("1000", stored("pmbs_contractpayitem", 70, "appliedamt"));
        // Entry 502 gets a pmct_paymentapplycont record whose number joins bill number PA-1 and
        // seq 2 as PA-1_2.
        assertEquals("PA-1_2 B 1", stored("pmct_paymentapplycont", 502, "number") + " " + stored("pmct_paymentapplycont", 502, "status")
                + " " + stored("pmct_paymentapplycont", 502, "enable"));
        // Invoice 60 uses all of its 1130, leaving 0 available. Invoice 61 uses 200 of its 500,
        // leaving 300.
        assertEquals("1130/0", stored("pmct_ininvoice", 60, "totaluseamt") + "/" + stored("pmct_ininvoice", 60, "availableamt"));
        assertEquals("200/300", stored("pmct_ininvoice", 61, "totaluseamt") + "/" + stored("pmct_ininvoice", 61, "availableamt"));
        // The cloud record for S60 now lists bill 500 with its number and entity, and its status
        // becomes used.
        assertEquals("[{\"bills\":[{\"billId\":\"500\",\"billNo\":\"PA-1\",\"billType\":\"pmct_paymentapply\",\"entityId\":"
                + "\"pmct_paymentapply\",\"appId\":\"pmct\"}],\"serialNo\":\"S60\",\"status\":\"used\"}]", cloud());

        // Unsubmit runs on the records and cloud state that submit left behind, and it reverses
        // the pay item, the cont record status, the invoice use and the cloud status.
        assertTrue(run("unsubmit", records(), cloud()).done);
        assertEquals("0", stored("pmbs_contractpayitem", 70, "appliedamt"));
        assertEquals("A", stored("pmct_paymentapplycont", 501, "status"));
        assertEquals("0/1130", stored("pmct_ininvoice", 60, "totaluseamt") + "/" + stored("pmct_ininvoice", 60, "availableamt"));
        assertTrue(cloud().contains("\"status\":\"inuse\""));
    }

    @Test
    void submitChecksTotalsSettlementsDeductionsSellerAndPayItemLimits() {
        // Bill 510 is an audited prepay bill on contract A, project 5 and budget item 90, with 50
        // both as applyoftaxamount and as split amount. These 50 appear as the remaining
        // deductible amount per contract and project and per budget item. The trailing {"id": 500,
        // lets this text replace the opening of bill 500, so bill 510 sits in front of it.
        String earlier = """
                {"id": 510, "org": {"entity": "bos_org", "id": 1}, "billstatus": "C", "paymenttype": "prepay", "entryentity": [
                 {"entrycontract": {"entity": "pmct_outcontract", "id": 10}, "contpro": {"entity": "bd_project", "id": 5},
                  "contpartb": {"entity": "bd_supplier", "id": 40}, "applyoftaxamount": 50, "thispayableamount": 500,
                  "payapplysplitentry": [{"budgetitem": {"entity": "pmas_projectbudget", "id": 90}, "splitamount": 50}]}]},
                {"id": 500,""";
        // Each pair adds one condition. Contract A is multi-contract with a total of 1200. Entry
        // 501 deducts 100 of prepay on project 5 and splits 100 to item 90 as prepay. Pay item 70
        // already has appliedcomamt 2500 of 3000. Invoice 61's seller becomes 91B. A settlement of
        // 1000 for contract A and a final settlement of 400 for contract B are added.
        Runner.Result result = run("submit", RECORDS, CLOUD,
                "{\"id\": 500,", earlier,
                "\"合同A\", \"totaloftaxamount\": 10000,", "\"合同A\", \"ismulticontract\": true, \"totaloftaxamount\": 1200,",
                "\"id\": 501, \"seq\": 1,", """
                        "id": 501, "seq": 1, "thisprepaydeduction": 100, "contpro": {"entity": "bd_project", "id": 5},
                        "payapplysplitentry": [{"budgetitem": {"entity": "pmas_projectbudget", "id": 90}, "splitamount": 100, "prepaysplit": true}],""",
                "\"payamount\": 3000,", "\"payamount\": 3000, \"appliedcomamt\": 2500,",
                "\"sellertaxno\": \"91A\",\n   \"contract\"", "\"sellertaxno\": \"91B\",\n   \"contract\"",
                "\"pmct_conttype\": [", """
                        "pmct_outcontractsettle": [{"id": 30, "contract": {"entity": "pmct_outcontract", "id": 10}, "billstatus": "C",
                           "supplier": {"entity": "bd_supplier", "id": 40}, "settleoftaxamount": 1000}],
                        "pmct_outfinalsettle": [{"id": 31, "contract": {"entity": "pmct_outcontract", "id": 11}, "billstatus": "C", "apptaxamount": 400}],
                        "pmct_conttype": [""");
        // Contract B's 500 applied exceeds its final settlement of 400. Both deductions of 100
        // exceed the 50 left by bill 510. Pay item 70's 2500 plus 1000 passes its 3000 limit.
        assertEquals(List.of(
                "bill 500 Warning: 合同A：甲公司的累计应付金额已超过对应的合同结算金额。",
                "bill 500 Error: 合同A：累计应付金额已超过合同总金额。",
                "bill 500 Warning: 合同B：累计应付金额已超过合同决算金额。",
                "bill 500 Error: 【合同：合同A-项目：一号楼】的“剩余可抵扣金额”为¥50.00，“本次预付款抵扣”汇总值¥100.00不可大于“剩余可抵扣金额”¥50.00。",
                "bill 500 Error: 【合同：合同A-项目：一号楼-预算项：土建】的“剩余可抵扣金额”为¥50.00，“是否为预付款分摊”标识值为“是”的该预算项的“本次付款申请分摊金额”汇总值¥100.00不可大于“剩余可抵扣金额”¥50.00。",
                "bill 500 Warning: 合同付款信息分录的第2行：发票（发票号码为002）的销售方与合同供应商不一致。",
                "bill 500 Warning: 合同A：“进度款”对应的任务还未完成，是否发起付款申请？",
                "bill 500 Error: 合同A：“进度款”已申请金额已超过允许申请金额限额。"), result.messages);
        // The errors among the messages leave done false.
        assertFalse(result.done);
    }

    @Test
    void submitStopsOnInvoiceOverUseAndOnSellerErrorsUnderStrictControl() {
        // With 1 already used, 1 plus 1130 exceeds invoice 60's total of 1130. The run stops
        // outright, and this text comes back as failure rather than in messages.
        assertEquals("发票（发票代码为C1，发票号码为001）的累计使用金额和本次申请含税金额之和已超过发票价税合计。",
                run("submit", RECORDS, CLOUD, "\"serialno\": \"S60\",", "\"serialno\": \"S60\", \"totaluseamt\": 1,").failure);
        // Two rows on the same invoice add up: 1000 and 200 exceed its 1130.
        assertEquals("发票（发票代码为C1，发票号码为001）的累计使用金额和本次申请含税金额之和已超过发票价税合计。",
                run("submit", RECORDS, CLOUD, "\"applyoftaxamtvo\": 1130}", "\"applyoftaxamtvo\": 1000}",
                        "\"id\": 61}, \"applyoftaxamtvo\": 200", "\"id\": 60}, \"applyoftaxamtvo\": 200").failure);
        // With paramvalue 2, a seller mismatch ends the run instead of warning: invoice 60's
        // seller number 9 differs from the supplier's credit code 91A.
        assertEquals("合同付款信息分录的第1行：发票（发票号码为001）的销售方与合同供应商不一致。",
                run("submit", RECORDS, CLOUD, "\"paramvalue\": \"1\"", "\"paramvalue\": \"2\"", "\"sellertaxno\": \"91A\",\n   \"serialno\"", "\"sellertaxno\": \"9\",\n   \"serialno\"").failure);
        // An empty supplier credit code stops submit before any seller comparison.
        assertEquals("供应商甲公司未维护统一社会信用代码，无法校验发票销售方。",
                run("submit", RECORDS, CLOUD, "\"societycreditcode\": \"91A\"", "\"societycreditcode\": \"\"").failure);
    }

    @Test
    void auditWritesAppliedAmountsAndUsedFlagsAndUnauditTakesThemOff() {
        // Audit starts from billstatus B and an empty cloud list.
        Runner.Result audit = run("audit", RECORDS, "[]", "\"billstatus\": \"A\"", "\"billstatus\": \"B\"");
        assertEquals(List.of(), audit.messages);
        // Contract totals take the entries' applyoftaxamount and thispayableamount, and the
        // untaxed total is stored with six decimals.
        assertEquals("1130 1000.000000", stored("pmct_outcontract", 10, "totalapplyoftaxamount") + " " + stored("pmct_outcontract", 10, "totalapplyamount"));
        assertEquals("500 500.000000", stored("pmct_outcontract", 11, "totalapplyoftaxamount") + " " + stored("pmct_outcontract", 11, "totalapplyamount"));
        assertEquals("C", stored("pmct_paymentapplycont", 501, "status"));
        assertTrue(Run.stored("pmct_ininvoice", 60).getBoolean("isused"));

        // Another audited application still uses invoice 61, so it keeps its used flag.
        String other = records().replace("\"pmct_paymentapply\":[", """
                "pmct_paymentapply":[{"id": 520, "billstatus": "C", "entryentity": [{"subentryentity": [
                  {"invoice": {"entity": "pmct_ininvoice", "id": 61}}]}]},""");
        assertTrue(run("unaudit", other, "[]").done);
        // Unaudit zeroes contract 10's totals and clears invoice 60's flag. Invoice 61 keeps its
        // flag because of bill 520.
        assertEquals("0 0.000000", stored("pmct_outcontract", 10, "totalapplyoftaxamount") + " " + stored("pmct_outcontract", 10, "totalapplyamount"));
        assertFalse(Run.stored("pmct_ininvoice", 60).getBoolean("isused"));
        assertTrue(Run.stored("pmct_ininvoice", 61).getBoolean("isused"));

        // With no earlier prepay bill, the remaining deductible amount is 0, so deducting 100
        // during audit is an error.
        Runner.Result deducted = run("audit", RECORDS, "[]", "\"billstatus\": \"A\"", "\"billstatus\": \"B\"",
                "\"id\": 501, \"seq\": 1,", "\"id\": 501, \"seq\": 1, \"thisprepaydeduction\": 100,");
        assertEquals(List.of("bill 500 Error: 【合同：合同A】的“剩余可抵扣金额”为¥0.00，“本次预付款抵扣”汇总值¥100.00不可大于“剩余可抵扣金额”¥0.00。"),
                deducted.messages);
    }

    @Test
    void submitAndAuditCheckTheBillsAfterOneWithoutEntries() {
        // Bill 499, which has no entries, runs first. Bill 500 is still checked and yields the
        // same warning, and on audit the same error, as when it runs alone.
        assertEquals(List.of("bill 500 Warning: 合同A：“进度款”对应的任务还未完成，是否发起付款申请？"),
                run("submit", RECORDS, CLOUD, "{\"id\": 500,", EMPTY).messages);
        assertEquals(List.of("bill 500 Error: 【合同：合同A】的“剩余可抵扣金额”为¥0.00，“本次预付款抵扣”汇总值¥100.00不可大于“剩余可抵扣金额”¥0.00。"),
                run("audit", RECORDS, "[]", "{\"id\": 500,", EMPTY, "\"billstatus\": \"A\"", "\"billstatus\": \"B\"",
                        "\"id\": 501, \"seq\": 1,", "\"id\": 501, \"seq\": 1, \"thisprepaydeduction\": 100,").messages);
    }

    @Test
    void unauditIsRefusedWhileFollowedPaidOffOrReferenced() {
        // Bill 500 is audited and paid off, and register 900 references cont record 501. Because
        // of that register, run also adds the push link, so each of the three guards reports.
        Runner.Result result = run("unaudit", RECORDS, CLOUD, "\"billstatus\": \"A\"", "\"billstatus\": \"C\", \"billpayoff\": true",
                "\"bos_org\": [", """
                        "pmct_paymentapplycont": [{"id": 501}],
                        "pmct_paymentregister": [{"id": 900, "billname": "登记1", "entryentity": [{"payapplyno": {"entity": "pmct_paymentapplycont", "id": 501}}]}],
                        "bos_org": [""");
        assertEquals(List.of("bill 500 Error: 存在下推单据，不允许反审核。",
                "bill 500 Error: 已进行”整单付款确认“或“付款初始化”处理，无法反审核。",
                "bill 500 Error: 当前付款申请单关联了付款登记 “登记1”，不能反审核。"), result.messages);
        assertFalse(result.done);
    }

    @Test
    void payConfirmAndPayInitNeedAnAuditedBillNotYetPaidOff() {
        // A bill in status A cannot be confirmed. From status C, confirmation sets billpayoff and
        // entry 502's payoff.
        assertEquals(List.of("bill 500 Error: 付款申请单不为已审核状态，“整单付款确认”的付款申请单必须是已审核状态，请重新选择。"),
                run("billpayconfirm", RECORDS, CLOUD).messages);
        assertTrue(run("billpayconfirm", RECORDS, CLOUD, "\"billstatus\": \"A\"", "\"billstatus\": \"C\"").done);
        DynamicObject confirmed = Run.stored("pmct_paymentapply", 500);
        assertTrue(confirmed.getBoolean("billpayoff") && confirmed.getDynamicObjectCollection("entryentity").get(1).getBoolean("payoff"));
        // Pay init on the stored, already confirmed bill is refused.
        assertEquals(List.of("bill 500 Error: 付款申请单已”整单付清“，不可再进行”付款初始化“操作。"),
                run("payinit", records(), CLOUD).messages);

        assertTrue(run("payinit", RECORDS, CLOUD, "\"billstatus\": \"A\"", "\"billstatus\": \"C\"").done);
        DynamicObject initialised = Run.stored("pmct_paymentapply", 500);
        assertTrue(initialised.getBoolean("init"));
        // Pay init from fresh records sets allpaidamount to payableamount 1500 and entry 502's
        // entrypaidamount to its 500.
        assertEquals("1500 500", initialised.getString("allpaidamount") + " "
                + initialised.getDynamicObjectCollection("entryentity").get(1).getString("entrypaidamount"));
    }

    @Test
    void deleteRemovesCloudInvoicesAndReleasesRegisteredOnes() {
        // Delete removes the cloud record whose bills name application 500.
        assertTrue(run("delete", RECORDS, "[{\"serialNo\": \"S60\", \"bills\": [{\"billId\": \"500\", \"entityId\": \"pmct_paymentapply\"}]}]").done);
        assertEquals("[]", cloud());
        // Invoice 60, whose invoicesourceid is 500, is deleted.
        assertNull(Run.stored("pmct_ininvoice", 60));
        DynamicObject released = Run.stored("pmct_ininvoice", 61);
        assertFalse(released.getBoolean("isclaimed"));
        assertNull(released.getDynamicObject("contract"));
        // Invoice 61 is released from contract 11, so the contract's invoice totals drop by 500
        // and 450: 800 - 500 = 300 and 700 - 450 = 250.
        assertEquals("300 250", stored("pmct_outcontract", 11, "totalinvoiceoftaxamount") + " " + stored("pmct_outcontract", 11, "totalinvoiceamount"));

        // The cloud does not know the invoice: its reply is logged and the delete goes on.
        assertTrue(run("delete", RECORDS, "[]").done);
        assertNull(Run.stored("pmct_ininvoice", 60));
    }
}
