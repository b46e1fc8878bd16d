/*
 * Stand-in for the host platform's database: the stored records of each entity, held in memory
 * by primary key. Entities that share a table (a form and its template) are mapped to one table.
 * A stored record keeps its references as entity and id, so every load reads the referenced
 * records as they are stored then. Also holds the entity display names and the links between
 * bills that the runner's input gives.
 */
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** A stored reference. */
    public record Ref(String entity, Long id) { }

    /** A stored record or entry row: the entity it was saved as and its values. */
    public record Raw(String entity, Map<String, Object> values) { }

    /** A stored link from a source bill to a target bill. */
    public record Link(String source, Long sourceId, String target, Long targetId) { }

    private static final int DEPTH = 4;
    private static Map<String, Map<Long, Raw>> tables = new LinkedHashMap<>();
    private static final Map<String, String> TABLE_OF = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();
    private static long nextId = 1_000_000L;

    private Store() {
    }

    /** Empties the store and fills it from the runner's input. */
    public static void reset(JSONObject input) {
        tables = new LinkedHashMap<>();
        TABLE_OF.clear();
        NAMES.clear();
        TYPES.clear();
        LINKS.clear();
        nextId = 1_000_000L;
        JSONObject tableOf = input.getJSONObject("tables");
        if (tableOf != null) {
            tableOf.forEach((entity, table) -> TABLE_OF.put(entity, table.toString()));
        }
        JSONObject names = input.getJSONObject("names");
        if (names != null) {
            names.forEach((entity, name) -> NAMES.put(entity, name.toString()));
        }
        JSONObject records = input.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                for (Object record : records.getJSONArray(entity)) {
                    Raw raw = fromJson(entity, (JSONObject) record);
                    table(entity).put(toLong(raw.values().get("id")), raw);
                }
            }
        }
        JSONArray links = input.getJSONArray("links");
        if (links != null) {
            for (Object item : links) {
                JSONObject link = (JSONObject) item;
                LINKS.add(new Link(link.getString("source"), link.getLong("sourceId"),
                        link.getString("target"), link.getLong("targetId")));
            }
        }
    }

    public static String displayName(String entity) {
        return NAMES.getOrDefault(entity, entity);
    }

    public static List<Link> links() {
        return LINKS;
    }

    public static boolean sameTable(String entity, String other) {
        return tableName(entity).equals(tableName(other));
    }

    public static synchronized Long nextId() {
        return nextId++;
    }

    public static MainEntityType type(String entity) {
        return (MainEntityType) TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    public static DynamicObjectType entryType(DynamicObjectType parent, String entry) {
        return TYPES.computeIfAbsent(parent.getName() + "." + entry, DynamicObjectType::new);
    }

    /** The stored record, or null when none is stored under that key. */
    public static DynamicObject load(String entity, Object pk) {
        return load(entity, pk, DEPTH);
    }

    /** The stored record, or a new record holding only the key, which a save then inserts. */
    public static DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject record = load(entity, pk);
        if (record == null) {
            record = new DynamicObject(type(entity));
            record.set("id", toLong(pk));
        }
        return record;
    }

    /** Every stored record of the entity's table that passes all filters. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Raw raw : new ArrayList<>(table(entity).values())) {
            DynamicObject record = materialize(raw, type(entity), DEPTH);
            boolean pass = true;
            if (filters != null) {
                for (QFilter filter : filters) {
                    pass = pass && (filter == null || filter.test(record));
                }
            }
            if (pass) {
                found.add(record);
            }
        }
        return found;
    }

    /** Stores the record under its entity, giving it and its entry rows keys where they lack one. */
    public static void save(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", nextId());
        }
        table(record.getDataEntityType().getName()).put(toLong(record.getPkValue()), dematerialize(record));
    }

    public static void delete(String entity, Object pk) {
        table(entity).remove(toLong(pk));
    }

    /** Every stored record or entry row, with the entity it was saved as. */
    public static List<Raw> allRecords() {
        List<Raw> all = new ArrayList<>();
        for (Map<Long, Raw> table : tables.values()) {
            all.addAll(table.values());
        }
        return all;
    }

    /** A copy of the stored state, for restore and for the list of changed records. */
    public static Map<String, Map<Long, Raw>> snapshot() {
        return copy(tables);
    }

    public static void restore(Map<String, Map<Long, Raw>> snapshot) {
        tables = copy(snapshot);
    }

    private static Map<String, Map<Long, Raw>> copy(Map<String, Map<Long, Raw>> from) {
        Map<String, Map<Long, Raw>> copy = new LinkedHashMap<>();
        from.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    /** One line per record added, changed or deleted since the snapshot: entity, id and values. */
    public static List<String> changes(Map<String, Map<Long, Raw>> before) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Raw>> table : tables.entrySet()) {
            Map<Long, Raw> old = before.getOrDefault(table.getKey(), Map.of());
            table.getValue().forEach((id, raw) -> {
                String now = toJson(raw).toJSONString();
                if (!old.containsKey(id) || !toJson(old.get(id)).toJSONString().equals(now)) {
                    lines.add(raw.entity() + " " + id + " " + now);
                }
            });
            old.forEach((id, raw) -> {
                if (!table.getValue().containsKey(id)) {
                    lines.add(raw.entity() + " " + id + " deleted");
                }
            });
        }
        return lines;
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static Long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : new BigDecimal(pk.toString().trim()).longValue();
    }

    private static String tableName(String entity) {
        return TABLE_OF.getOrDefault(entity, entity);
    }

    private static Map<Long, Raw> table(String entity) {
        return tables.computeIfAbsent(tableName(entity), name -> new LinkedHashMap<>());
    }

    private static DynamicObject load(String entity, Object pk, int depth) {
        Raw raw = table(entity).get(toLong(pk));
        return raw == null ? null : materialize(raw, type(entity), depth);
    }

    private static DynamicObject materialize(Raw raw, DynamicObjectType type, int depth) {
        DynamicObject record = new DynamicObject(type);
        raw.values().forEach((name, value) -> {
            type.addProperty(name);
            if (value instanceof Ref ref) {
                type.setRefTarget(name, ref.entity());
                DynamicObject target = depth > 0 ? load(ref.entity(), ref.id(), depth - 1) : null;
                if (target == null) {
                    target = new DynamicObject(type(ref.entity()));
                    target.values().put("id", ref.id());
                }
                value = target;
            } else if (value instanceof List<?> rows) {
                DynamicObjectCollection entry = new DynamicObjectCollection(entryType(type, name));
                for (Object row : rows) {
                    entry.add(materialize((Raw) row, entry.getDynamicObjectType(), depth));
                }
                value = entry;
            }
            record.values().put(name, value);
        });
        return record;
    }

    private static Raw dematerialize(DynamicObject record) {
        Map<String, Object> values = new LinkedHashMap<>();
        record.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection entry) {
                List<Raw> rows = new ArrayList<>();
                for (DynamicObject row : entry) {
                    if (row.getPkValue() == null) {
                        row.set("id", nextId());
                    }
                    rows.add(dematerialize(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject target) {
                value = target.getPkValue() == null ? null
                        : new Ref(target.getDataEntityType().getName(), toLong(target.getPkValue()));
            }
            values.put(name, value);
        });
        return new Raw(record.getDataEntityType().getName(), values);
    }

    private static Raw fromJson(String entity, JSONObject json) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject ref) {
                value = new Ref(ref.getString("entity"), ref.getLong("id"));
            } else if (value instanceof JSONArray rows) {
                List<Raw> entry = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    Raw row = fromJson(entity + "." + field.getKey(), rows.getJSONObject(i));
                    row.values().putIfAbsent("seq", (long) i + 1);
                    entry.add(row);
                }
                value = entry;
            } else if (value instanceof Integer number) {
                value = number.longValue();
            }
            values.put(field.getKey(), value);
        }
        if (values.get("id") == null) {
            values.put("id", nextId());
        }
        values.put("id", toLong(values.get("id")));
        nextId = Math.max(nextId, (Long) values.get("id") + 1);
        return new Raw(entity, values);
    }

    /** The record in the runner's JSON form: a reference as entity and id, an entry as rows. */
    public static JSONObject toJson(Raw raw) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        raw.values().forEach((name, value) -> {
            if (value instanceof Ref ref) {
                JSONObject target = new JSONObject(new LinkedHashMap<>());
                target.put("entity", ref.entity());
                target.put("id", ref.id());
                value = target;
            } else if (value instanceof Collection<?> rows) {
                JSONArray entry = new JSONArray();
                for (Object row : rows) {
                    entry.add(toJson((Raw) row));
                }
                value = entry;
            } else if (value instanceof Date date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            } else if (value instanceof BigDecimal number) {
                value = number.stripTrailingZeros().toPlainString();
            }
            json.put(name, value);
        });
        return json;
    }
}
