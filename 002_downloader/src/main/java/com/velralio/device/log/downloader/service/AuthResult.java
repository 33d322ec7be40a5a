/*
 * Extends the API result with the shop ID, token and mail address returned by sign-in calls.
 * decord parses the answer as AuthResultForm instead of APIResultForm. It copies the shop ID and
 * token only when the answer reports success.
 */
package com.velralio.device.log.downloader.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.common.util.EncryptUtil;

import java.io.IOException;

public class AuthResult extends APIResult {
	private static AppLogger logger = new AppLogger(AuthResult.class);
	public String shopId = null;
	public String token = null;
	private String mailAddress = null;

	/**
	 * Starts with no shop ID, token or mail address and with no connection or unexpected error.
	 * The three-argument form also sets the proxy error flag.
	 */
	public AuthResult(final boolean execute, final boolean success) {
		super(execute, success, false, false, false);
		this.shopId = null;
		this.token = null;
		this.mailAddress = null;
	}

	public AuthResult(final boolean  execute, final boolean success, final boolean proxyError) {
		super(execute, success, false, proxyError, false);
		this.shopId = null;
		this.token = null;
		this.mailAddress = null;
	}

	public AuthResult() {
		super();
	}

	@Override
	public AuthResult decord(String answerJson, boolean isSilentMode) {
		ObjectMapper object = new ObjectMapper();
		AuthService.AuthResultForm authResultForm = null;
		try {
			authResultForm = object.readValue(answerJson, AuthService.AuthResultForm.class);
		} catch (IOException e) {
			if (!isSilentMode) {
				logger.error("[E001-07] can not convert to AuthResultForm." + "[" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]",e);
			}
			super.setUnexpectedError(true);
			return this;
		}

		super.setExecute(true);
		if (authResultForm.isSuccess()){
			super.setSuccess(true);
			this.shopId = authResultForm.getShopId();
			this.token = authResultForm.getToken();
		} else {
			if (!isSilentMode) {
				logger.error("[E001-07] Authentication failed. [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
			}
		}
		return this;
	}

	public String getShopId() {
		return this.shopId;
	}

	public String getToken() {
		return this.token;
	}

	public String getMailAddress() {
		return this.mailAddress;
	}

	public void setMailAddress(final String mailAddress) {
		this.mailAddress = mailAddress;
	}
}
