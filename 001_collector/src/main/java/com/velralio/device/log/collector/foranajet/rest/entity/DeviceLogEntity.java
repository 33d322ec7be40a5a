/*
 * Holds one device log's type and its lines; the array is stored and returned as the same
 * reference, so a caller's later changes to it show through.
 */
package com.velralio.device.log.collector.foranajet.rest.entity;

import com.velralio.device.log.collector.foranajet.common.enumlation.LogType;

/**
 * デバイス方向 受信ログデータに関する情報
 *
 */
public class DeviceLogEntity implements BasicEntity {

	/** ログ種別 */
	private LogType type;

	/** ログ(行の配列) */
	private String[] log;

	/**
	 * コンストラクタ
	 */
	public DeviceLogEntity() {}

	public LogType getType() {
		return type;
	}

	public void setType(LogType type) {
		this.type = type;
	}

	public String[] getLog() {
		return log;
	}

	public void setLog(String[] log) {
		this.log = log;
	}
}
