/*
 * Base class for REST controllers that turns failures to read the request body into a JSON error
 * response. handleException looks at the cause: an InvalidFormatException is classified by
 * responseInvalidFormat, which subclasses can override using the JSON reference path; other
 * Jackson processing errors map to a body-not-JSON error; anything else is logged and stays an
 * internal error. The chosen BoxRestErrorType supplies both the message in the body and the HTTP
 * status.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorResponseEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorsResponseEntity;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

/**
 * コントローラの抽象スーパークラスです。<br>
 * このクラスでエラーハンドリングを行い、エラーコード、エラーメッセージをレスポンスボディでクライアントに返却します。<br>
 */

public abstract  class BaseController {

	/** ロガー */
	private static AppLogger logger = new AppLogger(BaseController.class);

	/**
	 * JSONのデシリアライズ時の例外発生ハンドル処理です。<br>
	 * 発生要因は以下を想定しています。<br>
	 *  1) リクエストボディのJSONのフォーマットエラー
	 *  2) 値の範囲がプリミティブ型の範囲外の場合
	 * @param ex
	 * @param request ServletWebRequest
	 * @param res HttpServletResponse
	 * @return ResponseEntity
	 * @throws Throwable
	 */
	@ExceptionHandler(HttpMessageNotReadableException.class)
	@ResponseBody
	public ResponseEntity<Object> handleException(final HttpMessageNotReadableException ex,
			final WebRequest request, final HttpServletResponse res) throws Throwable {
		/* レスポンス為のエラーハンドル */
		BoxRestErrorType errorType = BoxRestErrorType.ERROR_INTERNAL_ERROR;

		/* InvalidFormatExceptionを判定 */
		Throwable t = ex.getCause();

		// With no cause, the default internal error is kept.
		if (null != t) {
			// InvalidFormatException is a subclass of JsonProcessingException, so it must be
			// tested first or the override hook would never be reached.
			if (t instanceof InvalidFormatException) {
				/* BoxのRest APIの仕様に応じたエラー情報をセット */
				InvalidFormatException ife = (InvalidFormatException) t;
				errorType = responseInvalidFormat(ife.getPath());

			} else if (t instanceof JsonProcessingException) {
				/* JsonMappingException：一般的なデシリアライズ時の例外、JsonParseException：JSONの構文エラー */
				logger.warn("Json format error.");
				// Covers syntax errors and the other mapping errors that did not match above.
				errorType = BoxRestErrorType.ERROR_BAD_REQUEST_BODY_NOT_JSON;

			} else {
				/* 上のどれにも属さない例外が発生した場合 */
				logger.error("[E010-01] throw=" + t.getMessage(), t);
			}
		}

		try {
			// The detail field is left empty here, so the client gets no exception text.
			ErrorResponseEntity errorResponse = new ErrorResponseEntity(errorType.getMessage(), "");
			ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorResponse);
			String json = new ObjectMapper().writeValueAsString(errorsResponse);
			res.setContentLength(json.length());
			// The JSON is passed as a prepared string with a new header set, and its status comes
			// from the error type.
			return new ResponseEntity<>(json, new HttpHeaders(), errorType.getHttpStatus());
		} catch (JsonProcessingException jpe) {
			/*
			 * このパターンは、例外処理→例外処理と処理が動いてしまう為、
			 * 空のボディを返しておきます。
			 */
			String json = "";
			// If the error body itself cannot be serialized, an empty body is sent with the same
			// status.
			return new ResponseEntity<>(json, new HttpHeaders(), errorType.getHttpStatus());
		}
	}

	/**
	 * JSONのデシリアライズ時の例外に内包されている情報から、<br>
	 * Box REST API仕様であるエラー種別を決定します。<br>
	 * 独自の判定が必要な場合は、サブクラスで処理を記述して下さい。<br>
	 * エラーレスポンスの生成は、サブクラスで記述している処理をベースに作成されます。
	 * @param refList Reference type のリスト
	 * @return エラー種別
	 */
	protected BoxRestErrorType responseInvalidFormat(final List<JsonMappingException.Reference> refList) {
		/* JSONのフォーマットエラー */
		return BoxRestErrorType.ERROR_BAD_REQUEST_BODY_NOT_JSON;
	}

}
