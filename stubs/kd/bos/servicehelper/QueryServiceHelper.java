/*
 * Stand-in for the host platform's query service: a flat row of the named fields (a reference
 * reads as its key), from the first stored record that passes the filters.
 */
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entity, filters);
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject row = new DynamicObject(Store.type(entity + ".query"));
        for (String field : fields.split(",")) {
            Object value = found.get(0);
            for (String part : field.trim().split("\\.")) {
                value = value instanceof DynamicObject record ? record.get(part) : null;
            }
            row.values().put(field.trim(), value instanceof DynamicObject record ? record.getPkValue() : value);
        }
        return row;
    }
}
