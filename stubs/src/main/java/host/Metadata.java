/*
 * Stand-in of the platform's metadata service: reads metadata/<number>.json from the class path,
 * which names each header field with its type and each entry with its fields; base-data fields
 * name the entity they point at. Also converts a raw value (from a seed or a runner command) to the
 * type a property holds.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {

    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /**
     * The form's metadata, or an empty object when there is none. A form over the entity of another
     * number ("entity") has that entity's metadata with its own keys put over it.
     */
    public static JSONObject form(String number) {
        JSONObject meta = FORMS.get(number);
        if (meta == null) {
            meta = read(number);
            if (meta.containsKey("entity")) {
                JSONObject merged = new JSONObject(new java.util.LinkedHashMap<>(form(meta.getString("entity"))));
                merged.putAll(meta);
                meta = merged;
            }
            FORMS.put(number, meta);
        }
        return meta;
    }

    private static JSONObject read(String number) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The entity's status field, which the standard operations submit, unsubmit and audit set: the
     * metadata's "statusField", else "billstatus".
     */
    public static String statusField(String number) {
        String field = form(number).getString("statusField");
        return field == null ? "billstatus" : field;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The entity's type from its metadata; an entity without metadata gets a type without fields,
     * a form over another entity that entity's type.
     */
    public static DynamicObjectType type(String number) {
        String entity = form(number).getString("entity");
        if (entity != null && !entity.equals(number)) {
            return type(entity);
        }
        DynamicObjectType type = TYPES.get(number);
        if (type == null) {
            type = build(number, form(number));
            TYPES.put(number, type);
        }
        return type;
    }

    /** Base data ("basedata": true) gets a base-data type. */
    private static DynamicObjectType build(String number, JSONObject meta) {
        return build(number, meta, meta.getBooleanValue("basedata") ? new BasedataEntityType(number)
            : new MainEntityType(number));
    }

    /**
     * Fills the type from the metadata: a field is "kind" or {"type", "entity", "caption",
     * "mustinput", "default"}; a base-data field becomes a BasedataProp, a multi-base-data field a
     * MulBasedataProp, a combo field a ComboProp (with its default), and each entry gets a row type
     * of its own.
     */
    private static DynamicObjectType build(String number, JSONObject meta, DynamicObjectType type) {
        type.addProperty(new DynamicProperty("id", "long", null, null));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                JSONObject options = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                String kind = def instanceof JSONObject ? options.getString("type") : (String) def;
                String ref = options.getString("entity");
                DynamicProperty property = "basedata".equals(kind) ? new BasedataProp(name, ref)
                    : "mulbasedata".equals(kind) ? new MulBasedataProp(name, ref) : typed(name, kind, ref, options);
                if (options.getString("caption") != null) {
                    property.setDisplayName(new LocaleString(options.getString("caption")));
                }
                property.setMustInput(options.getBooleanValue("mustinput"));
                if (property instanceof ComboProp) {
                    ((ComboProp) property).setDefValue(options.getString("default"));
                }
                type.addProperty(property);
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType rowType = build(name, entries.getJSONObject(name), new EntryType(name));
                type.addProperty(new EntryProp(name, rowType));
            }
        }
        return type;
    }

    /**
     * A property of a plain kind, of the platform's class for it: text, combo (with the options'
     * "items", value -> name), decimal (options "scale", "precision", "datascope"), date.
     */
    private static DynamicProperty typed(String name, String kind, String ref, JSONObject options) {
        switch (String.valueOf(kind)) {
            case "text":
                TextProp text = new TextProp(name);
                if (options.containsKey("maxlength")) {
                    text.setMaxLenth(options.getIntValue("maxlength"));
                }
                return text;
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONObject items = options.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getComboItems().add(new ValueMapItem(value,
                        new LocaleString(String.valueOf(caption)))));
                }
                return combo;
            case "decimal":
                DecimalProp decimal = new DecimalProp(name);
                if (options.containsKey("scale")) {
                    decimal.setScale(options.getIntValue("scale"));
                }
                if (options.containsKey("precision")) {
                    decimal.setPrecision(options.getIntValue("precision"));
                }
                if (options.containsKey("datascope")) {
                    decimal.setDataScope(options.getString("datascope"));
                }
                return decimal;
            case "date":
                return new DateProp(name);
            default:
                return new DynamicProperty(name, kind, ref, null);
        }
    }

    /** The field that shows a record of the entity: its metadata's "displayProp", else name. */
    public static String displayProp(String number) {
        String field = form(number).getString("displayProp");
        return field == null ? "name" : field;
    }

    /**
     * A record of the type from its JSON form; fields the type does not know are kept as they come,
     * but for a nested object, which stands for a referenced record.
     */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        json.forEach((name, raw) -> object.set(name, convert(type.getProperty(name), raw)));
        return object;
    }

    /**
     * The record as one of another type of the same entity, such as one a plugin built at run
     * time: each value is converted to the kind the new type gives it, entry rows included.
     */
    public static DynamicObject retype(DynamicObject record, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        record.values().forEach((name, value) -> {
            DynamicProperty property = type.getProperty(name);
            if (value instanceof DynamicObjectCollection && property != null && property.getItemType() != null
                && "entry".equals(property.getKind())) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(retype(row, property.getItemType())));
                object.set(name, rows);
            } else if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
                object.set(name, value);
            } else {
                object.set(name, convert(property, value));
            }
        });
        return object;
    }

    public static Object convert(DynamicProperty property, Object raw) {
        if (raw instanceof JSONObject && property == null) {
            return toObject(new DynamicObjectType(null), (JSONObject) raw);
        }
        if (raw == null || property == null) {
            return raw instanceof Integer ? Long.valueOf((Integer) raw) : raw;
        }
        String text = raw.toString();
        switch (property.getKind()) {
            case "text":
            case "combo":
                return text;
            case "long":
                return Long.valueOf(text);
            case "integer":
                return Integer.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return raw instanceof Boolean ? raw : "true".equals(text) || "1".equals(text);
            case "date":
                return raw instanceof java.util.Date ? raw
                    : raw instanceof Number ? new java.util.Date(((Number) raw).longValue()) : parseDate(text);
            case "basedata":
                return raw instanceof JSONObject ? toObject(type(property.getRefEntity()), (JSONObject) raw)
                    : raw instanceof Number ? Long.valueOf(((Number) raw).longValue()) : raw;
            case "mulbasedata":
                DynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(property.getItemType());
                (raw instanceof Object[] ? java.util.Arrays.asList((Object[]) raw) : raw instanceof String
                    ? java.util.Arrays.asList(text.split(",")) : (java.util.List<?>) raw).forEach(ref -> {
                    DynamicObject row = new DynamicObject(property.getItemType());
                    row.set("fbasedataid", convert(property.getItemType().getProperty("fbasedataid"), ref));
                    refs.add(row);
                });
                return refs;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                ((JSONArray) raw).forEach(row -> rows.add(toObject(property.getItemType(), (JSONObject) row)));
                return rows;
            default:
                return raw;
        }
    }

    private static java.util.Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
