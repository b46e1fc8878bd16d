/*
 * Stand-in for the host platform's metadata cache: the type of each entity, with its display name.
 */
package kd.bos.entity;

import host.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
