package kd.pmgt.pmct.opplugin;

import com.alibaba.fastjson.JSON;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs one operation through the runner's Java entry, as the host would, and reads the store after.
 */
public final class Run {
    private Run() {
    }

    public static Runner.Result run(String json) {
        try {
            return Runner.run(JSON.parseObject(json));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject stored(String entity, Object id) {
        return Store.load(entity, id);
    }
}
