/*
 * Holds notification result codes and a validation error marker as constants; instances wrapping
 * one code can only be created inside this class.
 */
package com.velralio.device.log.notification.common.util;

public class InquiryCode {
	public static final String NOTIFICATOR_SUCCESS = "2040";
	public static final String NOTIFICATOR_FAILED = "2140";
	public static final String VALIDATION_ERROR = "ParameterInvalid.";

	private String code;

	/**
	 * コンストラクタ
	 * @param code 問い合わせコード
	 */
	private InquiryCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
