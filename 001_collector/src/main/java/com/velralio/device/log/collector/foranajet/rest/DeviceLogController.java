/*
 * Handles a device's POST of a JSON log batch and sends back either no body or a JSON error
 * object. The request is checked in a fixed order: the path's device number must parse and exist,
 * the type must be DEBUG, then the log array and each of its rows must fit the limits. Only a
 * request that passes every check reaches DeviceLogService. Each check throws BoxRestException,
 * and the catch blocks turn it into an error body and an HTTP status. The class also provides the
 * ErrorAttributes bean and, through the base class hook, picks the error for a body Jackson could
 * not map.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.model.DeviceLogModel;
import com.velralio.device.log.collector.foranajet.common.enumlation.LogType;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestException;
import com.velralio.device.log.collector.foranajet.rest.entity.DeviceLogEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorResponseEntity;
import com.velralio.device.log.collector.foranajet.rest.entity.ErrorsResponseEntity;
import com.velralio.device.log.collector.service.DeviceInfoService;
import com.velralio.device.log.collector.service.DeviceLogService;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Device Log REST API.<br>
 *
 */
@RestController
public class DeviceLogController extends BaseController {

	/** Ascii文字ログの最大行数 */
	private static final int LOG_MAX_ARRAY = 64;
	/** log の最大長(ASCII文字) */
	private static final int LOG_MAX_LENGTH = 256;
	
	/**
	 * Checks the parsed device number against the registered devices.
	 */
	@Autowired
	DeviceLogService deviceLogService;
	
	@Autowired
	DeviceInfoService deviceInfoService;
	
	/** logger */
	private static AppLogger logger = new AppLogger(DeviceLogController.class);
	
	/**
	 * A single static instance, so the errorAttributes bean gives back the same object on every
	 * call.
	 */
	private static final CustomErrorAttributes errors = new CustomErrorAttributes();
	
	/**
	 * Errorインスタンスの置き換え。<br>
	 *
	 * @return ErrorAttributesインスタンス
	 */
	@Bean
	public ErrorAttributes errorAttributes() {
		return errors;
	}

