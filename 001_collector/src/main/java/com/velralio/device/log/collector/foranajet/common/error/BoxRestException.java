package com.velralio.device.log.collector.foranajet.common.error;

import java.io.Serializable;

/**
 * BoxのREST APIインタフェースにて発生するエラーを通知するためのExceptionクラス
 */
public class BoxRestException extends Exception implements Serializable{

	/** Serial number ver*/
	private static final long serialVersionUID = 1L;
	
	/** box error type */
	private BoxRestErrorType errorType;
	
	/**
	 * Constructor for exception
	 * @param errorType Error information
	 * @param description Error message of exception
	 */
	public BoxRestException(BoxRestErrorType errorType, String description) {
		// The description becomes the exception message, which getErrorDescription() returns.
		super(description);
		this.errorType = errorType;
	}
	
	/**
	 * Constructor for exception
	 * @param errorType Error information
	 * 
	 */
	public BoxRestException(BoxRestErrorType errorType) {
		// With no description, getErrorDescription() returns null.
		super();
		this.errorType = errorType;
	}
	
	/**
	 * return error type information
	 * @return errorType
	 */
	public BoxRestErrorType getErrorType() {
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
