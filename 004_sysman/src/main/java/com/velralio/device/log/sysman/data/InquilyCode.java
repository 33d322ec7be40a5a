/*
 * Update result codes: one success code, plus error and fatal codes for backup, deploy and app
 * boot, each exposed as a string through getCode.
 */
package com.velralio.device.log.sysman.data;

public enum InquilyCode {
	UPDATE_SUCCESS_SYSMAN_SUCCESS("4020"),

	UPDATE_ERROR_SYSMAN_BACKUP("4221"),
	UPDATE_ERROR_SYSMAN_DEPLOY("4222"),
	UPDATE_FATAL_SYSMAN_ROLEBACKFAILEDFORDEPLOY("4923"),
	UPDATE_ERROR_SYSMAN_APPBOOT("4224"),
	UPDATE_FATAL_SYSMAN_ROLEBACKFAILEDFORAPPBOOT("4925");

	private String code;

	private InquilyCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
