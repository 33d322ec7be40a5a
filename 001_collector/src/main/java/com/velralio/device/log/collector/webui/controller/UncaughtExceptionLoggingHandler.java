/*
 * Logs an uncaught throwable through StandardLog at error level, then passes it on to a wrapped
 * parent handler.
 */
package com.velralio.device.log.collector.webui.controller;

/**
 * <pre>
 * Exception handler
 * </pre>
 *
 *
 */
public class UncaughtExceptionLoggingHandler
    implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler parent;

    public UncaughtExceptionLoggingHandler(
        Thread.UncaughtExceptionHandler parentHandler) {
        this.parent = parentHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A null thread is logged with an empty name instead of failing.
        String threadId = t == null ? "" : t.toString();
        StandardLog.error("Uncaught Exception in thread " + threadId, e);

        // The parent may be null, in which case logging is the only action.
        if (parent != null) {
            parent.uncaughtException(t, e);
        }
    }
}
