/*
 * Stand-in of the platform's serialization helper: objects to JSON text; an object graph written
 * with Java serialization and encoded as base64 text (for page caches), and read back. A data
 * entity is written as its entity number and its values (a referenced record as its id) and read
 * back as a record of that entity.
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
import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;

public final class SerializationUtils {

    private static final String ENTITY_PREFIX = "entity:";

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static String serializeToBase64(Object object) {
        if (object instanceof DynamicObject) {
            DynamicObject dataEntity = (DynamicObject) object;
            JSONObject json = new JSONObject(true);
            dataEntity.values().forEach((name, field) -> json.put(name, field instanceof DynamicObject
                ? ((DynamicObject) field).getPkValue() : field));
            String text = ENTITY_PREFIX + dataEntity.getDynamicObjectType().getName() + ":" + json.toJSONString();
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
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
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        if (decoded.startsWith(ENTITY_PREFIX)) {
            String rest = decoded.substring(ENTITY_PREFIX.length());
            String entity = rest.substring(0, rest.indexOf(':'));
            return Metadata.toObject(Metadata.type(entity), JSON.parseObject(rest.substring(entity.length() + 1)));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
