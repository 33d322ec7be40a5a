package com.velralio.device.log.collector.foranajet.rest.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * エラーレスポンスのEntity
 *
 */
public class ErrorsResponseEntity implements BasicEntity {

    /** エラー情報 */
	private List<ErrorResponseEntity> errors;

	/**
	 * コンストラクタ
	 */
	public ErrorsResponseEntity() {

	}

	/**
	 * コンストラクタ
	 *
	 * @param errors エラー情報
	 */
	public ErrorsResponseEntity(List<ErrorResponseEntity> errors) {
		// The list is kept by reference, so later changes by the caller show through here.
		this.errors = errors;
	}

	/**
	 * コンストラクタ
	 *
	 * @param error エラー情報
	 */
	public ErrorsResponseEntity(ErrorResponseEntity error) {
		// A fresh mutable list is built so a single error can still be serialised as an array.
		this.errors = new ArrayList<>();
		this.errors.add(error);
	}

	/**
	 * エラー情報を取得する。
	 *
	 * @return エラー情報
	 */
    public List<ErrorResponseEntity> getErrors() {
        return errors;
    }
    /**
     *
     * エラー情報を設定する。
     *
     * @param errors エラー情報
     */
    public void setErrors(List<ErrorResponseEntity> errors) {
        this.errors = errors;
    }
}
