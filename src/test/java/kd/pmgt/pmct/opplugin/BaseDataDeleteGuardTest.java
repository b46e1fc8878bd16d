/*
 * Runs delete operations on base-data entities through the test runner and checks which records
 * are refused and which are removed. Each test seeds records and invokes the named operation
 * plugin on two ids. It then reads the store to confirm that the referenced record survives and
 * the unreferenced one is gone.
 */
package kd.pmgt.pmct.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;

class BaseDataDeleteGuardTest {

    @Test
    void clarificTypeReferencedStaysUnreferencedIsDeleted() {
        Runner.Result result = Run.run("""
                {"records": {
                  "pmct_clarifictype": [{"id": 1}, {"id": 2}],
                  "pmct_clarification": [{"id": 5, "entryentity": [{"type": {"entity": "pmct_clarifictype", "id": 1}}]}]},
                 "operation": {"entity": "pmct_clarifictype", "key": "delete",
                   "plugin": "kd.pmgt.pmct.opplugin.ClarificTypeOP", "ids": [1, 2]}}
                """);
        // Only id 1 is referenced by the clarification entry, so exactly one error is expected and
        // id 2 is deleted.
        assertEquals(List.of("bill 1 Error: 当前交底类型已被其他单据引用，不能执行删除操作。"), result.messages);
        assertNotNull(Run.stored("pmct_clarifictype", 1));
        assertNull(Run.stored("pmct_clarifictype", 2));
    }

    @Test
    void contTypeBlockedOncePerContractFormOnly() {
        Runner.Result result = Run.run("""
                {"names": {"pmct_outcontract": "支出合同"},
                 "records": {
                  "pmct_conttype": [{"id": 1}, {"id": 2}],
                  "pmct_outcontract": [{"id": 10, "contracttype": {"entity": "pmct_conttype", "id": 1}},
                                       {"id": 11, "contracttype": {"entity": "pmct_conttype", "id": 1}}],
                  "pmct_incontract": [{"id": 20, "contracttype": {"entity": "pmct_conttype", "id": 1}}],
                  "pmct_contdocbill": [{"id": 30, "contracttype": {"entity": "pmct_conttype", "id": 2}}]},
                 "operation": {"entity": "pmct_conttype", "key": "delete",
                   "plugin": "kd.pmgt.pmct.opplugin.ContTypeOp", "ids": [1, 2]}}
                """);
        // The two outgoing contracts referencing type 1 yield one message, and the incoming
        // contract adds a second; a form with no entry in names shows its entity key. The
        // contdocbill reference to type 2 does not block that type's delete.
        assertEquals(List.of("bill 1 Error: 当前合同类型已被单据“支出合同”引用，不能执行删除操作。",
                "bill 1 Error: 当前合同类型已被单据“pmct_incontract”引用，不能执行删除操作。"), result.messages);
        assertNull(Run.stored("pmct_conttype", 2));
    }
}
