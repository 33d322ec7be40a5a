/*
 * Carries an error's message and detail; the no-argument constructor leaves both null for filling
 * through the setters, while the two-argument constructor sets both at once.
 */
package com.velralio.device.log.collector.foranajet.rest.entity;

/**
 * エラー情報のEntity
 *
 */
public class ErrorResponseEntity implements BasicEntity {

	/** メッセージ */
	private String message;

	/** 詳細 */
	private String detail;

	/**
	 * コンストラクタ
	 */
	public ErrorResponseEntity() {

	}

	/**
	 * コンストラクタ
	 *
	 * @param message メッセージ
	 * @param detail 詳細
	 */
	public ErrorResponseEntity(String message, String detail) {
		this.message = message;
		this.detail = detail;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
