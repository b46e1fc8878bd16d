/*
 * Tests InInvoiceOp on incoming invoice 1 and OutInvoiceOp on outgoing invoices. The contracts are
 * outgoing contract 10 with status 01, outgoing contract 11 with status 04, and income contract 20
 * on project 5. The helpers in and out splice the invoice fields, operation key and options into
 * one request, and totals reads a contract's invoice totals from the stored records. The
 * assertions cover how audit, unaudit, claim and unclaim move those totals, the guards that refuse
 * an operation, and how a red invoice marks the blue invoice it offsets.
 */
package kd.pmgt.pmct.opplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.opplugin.Run;

class InvoiceOpTest {
    private static final String CONTRACTS = """
            "pmct_outcontract": [{"id": 10, "contstatus": "01", "totalinvoiceoftaxamount": 1000, "totalinvoiceamount": 900},
                                 {"id": 11, "contstatus": "04"}],
            "pmct_incontract": [{"id": 20, "project": {"entity": "bd_project", "id": 5}, "totalinvoiceoftaxamount": 100}],
            "bd_project": [{"id": 5}, {"id": 6}],
            "bos_user": [{"id": 7}]""";

    private static Runner.Result in(String invoice, String key, String options) {
        return Run.run("""
                {"records": {%s, "pmct_ininvoice": [{"id": 1, "billno": "IN-1", %s}]},
                 "operation": {"entity": "pmct_ininvoice", "key": "%s", "plugin": "kd.pmgt.pmct.opplugin.invoice.InInvoiceOp",
                   "options": {%s}, "ids": [1]}}""".formatted(CONTRACTS, invoice, key, options));
    }

    private static Runner.Result out(String invoices, String key, String options) {
        return Run.run("""
                {"records": {%s, "pmct_outinvoice": [%s]},
                 "operation": {"entity": "pmct_outinvoice", "key": "%s", "plugin": "kd.pmgt.pmct.opplugin.invoice.OutInvoiceOp",
                   "options": {%s}, "ids": [1]}}""".formatted(CONTRACTS, invoices, key, options));
    }

    /**
     * Reads income contract 20 for pmct_incontract and outgoing contract 10 otherwise.
     * toPlainString keeps the totals free of exponent notation.
     */
    private static String totals(String entity) {
        DynamicObject contract = Run.stored(entity, entity.equals("pmct_incontract") ? 20 : 10);
        return contract.getBigDecimal("totalinvoiceoftaxamount").toPlainString() + "/"
                + contract.getBigDecimal("totalinvoiceamount").toPlainString();
    }

    /**
     * Ties invoice 1 to contract 10 with 113 taxed and 100 untaxed.
     */
    private static final String LINKED = "\"contract\": {\"entity\": \"pmct_outcontract\", \"id\": 10}, "
            + "\"totaloftaxamount\": 113, \"totalamount\": 100";

    @Test
    void inInvoiceAuditAndUnauditMoveTheContractTotalsWithinTheirGuards() {
        // Audit adds 113/100 to 1000/900, giving 1113/1000. Unaudit on fresh records subtracts
        // instead, giving 887/800.
        assertTrue(in(LINKED + ", \"billstatus\": \"B\"", "audit", "").done);
        assertEquals("1113/1000", totals("pmct_outcontract"));
        assertTrue(in(LINKED + ", \"billstatus\": \"C\"", "unaudit", "").done);
        assertEquals("887/800", totals("pmct_outcontract"));

        // An invoice with source 04 is refused unaudit.
        Runner.Result imported = in(LINKED + ", \"source\": \"04\"", "unaudit", "");
        assertEquals(List.of("bill 1 Error: IN-1：外部导入的发票不允许进行反审核操作。"), imported.messages);
        assertFalse(imported.done);
        // Contract 11 with status 04 blocks audit.
        Runner.Result closed = in("\"contract\": {\"entity\": \"pmct_outcontract\", \"id\": 11}", "audit", "");
        assertEquals(List.of("bill 1 Error: 合同已关闭，不允许进行审核，反审核等操作。"), closed.messages);
        assertFalse(closed.done);
    }

    @Test
    void inInvoiceSubmitNeedsAContractOnceUsed() {
        // A used amount without a contract is refused, and the same invoice linked to contract 10
        // passes.
        assertEquals(List.of("bill 1 Error: 累计使用金额已填写，请关联支出合同。"), in("\"totaluseamt\": 500", "submit", "").messages);
        assertTrue(in(LINKED + ", \"totaluseamt\": 500", "submit", "").done);
    }

