/*
 * Fixed set of constants, each bound to a four-digit code string that getCode returns unchanged.
 */
package com.velralio.device.log.downloader.data;

public enum InquilyCode {
  SUCCESS("4020"),

  ERROR_DOWNLOAD_NOTAUTH("4211"),

  ERROR_DOWNLOAD_BADNETWORK("4212"),

  ERROR_DOWNLOAD_BADDISK("4213"),
  
  ERROR_DOWNLOAD_DEPLOYSYSTEM("4214"),

  FATAL_DOWNLOAD_RESTORESYSMAN("4915");
  
  private String code;

  private InquilyCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
