/*
 * Enumerates update result codes, each carrying the string code that is written into update result
 * records.
 */
package com.velralio.device.log.collector.update.util;

public enum InquilyCode {
    UPDATE_SUCCESS_SYSMAN_SUCCESS("4020"),
    UPDATE_ERROR_USERCHECK_NOTACCEPTED("4201");

    private String code;

    private InquilyCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
