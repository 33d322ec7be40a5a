/*
 * Assigns each collector module step a fixed three-character code, from "M00" to "M21", grouped as
 * startup, log sending, hot folder watching, log collection, system log sending and update steps.
 * The constructor stores the code and getCode returns it for use wherever a module must be
 * identified by its short code.
 */
package com.velralio.device.log.collector.data;

// モジュールのコードを管理するenum
public enum ModuleCode {
	// スタートアップモジュール
	M00_STARTUP_WOKKFOLDER_INITIALI("M00"), M01_STARTUP_HF_INPORT_FROM_PRP("M01"), M02_STARTUP_HF_INPORT_FROM_REG(
			"M02"), M03_STARTUP_PROXY_INPORT_FROM_REG("M03"), M04_STARTUP_SIGN_INPORT_FROM_REG(
					"M04"), M05_SETUP_PROXY("M05"), M06_SETUP_SNMP_DEV_ADDR(
							"M06"), M07_SETUP_FTP_DEV_ADDR("M07"), M08_SETUP_SIGNUP("M08"),

	// ログ送信モジュール
	M09_SENDLOG_AUTH("M09"), M10_SENDLOG("M10"),

	// ログ監視モジュール
	M11_WATCH_HOTFOLDER("M11"),

	// ログ取得モジュール
	M12_GETLOG_FTP_DEV("M12"), M13_GETLOG_SNMP_DEV_ALIVE(
			"M13"), M14_GETLOG_SNMP_DEV_JOB("M14"), M15_RECVLOG_HTTP_DEV("M15"),

	// システムログ送信モジュール
	M16_SENDSYSTEMLOG_AUTH("M16"), M17_SENDSYSTEMLOG("M17"),

	// スタートアップモジュール
	M18_STARTUP_TIMECONVERT_INPORT_FROM_PRP(
			"M18"
	), M19_STARTUP_TIMECONVERT_INPORT_FROM_REG(
			"M19"
	),

	// アップデートモジュール
	M20_UPDATE_VERSION_CHECK(
			"M20"
	), M21_UPDATE_RESULT(
			"M21"
	);

	// 各モジュールのコード
	private String code;

	/**
	 * コンストラクタ
	 * 
	 * @param code
	 */
	ModuleCode(String code) {
		// Each constant passes its code exactly once, at creation.
		this.code = code;
	}

	/**
	 * Returns the code string, such as "M10" for M10_SENDLOG.
	 */
	public String getCode() {
		return this.code;
	}

}
