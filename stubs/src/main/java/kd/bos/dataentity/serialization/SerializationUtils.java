/*
 * Stand-in of the platform's serialization helper: objects to JSON text; an object graph written
 * with Java serialization and encoded as base64 text (for page caches), and read back. A data entity
 * is written as the JSON of its entity number and values (referenced records and entry rows nested,
 * a multi-base-data field as the ids it holds), base64-encoded; reading it back builds the entity
 * from its type's metadata, as a seed record is built.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static String serializeToBase64(Object object) {
        if (object instanceof DynamicObject) {
            DynamicObject entity = (DynamicObject) object;
            JSONObject json = new JSONObject(true);
            json.put("entity", entity.getDynamicObjectType().getName());
            json.put("values", toJson(entity));
            return Base64.getEncoder().encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        if (bytes.length > 0 && bytes[0] == '{') {
            JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            String entity = json.getString("entity");
            DynamicObjectType type = entity == null ? new DynamicObjectType(null) : Metadata.type(entity);
            return Metadata.toObject(type, json.getJSONObject("values"));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(DynamicObject entity) {
        JSONObject json = new JSONObject(true);
        entity.values().forEach((name, value) -> {
            DynamicProperty property = entity.getDynamicObjectType().getProperty(name);
            if (value instanceof DynamicObject) {
                json.put(name, toJson((DynamicObject) value));
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                boolean refs = property != null && "mulbasedata".equals(property.getKind());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(refs ? row.getLong("fbasedataid_id") : toJson(row)));
                json.put(name, rows);
            } else {
                json.put(name, value);
            }
        });
        return json;
    }
}
