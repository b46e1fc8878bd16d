/*
 * Stand-in for the host platform's reference look-up: finds the stored records (entry rows
 * included) that reference a record, one key per referencing entity and property.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        Set<String> found = new LinkedHashSet<>();
        Long id = Store.toLong(pk);
        for (Store.Raw raw : Store.allRecords()) {
            collect(raw.entity(), raw, entity, id, found);
        }
        List<BaseDataRefenceKey> keys = new ArrayList<>();
        found.forEach(key -> keys.add(new BaseDataRefenceKey(key.substring(0, key.indexOf('#')))));
        return keys;
    }

    /**
     * The records of pks that other entities reference, leaving out the references from the
     * ignored entities. The last two arguments are not used by this stand-in.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks,
            List<String> ignoreEntityIds, Set<String> ignoreProperties, Map<String, Object> options) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object pk : pks) {
            getAllRefs(entity, pk).stream()
                    .filter(key -> ignoreEntityIds == null || !ignoreEntityIds.contains(key.getRefEntityKey()))
                    .findFirst().ifPresent(key -> result.put(pk, new BaseDataCheckRefrenceResult(key)));
        }
        return result;
    }

    private static void collect(String owner, Store.Raw raw, String entity, Long id, Set<String> found) {
        raw.values().forEach((name, value) -> {
            if (value instanceof Store.Ref ref && ref.id().equals(id) && Store.sameTable(ref.entity(), entity)) {
                found.add(owner + "#" + name);
            } else if (value instanceof List<?> rows) {
                rows.forEach(row -> collect(owner, (Store.Raw) row, entity, id, found));
            }
        });
    }
}
