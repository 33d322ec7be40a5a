/*
 * Replaces Spring Boot's default error body with a map whose single key, errors, holds a one-entry
 * list. The entry's message is chosen from the request's HTTP status code through
 * BoxRestErrorType.search. It falls back to the internal-error message when that lookup throws
 * NullPointerException.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorResponseEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;

/**
 * エラー発生時にレスポンスを返します。
 *
 */
public class CustomErrorAttributes extends DefaultErrorAttributes {
	/**
	 * リクエストからのエラー発生時にレスポンスを返します。
	 * @param webRequest
	 * @param options
	 * @return エラー属性
	 */
	@Override
	public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
		Map<String, Object> errorAttributes = new LinkedHashMap<String, Object>();
		List<ErrorResponseEntity> entityList = new ArrayList<ErrorResponseEntity>();
		ErrorResponseEntity entity = new ErrorResponseEntity();

		// Null when the request has no status attribute; T is inferred as Integer, so a value of
		// another type fails here with ClassCastException.
		Integer status = getAttribute(webRequest, "javax.servlet.error.status_code");
		try {
			entity.setMessage(BoxRestErrorType.search(status).getMessage());
		} catch (java.lang.NullPointerException e) {
			entity.setMessage(BoxRestErrorType.ERROR_INTERNAL_ERROR.getMessage());
			// The detail carries the exception's message, which may be null.
			entity.setDetail(e.getMessage());
		}
		entityList.add(entity);
		errorAttributes.put("errors", entityList);

		return errorAttributes;
	}

	/**
	 * @param requestAttributes リクエストの属性
	 * @param name 名前
	 * @return 名前の指定された属性
	 */
	private <T> T getAttribute(RequestAttributes requestAttributes, String name) {
		return (T) requestAttributes.getAttribute(name, RequestAttributes.SCOPE_REQUEST);
	}
}
