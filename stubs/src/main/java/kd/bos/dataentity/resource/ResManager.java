/*
 * Stand-in of the platform's multi-language resources: the text given in the code is the text
 * shown, with {0}, {1} ... filled from the arguments.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /** The current user's language. */
    public static String getLanguage() {
        return "zh_CN";
    }
}
