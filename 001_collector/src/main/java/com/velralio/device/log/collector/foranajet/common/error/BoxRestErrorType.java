/*
 * Pairs each REST API error case with an integer code, a Spring HttpStatus and a dotted message
 * string. Codes below 1000 equal the HTTP status number. Codes from 1101 up are field validation
 * errors that still answer with 400, or with 404 for ERROR_DEVICENO_NOT_FOUND. NO_ERROR carries an
 * empty message. search maps a code back to its constant and never yields null.
 */
package com.velralio.device.log.collector.foranajet.common.error;

import org.springframework.http.HttpStatus;

/**
 * BoxのREST APIインタフェースにて発生するエラー情報
 */
public enum BoxRestErrorType {

	/** NO_ERROR */
	NO_ERROR(200, HttpStatus.OK, ""),
	/** Bad Request */
	ERROR_BAD_REQUEST_BODY_NOT_JSON(400, HttpStatus.BAD_REQUEST, "error.bad_request.body_not_json"),
	/** Not Found(リソースが見つからない場合) */
	ERROR_NOT_FOUND(404, HttpStatus.NOT_FOUND, "error.not_found"),
	/** Method Not Allowed */
	ERROR_METHOD_NOT_ALLOWED(405, HttpStatus.METHOD_NOT_ALLOWED, "error.method_not_allowed"),
	/** Request Timeout */
	ERROR_TIMEOUT(408, HttpStatus.REQUEST_TIMEOUT, "error.request_timeout"),
	/** Internal Error(その他発生) */
	ERROR_INTERNAL_ERROR(500, HttpStatus.INTERNAL_SERVER_ERROR, "error.internal_server_error"),
	/** 固有情報不正 */
	ERROR_SERIALNO_BLANK(1101, HttpStatus.BAD_REQUEST, "error.serialno.blank"),
	/** 固有情報不正 */
	ERROR_SERIALNO_TOO_LONG(1102,  HttpStatus.BAD_REQUEST, "error.serialno.too_long"),
	/** 種別情報不正 */
	ERROR_TYPE_INVALID(1201, HttpStatus.BAD_REQUEST, "error.type.invalid"),
	/** ログ情報不正 */
	ERROR_LOG_BLANK(1202, HttpStatus.BAD_REQUEST, "error.log.blank"),
	/** ログ要素数不正 */
	ERROR_LOG_TOO_MANY_ELEMENTS(1203, HttpStatus.BAD_REQUEST, "error.log.too_many_elements"),
	/** ログが長すぎる */
	ERROR_LOG_TOO_LONG(1204, HttpStatus.BAD_REQUEST, "error.log.too_long"),
	
	/** deviceNoが見つからない */
	ERROR_DEVICENO_NOT_FOUND(1205, HttpStatus.NOT_FOUND, "error.device_no.not_found");
	
	
	/** error code*/
	private int code;
	/** http status */
	private HttpStatus httpStatus;
	/** error message */
	private String message;
	
	/**
	 * constructor
	 * @param code エラーコード
	 * @param httpStatus Httpステータスコード
	 * @param message エラーメッセージ
	 */
	BoxRestErrorType(int code, HttpStatus httpStatus, String message) {
		this.code = code;
		this.httpStatus = httpStatus;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public HttpStatus getHttpStatus(){
		return httpStatus;
	}
	
	public String getMessage(){
		return message;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose code matches; all
	 * thirteen codes are distinct, so a match is unique. For example, search(1204) gives
	 * ERROR_LOG_TOO_LONG with status 400, while search(999) matches nothing.
	 */
	public static BoxRestErrorType search(int code) {
		for(BoxRestErrorType et : BoxRestErrorType.values()) {
			if(et.code == code) {
				return et;
			}
		}
		// An unknown code falls back to the 500 internal error, unlike BoxErrorType.search, which
		// returns null when nothing matches.
		return ERROR_INTERNAL_ERROR;
	}
}
