/*
 * Records the outcome of a remote API call as five flags: whether the call ran, whether it
 * succeeded, and whether a connection, proxy or unexpected error occurred. Callers either set the
 * flags through the constructor or setters, or pass a JSON answer to decord. decord fills the
 * flags and returns this same object, so the call can be chained onto construction.
 */
package com.velralio.device.log.downloader.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.common.util.EncryptUtil;

import java.io.IOException;

public class APIResult {
	private static AppLogger logger = new AppLogger(APIResult.class);
	private boolean execute = false;
	private boolean success = false;
	private boolean connectError = false;
	private boolean proxyError = false;
	private boolean unexpectedError = false;

	/**
	 * An answer that Jackson cannot map to APIResultForm only sets unexpectedError and leaves
	 * execute false. A readable answer sets execute, and success then follows the form's success
	 * field. Failures are logged unless silent mode is on, and a rejected answer is passed through
	 * EncryptUtil.encrypt before it is logged.
	 */
	public APIResult decord(String answerJson, boolean isSilentMode) {
		ObjectMapper object = new ObjectMapper();
		AuthService.APIResultForm apiResultForm = null;
		try {
			apiResultForm = object.readValue(answerJson, AuthService.APIResultForm.class);
		} catch (IOException e) {
			if (!isSilentMode) {
				logger.error("[E001-07] can not convert to APIResultForm.", e);
			}
			this.unexpectedError = true;
			return this;
		}

		this.execute = true;
		if (apiResultForm.isSuccess()) {
			this.success = true;
		} else {
			if (!isSilentMode) {
				logger.error("[E001-07] mail Authentication failed(inquiryCode=" + apiResultForm.getInquiryCode()
						+ "). [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
			}
		}
		return this;
	}

	/**
	 * Sets all five flags at once. The no-argument constructor instead leaves every flag false
	 * until decord or a setter changes it.
	 */
	public APIResult(final boolean execute, final boolean success, final boolean connectError, final boolean proxyError,
			final boolean unexpectedError) {
		super();
		this.execute = execute;
		this.success = success;
		this.connectError = connectError;
		this.proxyError = proxyError;
		this.unexpectedError = unexpectedError;
	}

	public APIResult() {
		super();
	}

	public boolean isExecute() {
		return this.execute;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public boolean isConnectError() {
		return this.connectError;
	}

	public boolean isProxyError() {
		return this.proxyError;
	}

	public boolean isUnexpectedError() {
		return this.unexpectedError;
	}

	public void setExecute(final boolean execute) {
		this.execute = execute;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public void setConnectError(final boolean connectError) {
		this.connectError = connectError;
	}

	public void setProxyError(final boolean proxyError) {
		this.proxyError = proxyError;
	}

	public void setUnexpectedError(final boolean unexpectedError) {
		this.unexpectedError = unexpectedError;
	}

	@Override
	public String toString() {
		return "APIResult(execute=" + this.isExecute() + ", success=" + this.isSuccess() + ", connectError="
				+ this.isConnectError() + ", proxyError=" + this.isProxyError() + ", unexpectedError="
				+ this.isUnexpectedError() + ")";
	}
}
