/*
 * Writes a string as UTF-8 bytes to a new file in the given directory, named by
 * FileNameCreator2HTTP from the serial number. Write failures are logged and not rethrown.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Anajetデータをログとしてファイルに書き出します
 */
public class AnajetLogger {

	private static AppLogger logger = new AppLogger(AnajetLogger.class);

	public static final void execute(String outputDirectory, String serialNo, String anajetData) {

		FileNameCreator2HTTP filenameMaker = new FileNameCreator2HTTP();
		String[] args = {serialNo};
		// The serial number is the only parameter given to the name creator before the name is
		// built.
		filenameMaker.settingParams(args);

		// create file
		File destFile = new File(outputDirectory, filenameMaker.createFileName("none"));

		// The in-memory stream is closed by try-with-resources after the copy.
		try (InputStream is = new ByteArrayInputStream(anajetData.getBytes(StandardCharsets.UTF_8))) {

			FileUtil.writeBinaryFile(destFile, is);

		} catch (IOException e) {
			logger.error("[E010-10] Log file [" + destFile.getAbsolutePath() + "] export failed. ", e);
		}
		return;
	}
}
