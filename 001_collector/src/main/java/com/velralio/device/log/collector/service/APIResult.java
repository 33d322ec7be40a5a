/*
 * Holds the outcome flags of a remote API call and fills them from the JSON answer. decord parses
 * the answer into AuthService.APIResultForm with Jackson: a parse failure raises only
 * unexpectedError, while a readable answer raises execute and also success when the form reports
 * success. connectError and proxyError are set only through the constructor or setters. decord
 * changes this instance and returns it, so a caller can write new APIResult().decord(json,
 * silent).
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

public class APIResult {
  /**
   * ロガー
   */
  private static AppLogger logger = new AppLogger(APIResult.class);
  
  private boolean execute = false;
  private boolean success = false;
  private boolean connectError = false;
  private boolean proxyError = false;
  private boolean unexpectedError = false;

  /**
   * Flags are only ever raised here, never cleared, so reusing an instance keeps earlier true
   * values; for example, an unreadable answer followed by a readable one leaves both
   * unexpectedError and execute true. isSilentMode suppresses every log line in this method.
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
      unexpectedError = true;
      return this;
    }

    // A readable but rejected answer ends with execute true and success false, which callers can
    // tell apart from an unreadable one (execute false, unexpectedError true).
    execute = true;
    if (apiResultForm.isSuccess()) {
      success = true;
    } else {
      if (false == isSilentMode) {
        logger.error("[E001-07] mail Authentication failed(inquiryCode=" + apiResultForm.getInquiryCode() + ")."
            + " [" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]");
      }
    }
    return this;
  }

  /**
   * Sets all five flags as given, for outcomes that are known without parsing an answer.
   */
  public APIResult(final boolean execute, final boolean success, final boolean connectError, final boolean proxyError, final boolean unexpectedError) {
    this.execute = execute;
    this.success = success;
    this.connectError = connectError;
    this.proxyError = proxyError;
    this.unexpectedError = unexpectedError;
  }
  public APIResult() {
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
    return "APIResult(execute=" + this.isExecute() + ", success=" + this.isSuccess() + ", connectError=" + this.isConnectError() + ", proxyError=" + this.isProxyError() + ", unexpectedError=" + this.isUnexpectedError() + ")";
  }

}
