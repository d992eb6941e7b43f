/*
 * Stand-in of the platform's value converter: a value as the type asked for, or the default when it
 * cannot be converted.
 */
package kd.bos.dataentity.entity;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (value == null) {
            return defaultValue;
        }
        String text = value.toString();
        if (type == Boolean.class) {
            return (T) Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
        }
        return defaultValue;
    }
}
