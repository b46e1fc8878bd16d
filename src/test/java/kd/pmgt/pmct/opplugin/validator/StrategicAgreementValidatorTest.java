/*
 * Runs StrategicAgreementValidator on strategic agreement 1 for save, submit and unaudit. Each
 * input gives the agreement record, any other records after it, and a display name for
 * pmct_outcontract. The save and submit checks end the operation with one failure text. The
 * reference check on unaudit leaves a per-bill Error instead.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.Run;

class StrategicAgreementValidatorTest {

    /**
     * others is appended straight after the agreement array, so it must be empty or start with a
     * comma and a further entity array.
     */
    private static Runner.Result run(String key, String agreement, String others) {
        return Run.run("""
                {"names": {"pmct_outcontract": "支出合同模板"},
                 "records": {"pmct_strategicagreement": [%s]%s},
                 "operation": {"entity": "pmct_strategicagreement", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.validator.StrategicAgreementValidator", "ids": [1]}}
                """.formatted(agreement, others, key));
    }

    /**
     * Each case trips one rule: a flagged total of 0, renewal with a blank statement, a delay date
     * equal to the original end date (which counts as too early), a scope row without a supplier,
     * and a leaf price row priced 0. The last case passes because its total is nonzero and its
     * zero-price row is not a leaf.
     */
    @Test
    void saveChecksFlagFieldsDatesScopesAndPrices() {
        assertEquals("协议总价字段不能为空。",
                run("save", "{\"id\": 1, \"isagreementamount\": true, \"agreementamount\": 0}", "").failure);
        assertEquals("续约相关字段不能为空。", run("submit",
                "{\"id\": 1, \"renew\": true, \"agreementdelaydate\": \"2026-05-01\", \"renewstatement\": \"\"}", "").failure);
        assertEquals("协议延迟日期不得早于原协议结束日期。", run("save",
                "{\"id\": 1, \"agreementoridate\": \"2026-05-01\", \"agreementdelaydate\": \"2026-05-01\"}", "").failure);
        assertEquals("已勾选特定范围设置，乙方适用范围不能为空。字段不能为空。", run("save",
                "{\"id\": 1, \"partbscope\": \"B\", \"partbscopeentry\": [{\"supplier\": null}]}", "").failure);
        assertEquals("已填写清单明细，其”含税单价“字段不能为空。", run("save",
                "{\"id\": 1, \"pricedetailentry\": [{\"listnumber\": \"L1\", \"isleaf\": true, \"pricewithtax\": 0}]}", "").failure);
        Runner.Result ok = run("save", "{\"id\": 1, \"isagreementamount\": true, \"agreementamount\": 5, "
                + "\"pricedetailentry\": [{\"listnumber\": \"L1\", \"isleaf\": false, \"pricewithtax\": 0}]}", "");
        assertTrue(ok.done);
    }

    /**
     * A contract document bill that points at the agreement does not block unaudit, but an out
     * contract does. Both point at pmct_strategicagreementf7 id 1. The refusal names 支出合同 rather
     * than the display name 支出合同模板 given for pmct_outcontract.
     */
    @Test
    void unauditRefusedWhileAnotherBillReferencesIt() {
        String agreement = "{\"id\": 1}";
        String docRef = ", \"pmct_contdocbill\": [{\"id\": 8, \"agreement\": {\"entity\": \"pmct_strategicagreementf7\", \"id\": 1}}]";
        assertTrue(run("unaudit", agreement, docRef).done);
        Runner.Result refused = run("unaudit", agreement, docRef
                + ", \"pmct_outcontract\": [{\"id\": 9, \"agreement\": {\"entity\": \"pmct_strategicagreementf7\", \"id\": 1}}]");
        assertEquals(List.of("bill 1 Error: 当前战略协议已被单据“支出合同”引用，不能执行此操作。"), refused.messages);
        assertFalse(refused.done);
    }
}
