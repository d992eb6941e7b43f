/*
 * Stand-in of the platform's client-protocol encoding: the client sends event arguments
 * URL-encoded (UTF-8), and this decodes them.
 */
package kd.bos.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class KDEncodeUtil {

    private KDEncodeUtil() {
    }

    public static String kdDecoding(String text) {
        try {
            return text == null ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
