/*
 * Stand-in of the platform's database: records per entity number, in memory, loaded from a JSON
 * seed file (entity number -> list of records). Every data service stand-in reads and writes here.
 * Readers get copies, so a form edits its own data until it saves.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    static void reset() {
        TABLES.clear();
        lastId = 100000L;
    }

    public static void load(File seed) throws IOException {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        for (String entity : json.keySet()) {
            JSONArray records = json.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                save(Metadata.toObject(Metadata.type(entity), records.getJSONObject(i)));
            }
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    /** Ids are kept as Long when they are numbers, so 5, 5L and "5" name one record. */
    static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id instanceof String && ((String) id).matches("-?\\d+") ? Long.valueOf((String) id) : id;
    }

    public static DynamicObject find(String entity, Object id) {
        DynamicObject record = table(entity).get(key(id));
        return record == null ? null : record.copy();
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass = pass && (filter == null || filter.test(record));
            }
            if (pass) {
                found.add(record.copy());
            }
        }
        return found;
    }

    /** Writes the record, giving it a new id when it has none; returns the id. */
    public static Object save(DynamicObject record) {
        Object id = key(record.getPkValue());
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = newId();
            record.set("id", id);
        } else if (id instanceof Long) {
            lastId = Math.max(lastId, (Long) id);
        }
        table(record.getDynamicObjectType().getName()).put(id, record.copy());
        return id;
    }

    public static void delete(String entity, Object id) {
        table(entity).remove(key(id));
    }

    /** The records as they are now, for a transaction to put back. */
    public static Object snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((entity, records) -> tables.put(entity, new LinkedHashMap<>(records)));
        return tables;
    }

    /** Puts the records back as they were at the snapshot. */
    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    public static long newId() {
        return ++lastId;
    }
}
