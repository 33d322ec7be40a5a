/*
 * Fills the unified-name fields for files received over FTP, always using log type LOGTYPE01.
 * Device type, serial and date-time are parsed from the received name with the date-time check
 * turned on. A name that does not parse takes the given or default device values and the current
 * time, and is logged as an error. For parsed names, TimestampConvertInfoRepository decides
 * whether the 14-digit UTC time from the name is converted to local time.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.MainApplication;
import com.velralio.device.log.collector.data.repository.TimestampConvertInfoRepository;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.time.format.DateTimeParseException;

import lombok.NonNull;

/**
 * <p>FTPで収集されるログの統一ログファイル名を生成するクラス。
 *
 */
public class FileNameCreator2FTP extends FileNameCreator {

	/** ログクラス */
	private static AppLogger logger = new AppLogger(FileNameCreator2FTP.class);

	/** FTP収集ログのログタイプ */
	private static final String LOGTYPE_01 = "LOGTYPE01";

	/**
	 * デバイス種別不明時の定数
	 */
	public static final String DEVICETYPE_UNKNOWN = "ftpUNKNOWN";

	/**
	 * {@inheritDoc}
	 * <p>第1引数のFTP受信ファイル名から、DevType・DevId・Datetimeの各項目を設定する。
	 * ファイル名が形式に合わない場合は、第2，3引数の値(未指定・nullの場合は既定値)をDevType・DevIdとして適用する。
	 * <p>タイムスタンプ補正の対象である場合は、日時をUTCからローカル時刻へ変換する。
	 */
	@Override
	void settingParams(@NonNull String... args) {

		final String ftpFileName = args[0];
		// The second and third arguments are optional; missing or null ones fall back to
		// ftpUNKNOWN and KEYWORD_DEVICENO.
		final String devtype = args.length >= 2 && args[1] != null ? args[1] : DEVICETYPE_UNKNOWN;
		final String devid = args.length >= 3 && args[2] != null ? args[2] : KEYWORD_DEVICENO;

		boolean isUseSubstitute = false;

		// ログタイプを登録
		super.setLogtype(LOGTYPE_01);

		isUseSubstitute = super.separateDevLogFilename(ftpFileName, devtype, devid, true);
		if (isUseSubstitute) {
			// エラー階層:error
			logger.error("[E006-17] FTP recv file name [" + ftpFileName + "]"
					+ " is format unknown. substitute LogType[" + super.getLogtype()
					+ "] DevType[" + devtype
					+ "] DevId[" + devid
					+ "]");
		}

		// Substituted names already carry the local current time, so conversion applies only to
		// parsed names.
		if (!isUseSubstitute) {
			// UTC->ローカル時刻補正処理
			String localDatetime = convertUtcToLocal(ftpFileName);
			// Null means the name is not a conversion target, so the parsed time stays as it is.
			if (localDatetime != null) {
				super.setDatetime(localDatetime);
			}
		}
	}

	/**
	 * ログタイプ・デバイス種別がタイムスタンプ補正の対象であれば、日時をUTCからローカル時刻へ変換する
	 * @param ftpFileName FTP受信ファイル名
	 * @return 変換後の日時文字列。対象外の場合はnull、変換に失敗した場合は現在日時
	 */
	private String convertUtcToLocal(String ftpFileName) {

		// タイムスタンプ補正設定情報を取得する
		Boolean isConvertTarget = false;
		TimestampConvertInfoRepository specRepo = MainApplication.getTimestampConvertInfoInstance();

		try {
			// ログ種別、デバイス種別からUTC->ローカル時間の変換処理の実施対象かどうか判定する
			isConvertTarget = specRepo.getMdl().isTargetOfConverting(
					super.getLogtype(), super.getDevicetype());

			if(!isConvertTarget) {
				return null;
			}

			// UTC->ローカル時刻の変換処理
			String datetimeUTC = super.getDatetime().substring(0, PARTS_LENGTH_DEVLOG_DATETIME);
			return UTC2LocalDateTime(datetimeUTC) + KEYWORD_MILLISEC_PADDING;
		} catch (NullPointerException | DateTimeParseException e) {
			return getTimestamp();
		}
	}
}
