/*
 * Shared log helper: each level method refreshes the elapsed time in the MDC and then writes to
 * the logger named StandardLog. Together with the filter, the constants give the MDC keys and
 * result values that the log entries carry. updateRuntime depends on start_time having been set
 * earlier on the same thread as a millisecond string.
 */
package com.velralio.device.log.notification.webui.controller;

import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 共通ログ出力クラス
 * 
 */
public class StandardLog {

    /** IPアドレス。 */
    public static final String IP_ADDRESS = "ip";

    /** アプリ名。 */
    public static final String APP_NAME = "app_name";

    /** HTTPリクエストヘッダ User-Agent。 */
    public static final String AGENT = "agent";

    /** HTTPリクエストヘッダ X-Request-ID。 */
    public static final String REQUEST_ID = "X-Request-Id";

    /** HTTPリクエストヘッダ X-Unique-ID。 */
    public static final String UNIQUE_ID = "X-Unique-Id";

    /** HTTPメソッド。 */
    public static final String METHOD = "method";

    /** URL。 */
    public static final String ACTION = "action";

    /** 処理結果。 */
    public static final String RESULT = "result";

    /** 処理結果SUCCESS。 */
    public static final String RESULT_SUCCESS = "SUCCESS";
    /**
     * 処理結果FAILED。
     */
    public static final String RESULT_FAILED = "FAILED";

    /**ユーザー名*/
    public static final String USER_ID = "user_id";

    /** トータル処理時間(単位はms。基本 String に変換して渡ことを想定しているが、ここは Long のままで良い)。 */
    public static final String TOTAL_RUNTIME = "total_runtime";

    /** StartTime **/
    public static final String START_TIME = "start_time";

    /**
     * 
     * ログレベル
     * 
     */
    public static enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL
    }

    public static void updateRuntime() {
        if (null != MDC.get(START_TIME)) {
            // Elapsed time is now minus start; for example, a start of "1000" and a current time
            // of 1250 store 250. A start value that is not numeric throws NumberFormatException.
            long time = System.currentTimeMillis() - Long.parseLong((String) MDC.get(START_TIME));
            // The value is stored as a Long object, not a String, in the JBoss MDC; when
            // start_time is absent, any earlier total_runtime is left unchanged.
            MDC.put(TOTAL_RUNTIME, time);
        }
    }

    /**
     * This logger is separate from the AccessLog logger, so the two can be routed and filtered on
     * their own.
     */
    private static final Logger logger = LoggerFactory.getLogger("StandardLog");

    /**
     * 指定されたログレベルが出力対象となるか否かを返す。
     * 
     * @param level ログレベル
     * @return 出力対象の場合, true を返す。そうでない場合, false を返す。
     */
    public static boolean isEnabled(Level level) {
        // A null level throws NullPointerException at the switch.
        switch (level) {
            case TRACE:
                return logger.isTraceEnabled();
            case DEBUG:
                return logger.isDebugEnabled();
            case INFO:
                return logger.isInfoEnabled();
            case WARN:
                return logger.isWarnEnabled();
            case ERROR:
                return logger.isErrorEnabled();
            // FATAL is reported as enabled even when error output is turned off in the
            // configuration.
            case FATAL:
                return true; // 常に true
            default:
                return false;
        }
    }

    // DEBUG
    public static void debug(String msg) {
        updateRuntime();
        logger.debug(msg);
    }

    public static void debug(String format, Object... args) {
        updateRuntime();
        // The message is built with String.format, using % specifiers rather than slf4j {}
        // placeholders, even when DEBUG output is off.
        logger.debug(String.format(format, args));
    }


    // FATAL
    public static void fatal(String msg) {
        updateRuntime();
        // SLF4J has no FATAL level, so fatal messages are written at ERROR.
        logger.error(msg);
    }

    public static void fatal(String msg, Throwable t) {
        updateRuntime();
        logger.error(msg, t);
    }

    // ERROR
    public static void error(String msg) {
        updateRuntime();
        logger.error(msg);
    }

    public static void error(String msg, Throwable t) {
        updateRuntime();
        logger.error(msg, t);
    }

    // INFO
    public static void info(String msg) {
        updateRuntime();
        logger.info(msg);
    }

    public static void info(String msg, Throwable t) {
        updateRuntime();
        logger.info(msg, t);
    }

    // WARN
    public static void warn(String msg) {
        updateRuntime();
        logger.warn(msg);
    }

    public static void warn(String msg, Throwable t) {
        updateRuntime();
        logger.warn(msg, t);
    }

}
