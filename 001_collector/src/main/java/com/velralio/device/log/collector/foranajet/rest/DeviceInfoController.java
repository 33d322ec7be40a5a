/*
 * Serves POST /v1/device with a JSON body: the body is validated, stored through
 * DeviceInfoService, and the reply is 201 with the assigned device number. Validation failures
 * become a 400 response that lists the default message of every error. Any exception thrown during
 * handling, including from the service, becomes an internal-error response carrying the exception
 * message. Each response is serialized by hand with a new ObjectMapper.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.model.DeviceInfoModel;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.rest.entity.DeviceInfoReqEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.DeviceInfoResEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorResponseEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorsResponseEntity;
import com.velralio.device.log.collector.service.DeviceInfoService;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * DeviceInfoControllerクラスです。<br>
 * デバイス情報を登録するコントローラです。<br>
 *
 */

@RestController
public class DeviceInfoController {

        /**
         * Injected by Spring and used only for put.
         */
        @Autowired
        DeviceInfoService service;

        /* ロガー */
        private static AppLogger logger = new AppLogger(DeviceInfoController.class);

        /**
         * デバイス情報の登録メソッドです。<br>
         * リクエストを受け取り、デバイス情報を登録してデバイス番号を返します。
         * @param res HttpServletResponse
         * @return 登録したデバイスの番号
         */
        @RequestMapping(value = "/v1/device", method = RequestMethod.POST
                        , consumes="application/json")
        @ResponseBody
        public ResponseEntity<Object> putDevice(@RequestBody @Valid final DeviceInfoReqEntity request
                        , Errors errors, final HttpServletResponse res){
                logger.debug("Received put device.");
        		
				try {
					DeviceInfoResEntity response;
					// Because an Errors parameter follows the @Valid argument, Spring passes the
					// validation results here instead of throwing, so this check is what rejects
					// bad input.
					if (errors.hasErrors()) {
						//BADリクエストのレスポンス作成
						List<ErrorResponseEntity> errorList = new ArrayList<>();
						// Each error adds one entry, in getAllErrors order, and each is also
						// logged.
						for(ObjectError oe : errors.getAllErrors()){
							logger.error("[E010-17] Validation error="+ oe.getDefaultMessage());
							errorList.add(new ErrorResponseEntity(oe.getDefaultMessage(), ""));
						}
						ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorList);
						String json = new ObjectMapper().writeValueAsString(errorsResponse);
						res.setContentLength(json.length());
						return new ResponseEntity<Object>(json, new HttpHeaders(), HttpStatus.BAD_REQUEST);
					}

					// The request is converted into a model, and the model returned by put
					// supplies the device number; only that number goes back to the client.
					DeviceInfoModel model = this.service.put(new DeviceInfoModel(request));
					response = new DeviceInfoResEntity();
					response.setDeviceNo(model.getDeviceNo());
					
					HttpHeaders headers = new HttpHeaders();
					String json = "";
					try {
						json = new ObjectMapper().writeValueAsString(response);
						
						res.setContentLength(json.length());
						return new ResponseEntity<Object>(json, headers, HttpStatus.CREATED);
					} catch (JsonProcessingException e) {
						// Rethrown so the outer catch builds the same internal-error response.
						throw e;
					}
				} catch (Exception e) {
					// 予期せぬエラーが発生
					BoxRestErrorType errorType = BoxRestErrorType.ERROR_INTERNAL_ERROR;
					// Every Exception lands here, including a serialization failure in the 400
					// branch, which then yields an internal error rather than a bad request.
					ErrorResponseEntity errorResponse = new ErrorResponseEntity(errorType.getMessage(),e.getMessage());
					ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorResponse);
					try {
						String json = new ObjectMapper().writeValueAsString(errorsResponse);
						res.setContentLength(json.length());
						// Status and message come from the internal-error type, and the exception
						// message is the detail.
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
