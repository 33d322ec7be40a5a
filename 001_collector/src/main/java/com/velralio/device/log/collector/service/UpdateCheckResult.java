/*
 * Parses a JSON update-check reply with Jackson into AuthService.UpdateCheckResultForm and sets
 * the inherited APIResult flags from it.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

public class UpdateCheckResult extends APIResult {
	private static AppLogger logger= new AppLogger(UpdateCheckResult.class);

	private AuthService.UpdateCheckResultForm updateCheckResultForm = null;
	
	public UpdateCheckResult(boolean execute, boolean success) {
			super(execute, success, false, false, false);
	}
	public UpdateCheckResult(boolean execute, boolean success, boolean proxyError) {
		super(execute, success, false, proxyError, false);
	}
	public UpdateCheckResult() {}
	
	@Override
	public UpdateCheckResult decord(String answerJson, boolean isSilentMode) {
		ObjectMapper object = new ObjectMapper();
		try {
			updateCheckResultForm = object.readValue(answerJson, AuthService.UpdateCheckResultForm.class);
		} catch (IOException e) {
			if(!isSilentMode) {
				logger.error("[E001-07] can not convert to UpdateCheckResultForm."
						+ "[" + EncryptUtil.encrypt(answerJson,isSilentMode) + "]", e);
			}
			super.setUnexpectedError(true);
			return this;
		}
		this.setExecute(true);
		
		if (updateCheckResultForm.isSuccess()) {
			this.setSuccess(true);
		} else {
			if(!isSilentMode) {
				logger.error("[E001-07] UpdateCheck failed(inquiryCode=" + updateCheckResultForm.getInquiryCode() + ")."
						+ " [" + EncryptUtil.encrypt(answerJson,isSilentMode) + "]");
			}
		}
		
		return this;
	}

	/**
	 * Null until decord has parsed a reply.
	 */
	public AuthService.UpdateCheckResultForm getUpdateCheckResultForm(){
		return updateCheckResultForm;
	}

}
