/*
 * Stand-in of the platform's serializer of data entities to text (for page caches): each entity
 * is written as a JSON object of its values (a referenced record by its id, entry rows as arrays)
 * and read back as entities of the type given.
 */
package kd.bos.servicehelper.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object dataEntity : dataEntities) {
            array.add(plain((DynamicObject) dataEntity));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] dataEntities = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            dataEntities[i] = Metadata.toObject(type, array.getJSONObject(i));
        }
        return dataEntities;
    }

    private static Map<String, Object> plain(DynamicObject dataEntity) {
        Map<String, Object> values = new LinkedHashMap<>();
        dataEntity.values().forEach((name, value) -> values.put(name, plainValue(value)));
        return values;
    }

    private static Object plainValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = ((DynamicObjectCollection) value).stream()
                .map(DynamicObjectSerializeUtil::plain).collect(Collectors.toList());
            return rows;
        }
        return value;
    }
}
