/*
 * Stand-in of the platform's log factory: loggers over java.util.logging, with "{}" placeholders
 * filled from the arguments.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each getLog wraps the JDK logger named after the class; varargs calls fill "{}" left to right,
 * and Throwable forms log SEVERE with the cause attached.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.info(text);
            }

            @Override
            public void error(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.severe(text);
            }

            @Override
            public void error(String message, Throwable cause) {
                logger.log(Level.SEVERE, message, cause);
            }

            @Override
            public void error(Throwable cause) {
                logger.log(Level.SEVERE, cause.getMessage(), cause);
            }

            @Override
            public void error(String message, Object arg) {
                logger.severe(message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))));
            }
        };
    }
}
