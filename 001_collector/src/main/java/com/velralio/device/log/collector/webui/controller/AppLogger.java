/*
 * Wraps two SLF4J loggers and tags each message with the caller's simple class name under the MDC
 * key "callerclass". Calls to fatal and error go to "AppLog" at error level, while debug, info and
 * warn go to "StandardLog". Each method writes the MDC entry before logging and nothing here
 * removes it, so it stays on the thread for later log lines.
 */
package com.velralio.device.log.collector.webui.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AppLogger {
    private final static Logger logger = LoggerFactory.getLogger("AppLog");
    private final static Logger std_logger = LoggerFactory.getLogger("StandardLog");
    /**
     * Must be non-null, or every logging method throws a NullPointerException at getSimpleName.
     */
    private Class<?> callerClass = null;

    public AppLogger(Class<?> clazz){
        callerClass = clazz;
    }

    public void debug(String log){
        MDC.put("callerclass", callerClass.getSimpleName());
        std_logger.debug(log);
    }

    public void debug(String log, Object... args){
        MDC.put("callerclass", callerClass.getSimpleName());
        // The message is built before the level check, so formatting runs even with debug off:
        // "id=%d" with 5 becomes "id=5".
        std_logger.debug(String.format(log, args));
    }

    /**
     * SLF4J has no fatal level, so this logs exactly as error does.
     */
    public void fatal(String log) {
        MDC.put("callerclass", callerClass.getSimpleName());
        logger.error(log);
    }

    public void fatal(String log, Throwable t) {
        MDC.put("callerclass", callerClass.getSimpleName());
        logger.error(log, t);
    }
    
    public void error(String log) {
        MDC.put("callerclass", callerClass.getSimpleName());
        logger.error(log);
    }

    public void error(String log, Throwable t) {
        MDC.put("callerclass", callerClass.getSimpleName());
        logger.error(log, t);
    }

    public void info(String log){
        MDC.put("callerclass", callerClass.getSimpleName());
        std_logger.info(log);
    }

    public void info(String log, Throwable t){
        MDC.put("callerclass", callerClass.getSimpleName());
        std_logger.info(log, t);
    }

    public void warn(String log){
        MDC.put("callerclass", callerClass.getSimpleName());
        std_logger.warn(log);
    }

    public void warn(String log, Throwable t) {
        MDC.put("callerclass", callerClass.getSimpleName());
        std_logger.warn(log, t);
    }
}