    @Test
    void inInvoiceClaimAndReceiveStepsSaveTheInvoice() {
        // The project_id option becomes the invoice's project, and the invoice is marked claimed.
        assertTrue(in("\"totaloftaxamount\": 113", "noncontclaim", "\"project_id\": 6").done);
        DynamicObject invoice = Run.stored("pmct_ininvoice", 1);
        assertEquals(6, invoice.getLong("project"));
        assertTrue(invoice.getBoolean("isclaimed"));

        // Unclaim clears the contract, zeroes totaluseamt and subtracts 113/100 from contract 10.
        assertTrue(in(LINKED + ", \"isclaimed\": true, \"totaluseamt\": 50", "unclaim", "").done);
        invoice = Run.stored("pmct_ininvoice", 1);
        assertEquals(null, invoice.getDynamicObject("contract"));
        assertEquals(0, invoice.getBigDecimal("totaluseamt").signum());
        assertEquals("887/800", totals("pmct_outcontract"));

        // The receiver_id and receive_date options fill receiver and receivedate.
        assertTrue(in("\"billstatus\": \"C\"", "receive", "\"receiver_id\": 7, \"receive_date\": 1766534400000").done);
        invoice = Run.stored("pmct_ininvoice", 1);
        assertEquals(7, invoice.getLong("receiver"));
        assertEquals(1766534400000L, invoice.getDate("receivedate").getTime());
        assertTrue(invoice.getBoolean("isreceived"));

        Runner.Result unreceive = in("\"isreceived\": false", "unreceive", "");
        assertEquals(List.of("bill 1 Error: 未收实票不能取消收票。"), unreceive.messages);
        assertFalse(unreceive.done);
        assertTrue(in("\"isreceived\": true, \"receiver\": {\"entity\": \"bos_user\", \"id\": 7}", "unreceive", "").done);
        assertFalse(Run.stored("pmct_ininvoice", 1).getBoolean("isreceived"));
    }

    @Test
    void outInvoiceRedAuditMarksTheBlueInvoiceOnceOffsetExactly() {
        // Blue invoice 2 of 100 already lists red invoice 3, and each case fills in red 3's
        // amount.
        String blue = """
                {"id": 2, "totaloftaxamount": 100, "invoicestatus": "1",
                 "reverseinvoice": [{"fbasedataid": {"entity": "pmct_outinvoice", "id": 3}}]},
                {"id": 3, "totaloftaxamount": %s}""";
        String red = """
                {"id": 1, "totaloftaxamount": -30, "totalamount": -27, "contract": {"entity": "pmct_incontract", "id": 20},
                 "reverseinvoice": [{"fbasedataid": {"entity": "pmct_outinvoice", "id": 2}}]},""";
        // -30 and -70 offset 100 exactly, so the blue invoice turns status 3 and red 1 is appended
        // after 3. Contract 20 goes from 100/0 to 70/-27.
        assertTrue(out(red + blue.formatted(-70), "audit", "").done);
        DynamicObject blueInvoice = Run.stored("pmct_outinvoice", 2);
        assertEquals("3", blueInvoice.getString("invoicestatus"));
        assertEquals(List.of(3L, 1L), blueInvoice.getDynamicObjectCollection("reverseinvoice").stream()
                .map(row -> row.getLong("fbasedataid")).toList());
        assertEquals("70/-27", totals("pmct_incontract"));

        // -30 and -60 leave 10 open. Red 1 is still appended, giving two rows, but the status
        // stays 1.
        assertTrue(out(red + blue.formatted(-60), "audit", "").done);
        assertEquals("1", Run.stored("pmct_outinvoice", 2).getString("invoicestatus"));
        assertEquals(2, Run.stored("pmct_outinvoice", 2).getDynamicObjectCollection("reverseinvoice").size());

        // Audited, unaudited and audited again, a red invoice of half the blue one is recorded
        // and counted once.
        assertTrue(out("""
                {"id": 1, "totaloftaxamount": -50, "reverseinvoice": [{"fbasedataid": {"entity": "pmct_outinvoice", "id": 2}}]},
                {"id": 2, "totaloftaxamount": 100, "invoicestatus": "1"}""", "audit", "").done);
        // Each run starts from the records stored by the run before it.
        for (String key : List.of("unaudit", "audit")) {
            assertTrue(Run.run("""
                    {"records": %s, "operation": {"entity": "pmct_outinvoice", "key": "%s",
                      "plugin": "kd.pmgt.pmct.opplugin.invoice.OutInvoiceOp", "ids": [1]}}""".formatted(Run.records(), key)).done);
        }
        // After audit, unaudit and audit again, red 1 appears once in the list, and -50 still
        // leaves the status at 1.
        assertEquals("1", Run.stored("pmct_outinvoice", 2).getString("invoicestatus"));
        assertEquals(1, Run.stored("pmct_outinvoice", 2).getDynamicObjectCollection("reverseinvoice").size());
    }

    @Test
    void outInvoiceClaimLinksTheIncomeContractAndUnclaimReleasesIt() {
        String invoice = "{\"id\": 1, \"totaloftaxamount\": 50, \"totalamount\": 45%s}";
        // Claim takes contract 20 from the options and project 5 from that contract, and adds
        // 50/45 to 100/0, giving 150/45.
        assertTrue(out(invoice.formatted(""), "claim", "\"contract_id\": 20").done);
        DynamicObject claimed = Run.stored("pmct_outinvoice", 1);
        assertEquals(20, claimed.getLong("contract"));
        assertEquals(5, claimed.getLong("project"));
        assertEquals("150/45", totals("pmct_incontract"));

        // Unclaim on fresh records subtracts 50/45 from 100/0, giving 50/-45, and clears
        // isclaimed.
        assertTrue(out(invoice.formatted(", \"contract\": {\"entity\": \"pmct_incontract\", \"id\": 20}, \"isclaimed\": true"),
                "unclaim", "").done);
        assertFalse(Run.stored("pmct_outinvoice", 1).getBoolean("isclaimed"));
        assertEquals("50/-45", totals("pmct_incontract"));
    }
}
