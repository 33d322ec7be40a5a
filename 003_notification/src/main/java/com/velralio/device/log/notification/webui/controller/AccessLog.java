/*
 * Writes access entries at INFO to a logger named AccessLog, first refreshing total_runtime in the
 * MDC through StandardLog.updateRuntime.
 */
package com.velralio.device.log.notification.webui.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLog {

    private static final Logger logger = LoggerFactory.getLogger("AccessLog");

    // INFO
    public static  void info(String msg) {
        StandardLog.updateRuntime();
        logger.info(msg);
    }

    public static  void info(String msg, Throwable t) {
        StandardLog.updateRuntime();
        logger.info(msg, t);
    }

}
