/*
 * A static logging facade that sends every message to one SLF4J logger named "StandardLog". Before
 * delegating, each logging method puts the CALLER_CLASS key into the thread's MDC, with
 * StandardLog's own class name as the value. Callers can use isEnabled to check a level before
 * building a message.
 */
package com.velralio.device.log.collector.webui.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <pre>
 * Original log utility
 * </pre>
 *
 *
 */
public class StandardLog {

    /**
     * SLF4J has no FATAL level, so the fatal methods log at error and isEnabled treats FATAL
     * specially.
     */
    public enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR, FATAL
    }
    /**
     * These are names of contextual log fields; within this class only CALLER_CLASS is written, by
     * every logging method.
     */
    public static final String IP_ADDRESS = "ip";

    public static final String APP_NAME = "app_name";

    public static final String AGENT = "agent";

    public static final String REQUEST_ID = "X-Request-Id";

    public static final String UNIQUE_ID = "X-Unique-Id";

    public static final String METHOD = "method";

    public static final String ACTION = "action";

    public static final String RESULT = "result";

    public static final String RESULT_SUCCESS = "SUCCESS";

    public static final String RESULT_FAILED = "FAILED";

    public static final String USER_ID = "user_id";

    public static final String CALLER_CLASS = "callerclass";




    /**
     * Because the logger name is fixed, level configuration must target "StandardLog" rather than
     * each caller's class.
     */
    private static final Logger logger = LoggerFactory.getLogger("StandardLog");

    /**
     * Maps each Level to the matching SLF4J check. With the logger set to WARN, DEBUG yields false
     * and ERROR yields true. A null level makes the switch throw NullPointerException.
     */
    public static boolean isEnabled(Level level) {
        switch (level) {
        case TRACE:
            return logger.isTraceEnabled();
        case DEBUG:
            return logger.isDebugEnabled();
        case ERROR:
            return logger.isErrorEnabled();
        case FATAL:
            // FATAL reports true whatever the configured level is.
            return true;
        case INFO:
            return logger.isInfoEnabled();
        case WARN:
            return logger.isWarnEnabled();
        default:
            return false;
        }
    }

    public static void debug(String message) {
        // The value is always StandardLog's class name, not the class that called this method.
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.debug(message);
    }

    public static void debug(String format, Object... args) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        // String.format runs before the debug-level check. For example, format "%d items" with
        // argument 3 becomes "3 items" even when debug output is off.
        logger.debug(String.format(format, args));
    }

    public static void fatal(String message) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        // Fatal messages reach the output at error level, the same as error().
        logger.error(message);
    }

    public static void fatal(String message, Throwable t) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.error(message, t);
    }

    public static void error(String message) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.error(message);
    }

    public static void error(String message, Throwable t) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.error(message, t);
    }

    public static void info(String message) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.info(message);
    }

    public static void info(String message, Throwable t) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.info(message, t);
    }

    public static void warn(String message) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.warn(message);
    }

    public static void warn(String message, Throwable t) {
        MDC.put(CALLER_CLASS, StandardLog.class.getName());
        logger.warn(message, t);
    }
}
