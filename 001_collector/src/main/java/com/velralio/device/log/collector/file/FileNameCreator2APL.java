/*
 * Fills the unified-name fields for application logs from three arguments: creation time, log type
 * and log file name. For log type DSW, device type and serial come from the SNMP service's current
 * target; for other types they are parsed from the file name with the date-time check turned off.
 * In both cases the date-time is then overwritten with the creation-time argument.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.MainApplication;
import com.velralio.device.log.collector.data.model.SnmpInfoModel;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * アプリログの統一ログファイル名を生成するクラス
 *
 */
public class FileNameCreator2APL extends FileNameCreator {

	/** ログクラス */
	private static AppLogger logger = new AppLogger(FileNameCreator2APL.class);

	/** アプリログのデバイス種別不明時の定数 */
	public static final String DEVICETYPE_UNKNOWN = "appliUNKNOWN";
	/** ファイル名からデバイス種別を取得できない場合の定数 */
	public static final String DEVICETYPE_UNKNOWN_WITHDEVICE = "deviceUNKNOWN";

	/**
	 * ログタイプ定数
	 */
	public static final String LOGTYPE_DSW = "DSW";
	public static final String LOGTYPE_ANARIP = "ANARIP";

	/** SNMPモジュール */
	private SnmpService snmp;

	/**
	 * {@inheritDoc}
	 * <p>ログタイプがDSWの場合はSNMPで取得した機器情報からデバイス種別・シリアルを設定し、
	 * それ以外の場合はログファイル名から取得する。日時にはファイル作成日時を設定する。
	 * @param args 0:ファイル作成日時(yyyyMMddHHmmssSSS)、1:ログタイプ、2:ログファイル名
	 */
	@Override
	void settingParams(String... args) {

		// At least three arguments are required, and fewer throw ArrayIndexOutOfBoundsException.
		// The first must already be in 17-digit form, because it is stored unchanged.
		final String logFileCreateDate = args[0];
		final String logType = args[1];
		final String logFileName = args[2];

		// ログタイプ設定
		super.setLogtype(logType);

		String devid = null;
		String devtype = null;
		if (LOGTYPE_DSW.equals(getLogtype())) {
			// SNMP情報取得のためのインスタンス取得
			if (snmp == null) {
				// The SNMP service is fetched once for each instance and then reused.
				snmp = MainApplication.getSnmpServiceInstance();
			}
			SnmpInfoModel device = snmp.getTargetInfo();
			// A missing device, or a null or empty value, falls back to snmpUNKNOWN and
			// KEYWORD_DEVICENO, so isOrigin later reports false for that serial.
			devtype = device != null && device.getDeviceType() != null && !"".equals(device.getDeviceType()) ?
					device.getDeviceType() : "snmpUNKNOWN";
			devid = device != null && device.getSerialNo() != null && !"".equals(device.getSerialNo()) ?
					device.getSerialNo() : KEYWORD_DEVICENO;
			super.setDevicetype(devtype);
			super.setSerialNo(devid);
			// SNMPから機器情報を取得できなかった場合
			if ("snmpUNKNOWN".equals(devtype)) {
			}
		} else {
			// ログファイル名からデバイス種別・シリアルを取得
			super.separateDevLogFilename(logFileName, DEVICETYPE_UNKNOWN_WITHDEVICE, KEYWORD_DEVICENO, false);
		}

		// This replaces whatever date-time separateDevLogFilename set, whether the current time or
		// one taken from the name.
		super.setDatetime(logFileCreateDate);
	}
}
