package com.velralio.device.log.collector.foranajet.common.error;

import java.io.Serializable;

/**
 * Box用エラー処理
 */
public class BoxException extends Exception implements Serializable{

	/** Serial number ver*/
	private static final long serialVersionUID = 1L;
	
	/** box error type */
	private BoxErrorType errorType;
	
	/**
	 * Constructor for exception
	 * @param errorType Error information
	 * @param description Error message of exception
	 */
	public BoxException(BoxErrorType errorType, String description) {
		// The description becomes the exception message, which getErrorDescription() returns.
		super(description);
		this.errorType = errorType;
	}
	
	/**
	 * Constructor for exception
	 * @param errorType Error information
	 * 
	 */
	public BoxException(BoxErrorType errorType) {
		// With no description, getErrorDescription() returns null.
		super();
		this.errorType = errorType;
	}
	
	/**
	 * return error type information
	 * @return errorType
	 */
	public BoxErrorType getErrorType() {
		return errorType;
	}
	
	/**
	 * return Error message of exception
	 * @return String Error description
	 */
	public String getErrorDescription() {
		return super.getMessage();
	}
}
