/*
 * Stand-in for the host platform's data load service: reads copies of the stored records, so a
 * change lands only through SaveServiceHelper. Whole records are read whatever fields are named.
 */
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** A new record of the entity, not yet stored. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    /** The stored record, or a new one holding only the key when none is stored. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.loadSingle(entity, pk);
    }

    /** The first stored record that passes the filters, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
