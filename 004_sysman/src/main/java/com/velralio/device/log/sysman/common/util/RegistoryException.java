package com.velralio.device.log.sysman.common.util;

/**
 *  registoryException
 */
public class RegistoryException extends RuntimeException {

	/**
	 * This is unchecked, so the throws clauses in RegUtils do not force callers to catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param e exception
	 */
	public RegistoryException(Exception e) {
		super(e);
	}

	public RegistoryException() {
	}
	/**
	 * @param message message of exception
	 * @param cause     Throwable
	 */
	public RegistoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
