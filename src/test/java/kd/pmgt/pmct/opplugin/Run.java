package kd.pmgt.pmct.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

    /** The stored records as the runner input's "records" object, to run a next operation on them. */
    public static String records() {
        JSONObject records = new JSONObject();
        for (Store.Raw raw : Store.allRecords()) {
            ((JSONArray) records.computeIfAbsent(raw.entity(), entity -> new JSONArray())).add(Store.toJson(raw));
        }
        return records.toJSONString();
    }
}
