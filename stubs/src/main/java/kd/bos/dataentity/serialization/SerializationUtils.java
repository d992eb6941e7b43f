/*
 * Stand-in of the platform's serialization utilities. A data entity is written as the JSON of its
 * entity number and values (referenced records and entry rows nested, a multi-base-data field as
 * the ids it holds), Base64-encoded; reading it back builds the entity from its type's metadata, as
 * a seed record is built.
 */
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The data entity (or null) as Base64 text. */
    public static String serializeToBase64(Object object) {
        JSONObject json = new JSONObject();
        if (object != null) {
            DynamicObject entity = (DynamicObject) object;
            json.put("entity", entity.getDynamicObjectType().getName());
            json.put("values", toJson(entity));
        }
        return Base64.getEncoder().encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The data entity written by serializeToBase64 (null for null). */
    public static Object deSerializeFromBase64(String text) {
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        if (!json.containsKey("entity")) {
            return null;
        }
        String entity = json.getString("entity");
        DynamicObjectType type = entity == null ? new DynamicObjectType(null) : Metadata.type(entity);
        return Metadata.toObject(type, json.getJSONObject("values"));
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