	/**
	 * Device Log REST API
	 * 
	 * @param deviceNo
	 * @param request
	 * @param res
	 * @return Response
	 */
	@RequestMapping(value = "/v1/device/{deviceNo}/log", method = RequestMethod.POST, consumes = "application/json")
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody
	ResponseEntity<Object> deviceLog(@PathVariable String deviceNo, @RequestBody DeviceLogEntity request,
			HttpServletResponse res) {

		// Validation steps throw on their first failure, so later checks run only when earlier
		// ones pass.
		logger.debug("Received Device log.");

		try {
			
			/////////////////////////
			// No
			/////////////////////////
			int no = 0;
			try {
				// A value such as "12" becomes 12, and "-5" parses too and is left to the
				// existence check. "abc" or an empty segment throws and is reported as
				// device-not-found, not as a format error.
				no = Integer.parseInt(deviceNo);
			} catch (NumberFormatException e) {
				logger.warn("Illegal deviceNo format.["+deviceNo+"]");
				throw new BoxRestException(BoxRestErrorType.ERROR_DEVICENO_NOT_FOUND);
			}
			boolean existDevice = deviceInfoService.existDevice(no);
			if (!existDevice) {
				logger.warn("Not found deviceNo.["+deviceNo+"]");
				throw new BoxRestException(BoxRestErrorType.ERROR_DEVICENO_NOT_FOUND);
			}
			
			/////////////////////////
			// Type
			/////////////////////////
			if (!LogType.DEBUG.equals(request.getType())) {
				logger.warn("Invalid log type.");
				throw new BoxRestException(BoxRestErrorType.ERROR_TYPE_INVALID);
			}
			/////////////////////////
			// log, the number of elements
			/////////////////////////
			String[] logList = request.getLog();
			// A null array or one with zero elements is rejected as blank before the size limit is
			// checked.
			if (null == logList || 0 >= logList.length) {
				logger.warn("Log empty");
				throw new BoxRestException(BoxRestErrorType.ERROR_LOG_BLANK);
			}
			// At most 64 rows are allowed, so a 65-row batch fails here.
			if (LOG_MAX_ARRAY < logList.length) {
				logger.warn("Out of range log array="+logList.length);
				throw new BoxRestException(BoxRestErrorType.ERROR_LOG_TOO_MANY_ELEMENTS);
			}
			for (int row=0; row < logList.length; row++) {
				// Rows are checked in order, and the first null, empty or too-long row stops the
				// request.
				if (null == logList[row] || 0 >= logList[row].length()) {
					logger.warn("Log empty. row="+row);
					throw new BoxRestException(BoxRestErrorType.ERROR_LOG_BLANK);
				}
				// Length counts Java chars, so 256 is accepted and 257 is rejected.
				if (LOG_MAX_LENGTH < logList[row].length()) {
					logger.warn("Out of range log length. row="+row+" length="+logList[row].length());
					throw new BoxRestException(BoxRestErrorType.ERROR_LOG_TOO_LONG);
				}
			}
			// The service is reached only after every row has passed the checks.
			deviceLogService.request(new DeviceLogModel(no, request));

		} catch (BoxRestException e) {
			// The exception's own type supplies both the message and the HTTP status, and the
			// detail field is left empty.
			BoxRestErrorType errorType = e.getErrorType();
			ErrorResponseEntity errorResponse = new ErrorResponseEntity(errorType.getMessage(), "");
			ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorResponse);
			try {
				// JSONに変換
				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(errorsResponse);
				res.setContentLength(json.length());
				return new ResponseEntity<Object>(json, new HttpHeaders(), errorType.getHttpStatus());
			} catch (JsonProcessingException jpe) {
				// If serialising the error fails, the status is still sent with an empty body.
				return new ResponseEntity<Object>("", new HttpHeaders(), errorType.getHttpStatus());
			}
		} catch (Exception e) {
			// Any other exception, including one from the services, becomes the internal-error
			// type.
			BoxRestErrorType errorType = BoxRestErrorType.ERROR_INTERNAL_ERROR;
			ErrorResponseEntity errorResponse = new ErrorResponseEntity(errorType.getMessage(), "");
			ErrorsResponseEntity errorsResponse = new ErrorsResponseEntity(errorResponse);
			try {
				// JSONに変換
				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(errorsResponse);
				res.setContentLength(json.length());
				return new ResponseEntity<Object>(json, new HttpHeaders(), errorType.getHttpStatus());
			} catch (JsonProcessingException jpe) {
				return new ResponseEntity<Object>("", new HttpHeaders(), errorType.getHttpStatus());
			}
		}
		// On success no ResponseEntity is built. Null is returned, and the handler's
		// @ResponseStatus(CREATED) sets the status.
		return null;
	}

	/**
	 * JSONパースに失敗した場合に返すエラー詳細を作成する。<br>
	 * 
	 * @param refList 参照リスト
	 * @return BoxRestErrorType
	 */
	@Override
	protected BoxRestErrorType responseInvalidFormat(List<JsonMappingException.Reference> refList) {

		// Scans the Jackson reference path of the failed mapping. If any step names the field
		// "type", the error is an invalid type. Otherwise, and also when the list is empty, the
		// body is treated as not JSON.
		for (JsonMappingException.Reference r : refList) {
			// typeの値不正
			if ("type".equals(r.getFieldName())) {
				BoxRestErrorType errorType = BoxRestErrorType.ERROR_TYPE_INVALID;
				logger.warn("Validation error="+errorType.getMessage());
				return errorType;
			}
		}

		// その他のエラー
		return BoxRestErrorType.ERROR_BAD_REQUEST_BODY_NOT_JSON;
	}
}
