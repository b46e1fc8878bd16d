/*
 * Stand-in for the host platform's main entity type: a record type whose display name comes from
 * the runner's input, else its key.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
