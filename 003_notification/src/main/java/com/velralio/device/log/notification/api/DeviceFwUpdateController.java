/*
 * Accepts a JSON POST on the dialog path, checks that all four dialog texts are present and
 * non-empty, Base64-decodes each one as UTF-8, and hands them to the dialog service. The service
 * only queues the prompt, so the request ends before the user answers and returns no body.
 */
package com.velralio.device.log.notification.api;

import com.velralio.device.log.notification.service.DeviceFwDialogService;

import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.util.Base64Utils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(DeviceFwUpdateController.DEVICE_FW_BASE_URL)
public class DeviceFwUpdateController {
	private static Logger logger = LoggerFactory.getLogger(DeviceFwUpdateController.class);

	@Autowired
	private DeviceFwDialogService dialogService;

	public static final String DEVICE_FW_BASE_URL = "/devicefw/";

	/**
	 * Request body. Each field holds Base64 text, and validation requires it to be non-null and at
	 * least one character long before it is decoded.
	 */
	public static final @Data @NoArgsConstructor @AllArgsConstructor class DeviceFwDialogRequest {
		@NotNull
		@Size(min = 1)
		private String title;

		@NotNull
		@Size(min = 1)
		private String message;

		@NotNull
		@Size(min = 1)
		private String positivebtn;

		@NotNull
		@Size(min = 1)
		private String negativebtn;

		@Override
		public String toString() {
			return String.format("DeviceFwDialogRequest(%s, %s, %s, %s)", title, message, positivebtn, negativebtn);
		}
	}

	@RequestMapping(method = RequestMethod.POST, value = "dialog", //
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public void showDeviceFwDialog(@RequestBody @Validated DeviceFwDialogRequest param, BindingResult result) {
		logger.info("api:devicefw/dialog:POST ");

		// Any validation failure returns here, before decoding, so no dialog is shown and nothing
		// is sent back.
		if(result.hasErrors()) {
			// ここではバリデーションエラーの処理は何もしない
			return;
		}

		// Each field is decoded from standard Base64 into UTF-8 text; for example, "T0s=" becomes
		// "OK". Input that is not valid Base64 makes the decode throw, so no dialog is shown.
		String title = new String(Base64Utils.decodeFromString(param.title), StandardCharsets.UTF_8);
		String message = new String(Base64Utils.decodeFromString(param.message), StandardCharsets.UTF_8);
		String posBtn = new String(Base64Utils.decodeFromString(param.positivebtn), StandardCharsets.UTF_8);
		String negBtn = new String(Base64Utils.decodeFromString(param.negativebtn), StandardCharsets.UTF_8);

		// Returns once the dialog is queued on the event thread.
		dialogService.showDialog(title, message, posBtn, negBtn);

		logger.info("api:devocefw/dialog:POST dialog done");
	}
}
