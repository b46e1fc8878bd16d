/*
 * Runs OutContractSettleValidator on settle bills of contract 10 and checks messages, the done
 * flag and the failure text. The ammountcontrolsettle field on the contract's type sets the
 * control mode. Bill 50 is audited and settles 1200 against a contract total of 1000, and bill 49
 * is a saved bill of the same contract. Contract cost rows can be spliced in to reference a settle
 * bill.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.pmgt.pmct.opplugin.Run;

class OutContractSettleValidatorTest {

    /**
     * mode fills ammountcontrolsettle, costRows the pmco_contractcost array, and ids the
     * operation's bill id list.
     */
    private static Runner.Result run(String mode, String key, String costRows, String ids) {
        return Run.run("""
                {"records": {
                  "pmct_conttype": [{"id": 1, "ammountcontrolsettle": "%s"}],
                  "pmct_outcontract": [{"id": 10, "contracttype": {"entity": "pmct_conttype", "id": 1}}],
                  "pmct_outcontractsettle": [{"id": 49, "billstatus": "A", "contract": {"entity": "pmct_outcontract", "id": 10}},
                     {"id": 50, "billno": "ST-1", "billstatus": "C",
                     "contract": {"entity": "pmct_outcontract", "id": 10},
                     "conttotaloftaxamount": 1000, "totalsettleoftaxamount": 1200}],
                  "pmco_contractcost": [%s]},
                 "operation": {"entity": "pmct_outcontractsettle", "key": "%s",
                   "validator": "kd.pmgt.pmct.opplugin.validator.OutContractSettleValidator", "ids": [%s]}}
                """.formatted(mode, costRows, key, ids));
    }

    /**
     * Mode 1 gives a Warning, which keeps the bill among the valid ones, so the operation still
     * runs. With bills 49 and 50, only 50 is reported.
     */
    @Test
    void remindModeWarnsAndGoesOn() {
        Runner.Result result = run("1", "submit", "", "50");
        assertEquals(List.of("bill 50 Warning: 累计结算金额已超过合同总金额。"), result.messages);
        assertTrue(result.done);
        // Audit goes on past a bill that is not submitted.
        assertEquals(List.of("bill 50 Warning: 累计结算金额已超过合同总金额。"), run("1", "audit", "", "49, 50").messages);
    }

    /**
     * In mode 2 the check's text comes back as the operation's failure, and nothing is done.
     */
    @Test
    void strictModeStopsTheOperation() {
        Runner.Result result = run("2", "audit", "", "50");
        assertFalse(result.done);
        assertEquals("累计结算金额已超出合同总金额。", result.failure);
    }

    /**
     * The mode is 0, yet unaudit is still refused. A contract cost row whose entry names settleid
     * 50 gives a FatalError carrying both bill numbers. Bill 50 is the only bill, so none is left
     * to run.
     */
    @Test
    void unauditReferencedByContractCostIsFatal() {
        Runner.Result result = run("0", "unaudit",
                "{\"id\": 70, \"billno\": \"CC-1\", \"entryentity\": [{\"settleid\": 50}]}", "50");
        assertEquals(List.of("bill 50 FatalError: ST-1：当前单据已被合同成本分摊【CC-1】引用，不能反审核。"), result.messages);
        assertFalse(result.done);
    }
}
