/*
 * Adds the shop ID and token from an authentication answer to the inherited outcome flags. decord
 * parses the answer into AuthService.AuthResultForm and copies shopId and token only when the form
 * reports success; otherwise they keep their earlier values, which are null for a new instance.
 * mailAddress is never filled by parsing, only by setMailAddress.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

public class AuthResult extends APIResult {
  /**
   * ロガー
   */
  private static AppLogger logger = new AppLogger(AuthResult.class);
  
  public String shopId = null;
  public String token = null;
  
  private String mailAddress = null;
  
  /**
   * The connect and unexpected error flags start false, and the three strings start null.
   */
  public AuthResult(boolean execute, boolean success) {
    super(execute, success, false, false, false);
    this.shopId = null;
    this.token = null;
    this.mailAddress = null;
  }
  public AuthResult(boolean execute, boolean success, boolean proxyError) {
    super(execute, success, false, proxyError, false);
    this.shopId = null;
    this.token = null;
    this.mailAddress = null;
  }
  public AuthResult() {
  }
  @Override
  public AuthResult decord(String answerJson, boolean isSilentMode) {
    ObjectMapper object = new ObjectMapper();
    AuthService.AuthResultForm authResultForm = null;
    try {
      authResultForm = object.readValue(answerJson, AuthService.AuthResultForm.class);
    } catch (IOException e) {
      if (!isSilentMode) {
        logger.error("[E001-07] can not convert to AuthResultForm.[" + EncryptUtil.encrypt(answerJson, isSilentMode) + "]", e);
      }
      super.setUnexpectedError(true);
      return this;
    }
    // The base class flags are private, so they are raised through the inherited setters.
    super.setExecute(true);
    if (authResultForm.isSuccess()) {
      super.setSuccess(true);
      this.shopId = authResultForm.getShopId();
      this.token = authResultForm.getToken();
    } else {
      if (false == isSilentMode) {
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
