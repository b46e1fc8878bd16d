/*
 * Stand-in for the host platform's record type: the entity's name, the properties its records
 * have been seen with, the entity that each reference property points to, and the display name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();
    private final Map<String, String> refTargets = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(Store.displayName(name));
    }

    public DynamicProperty getProperty(String property) {
        return properties.contains(property) ? new DynamicProperty(property) : null;
    }

    public void addProperty(String property) {
        properties.add(property);
    }

    public String getRefTarget(String property) {
        return refTargets.get(property);
    }

    public void setRefTarget(String property, String entity) {
        refTargets.put(property, entity);
    }
}
