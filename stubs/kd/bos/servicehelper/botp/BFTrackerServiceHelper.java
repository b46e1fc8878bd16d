/*
 * Stand-in for the host platform's bill-flow tracker: the target bills stored as linked to the
 * given source bills, by target entity.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Store;

public final class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Store.Link link : Store.links()) {
            if (Store.sameTable(link.source(), entity) && Arrays.asList(ids).contains(link.sourceId())) {
                targets.computeIfAbsent(link.target(), key -> new HashSet<>()).add(link.targetId());
            }
        }
        return targets;
    }
}
