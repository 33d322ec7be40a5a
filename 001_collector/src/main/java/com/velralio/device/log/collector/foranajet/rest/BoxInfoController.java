/*
 * Serves GET /v1/box and answers with a JSON object built from a fixed serial value and the
 * version read from the injected AppData. If serialization fails it falls back to an
 * internal-error body that carries the exception message, and to an empty body with the same
 * status if that also fails.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.rest.entity.BoxInfoEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorResponseEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorsResponseEntity;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * BoxControllerクラスです。<br>
 * アプリの状態及び情報を返すコントローラです。<br>
 *
 */
@RestController
public class BoxInfoController {

	/**
	 * Injected by Spring; only its version is read here.
	 */
	@Autowired
	AppData appData;

	/* ロガー */
	private static AppLogger logger = new AppLogger(BoxInfoController.class);

	/**
	 * アプリ情報の取得メソッドです。<br>
	 * リクエストを受け取り、アプリの状態及び情報を返します。
	 * @param res HttpServletResponse
	 * @return アプリの状態及び情報
	 */
	@RequestMapping(value = "/v1/box", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoxInformation(HttpServletResponse res){
		logger.debug("Received get box information.");

		// A constant literal, so every request reports the same serial value.
		String boxSerialNo = "myShop";
		String boxVersion = appData.getVersion();
		BoxInfoEntity entity = new BoxInfoEntity(boxSerialNo,boxVersion);

		// JSONで返す場合
		HttpHeaders headers = new HttpHeaders();
		String json = "";
		try {
			// A new ObjectMapper is created per request and the JSON is returned as a ready string
			// rather than an object for Spring to convert.
			json = new ObjectMapper().writeValueAsString(entity);
			// The content length is set from the string length of the JSON.
			res.setContentLength(json.length());
			return new ResponseEntity<Object>(json, headers, HttpStatus.OK);
		} catch (JsonProcessingException e) {
			//(本来あり得ない。）JSON生成に失敗した場合、BoxエラーとしてエラーコードとエラーメッセージをResponseEntityにセットして返す
			BoxRestErrorType errorType = BoxRestErrorType.ERROR_INTERNAL_ERROR;
			// Unlike BaseController, the exception message goes into the detail field.
			ErrorResponseEntity errorResponse = new ErrorResponseEntity(errorType.getMessage(),e.getMessage());
			ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorResponse);
			try {
				json = new ObjectMapper().writeValueAsString(errorsResponse);
				res.setContentLength(json.length());
				// Status and message both come from the internal-error type.
				return new ResponseEntity<Object>(json, new HttpHeaders(), errorType.getHttpStatus());
			} catch (JsonProcessingException e1) {
				/*
				 * このパターンは、例外処理→例外処理と処理が動いてしまう為、
				 * 内部エラー（Internal Server Error）を返しておきます。
				 */
				return new ResponseEntity<Object>("", new HttpHeaders(), errorType.getHttpStatus());
			}
		}

	}

}
