package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;

/**
 * HTTP log export. domain: component;
 * <p>
 * HTTPログのエクスポートを行う。
 * <br>
 *
 * @see HttpWatcher
 *
 */
public class HttpLogExporter {

	/**
	 * Logger object.
	 */
	private static AppLogger logger = new AppLogger(HttpLogExporter.class);	

	/**
	 * Main routine.
	 * <p>
	 * exporter.
	 * 
	 * 
	 * @param outputDirectory - output diretory with "{@code /}".<br>
	 *                          出力ディレクトリ.ディレクトリ区切り文字として「/」を含む事<br>
	 * @param serialNo -  prefixd, case null, only datetime(14) with. <br>
	 *                    プレフィックス.非設定可能。手動設定時などには設定されないケースが存在する。日時（１４）のみが出力される
	 * @param logType -  postfix, case null, only extension with. <br>
	 *                   イベントログ 非設定可能。ログファイルのタイプを示す拡張子。日時（１４）＋拡張子のみが出力される
	 * @param logData -  device log data not contain timestamps<br>
	 *                   エクスポートする内容。エクスポート時間は含まれない
	 *                   </p>
	 * 
	 */
	public static final void export(FileNameCreator2HTTP filenameMaker , String outputDirectory, String serialNo, String logType, @NonNull String logData) {		
		if(filenameMaker==null)
		{
			filenameMaker = new FileNameCreator2HTTP();
		}
		// Slots 0 and 3 carry the prefix and extension; the two middle slots are passed as null.
		String[] args = new String[] {serialNo, null, null , logType};
		filenameMaker.settingParams(args);
		
		// ログファイルの出力
		File destFile = new File(outputDirectory, filenameMaker.createFileName("none"));
		// The text is written as UTF-8 bytes; a write failure is logged and swallowed, so callers
		// never see it.
		try(InputStream src = new ByteArrayInputStream(logData.getBytes(StandardCharsets.UTF_8))) {
			FileUtil.writeBinaryFile(destFile, src);
		} catch(IOException ie) {
			logger.error("[E010-10] Log file [" + destFile.getAbsolutePath() + "] export failed. ", ie);
		}

	}
	
	/**
	 * Uses a fresh file name maker and no log type, so the name is built from the serial number
	 * and the time stamp alone.
	 */
	public static final void export(String outputDirectory, String serialNo, @NonNull String logData) {		
		export(null, outputDirectory, serialNo, null, logData);
	}

}
