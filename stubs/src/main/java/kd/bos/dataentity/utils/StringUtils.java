/*
 * Stand-in of the platform's string utilities: null-safe checks.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }
}
