/*
 * Stand-in for the host platform's delete service: removes the stored records that pass the filters.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entity, filters);
        found.forEach(record -> Store.delete(entity, record.getPkValue()));
        return found.size();
    }
}
