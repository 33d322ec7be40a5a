/*
 * Derives the log type and device type from a serial string's length and its hyphen. The serial
 * itself is stored as given, or as KEYWORD_DEVICENO when null, and the current time is stamped as
 * the date-time.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * <p>HTTPで収集されるログファイルの統一ログファイル名を生成する
 *
 */
public class FileNameCreator2HTTP extends FileNameCreator {

	/** ログクラス */
	private static AppLogger logger =
			new AppLogger(FileNameCreator2HTTP.class);

	/** ログタイプ(ANR/ANM)とANM時のデバイス種別 */
	private static final String LOGTYPE_ANAR = "ANR";
	private static final String LOGTYPE_ANAM = "ANM";
	private static final String DEVICETYPE_ANAM = "mPower";

	/**
	 * デバイス種別不明時の定数
	 */
	public static final String DEVICETYPE_UNKNOWN = "httpUNKNOWN";

	/**
	 * 機種判別プレフィクスのセパレータ文字
	 */
	private static final String ID_SEPARATOR = "-";
	/** ANRとして扱うシリアル文字列の長さ */
	private static final int RICOH_STRLEN = 11;
	/** ANMとして扱うシリアル文字列の長さ */
	private static final int ANAJET_M_STRLEN = 12;

	/**
	 * {@inheritDoc}
	 * <p>第1引数のシリアル文字列の長さと区切り文字の有無から、ログタイプ・デバイス種別を判定して設定する。
	 * シリアルには第1引数(nullの場合は「UNKNOWN」)、日時には現在日時を設定する。
	 */
	@Override
	void settingParams(String... parameters) {
		// 引数のシリアルを取り出す
		String serialNo = parameters[0] != null ? parameters[0]: FileNameCreator.KEYWORD_DEVICENO;
		// Checks run in this order: 11 characters gives ANR, with the part before the first hyphen
		// or else the first three characters. Exactly 12 characters gives ANM with mPower, even
		// with a hyphen. Longer than 11 with a hyphen gives ANR with the part before it. Anything
		// else gives ANR with httpUNKNOWN. For example, "ABCD-123456" gives ABCD and "XYZ12345678"
		// gives XYZ.
		int length = serialNo.length();
		String deviceType = null;

		// 区切り文字より前をDevTypeとして切り出す
		if (serialNo.contains(ID_SEPARATOR)) {
			// Only the first hyphen counts, and a hyphen at index 0 gives an empty device type.
			deviceType = new String(serialNo.substring(0, serialNo.indexOf(ID_SEPARATOR)));
		}

		if (length == RICOH_STRLEN) {

			super.setLogtype(LOGTYPE_ANAR);

			// 区切り文字が無い場合は先頭3文字をDevTypeとする
			if (deviceType == null) {
				super.setDevicetype(
						new String(serialNo.substring(0, FileNameCreator.SERIALNO_TYPEE_HEADER_LENGTH)));
			} else {
				super.setDevicetype(deviceType);
			}
		} else if (serialNo.length() == ANAJET_M_STRLEN) {

			super.setLogtype(LOGTYPE_ANAM);
			super.setDevicetype(DEVICETYPE_ANAM);
		} else if (length > RICOH_STRLEN && deviceType != null) {

			super.setLogtype(LOGTYPE_ANAR);
			super.setDevicetype(deviceType);
		} else {
			super.setLogtype(LOGTYPE_ANAR);
			super.setDevicetype(DEVICETYPE_UNKNOWN);
		}

		super.setSerialNo(serialNo);
		super.setDatetime(FileNameCreator.getTimestamp());
	}
}
