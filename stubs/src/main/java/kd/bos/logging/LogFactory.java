/*
 * Stand-in of the platform's log factory: logs go to java.util.logging under the class's name,
 * with each "{}" of the message filled from the arguments in turn.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (message, args) -> {
            String text = message;
            for (Object arg : args) {
                text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
            logger.log(Level.INFO, text);
        };
    }
}
