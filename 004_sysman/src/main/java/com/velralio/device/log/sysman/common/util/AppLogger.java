/*
 * Wraps the single SLF4J logger named StandardLog for one calling class. Before each call, every
 * method puts that class's simple name into the MDC under callerclass, so the log layout can show
 * which class logged. The MDC entry is per thread and is left in place after the call. fatal logs
 * at error level, so fatal and error look the same in the output. The overloads with a Throwable
 * pass it to SLF4J, which logs the stack trace.
 */
package com.velralio.device.log.sysman.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AppLogger {
	/**
	 * Shared by all instances; only the MDC value tells the callers apart.
	 */
	private final static Logger std_logger = LoggerFactory.getLogger("StandardLog");
	private Class<?> callerClass;
    /**
     * The MDC key the log layout must use to print the caller's class name.
     */
    public final static String CALLER_CLASS  = "callerclass";

	public AppLogger(Class<?> clazz) {
		this.callerClass = clazz;
	}

    public void debug(String msg) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.debug(msg);
    }

    public void debug(String format, Object... args) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	// Uses String.format syntax such as %s, not SLF4J {} placeholders. The string is built
    	// even when debug is off, and a bad format throws IllegalFormatException.
    	std_logger.debug(String.format(format, args));
    }

    /**
     * Maps to error level; SLF4J has no fatal level.
     */
    public void fatal(String msg) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.error(msg);
    }
    public void fatal(String msg, Throwable throwable) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.error(msg, throwable);
    }

    public void error(String msg) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.error(msg);
    }
    public void error(String msg, Throwable throwable) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.error(msg, throwable);
    }


    public void info(String msg) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.info(msg);
    }
    public void info(String msg, Throwable throwable) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.info(msg, throwable);

    }

    public void warn(String msg) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.warn(msg);
    }
    public void warn(String msg, Throwable throwable) {
    	MDC.put(CALLER_CLASS, callerClass.getSimpleName());
    	std_logger.warn(msg, throwable);
    }
}
