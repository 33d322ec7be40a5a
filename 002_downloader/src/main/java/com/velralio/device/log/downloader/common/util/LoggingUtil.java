/*
 * Writes one JSON update-result record per call to a file under the data top path, marked as a
 * failure and carrying an inquiry code, target version and log text. Callers either pass those
 * values to logging(code, version, message, e) or set them through the setters and call logging().
 * The setter values stay on the instance and are not cleared after logging. The timestamp comes
 * from an exchangeable clock and goes both into the record and into the file name.
 */
package com.velralio.device.log.downloader.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velralio.device.log.downloader.data.AppData;
import com.velralio.device.log.downloader.data.InquilyCode;
import com.velralio.device.log.downloader.service.AuthService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LoggingUtil {
	private static AppLogger logger = new AppLogger(LoggingUtil.class);

	@Autowired
	JsonUtil json;
	@Autowired
	AppData appData;

	/**
	 * Spring injects the property after construction and replaces the empty initializer; the value
	 * is joined under the data top path.
	 */
	@Value("${path.update.log.folder}")
	private String UPDATE_LOG_FOLDER_PATH = "";

	private String message;
	private Exception reasonException;
	private InquilyCode reason;
	private String toBeVersion;
	private Clock myClock;

	/*
	 * constructor
	 */
	public LoggingUtil() {
		// use system default clock
		myClock = Clock.systemUTC();
	}

	/*
	 * parameterized logging method
	 */
	public void logging(InquilyCode code, String toBeVersion, String message, Exception e) {
		AuthService.UpdateResultForm jsonObject = new AuthService.UpdateResultForm();
		jsonObject.setSuccess(false);
		jsonObject.setToBeVersion(toBeVersion);
		jsonObject.setInquiryCode(code.getCode());
		jsonObject.setLog(getLogComponent(message, e));
		loggingImpl(jsonObject);
	}

	/*
	 * default logging method
	 */
	public void logging() {
		// reason must be set beforehand, because the parameterized method calls getCode() on it.
		logging(this.reason, this.toBeVersion, this.message, this.reasonException);
	}

	private String getLogComponent(String message, Exception e) {
		if(e != null) {
			String exceptionMessage = e.getMessage();
			if (exceptionMessage == null) {
				exceptionMessage = "";
			}
			// Example: message "x" with an exception that has no message gives "x", an empty line,
			// then the stack trace, all separated by CRLF.
			return message + "\r\n" + exceptionMessage + "\r\n" +
					toStringFromStackTrace(e);
		}else {
			return(message);
		}
	}

	public String getLogComponent() {

		return getLogComponent(this.message, this.reasonException);
	}

	private void loggingImpl(AuthService.UpdateResultForm jsonObject) {

		// この処理が始動した時点のUNIX時間を取得
		Long timestamp = Instant.now(myClock).getEpochSecond();
		// Epoch seconds from myClock also name the file, so a clock at second 1000 writes
		// dc_update_1000.log; two records in the same second share a name, and the later write
		// replaces the earlier because newBufferedWriter truncates an existing file.
		String timestampStr = String.valueOf(timestamp);
		jsonObject.setTimestamp(timestampStr);

		// ログの中身をJSON文字列化
		String jsonData = null;
		try {
			jsonData = json.toString(jsonObject);
		} catch (JsonProcessingException e) {
			logger.error("[E006-13] Json toString error. logging is failed.", e);
			// When serialization fails, no file is written.
			return;
		}

		Path logFolderPath = Paths.get(this.appData.getDataTopPath(), UPDATE_LOG_FOLDER_PATH);
		// ログ用のフォルダ作成
		try {
			Files.createDirectories(logFolderPath);
		}catch(IOException createError) {
			// 作成失敗時も処理継続
			String errmsg = createError.getMessage();
			// The failure is only noted here; if the folder is still missing, the file write below
			// fails and logs E006-01.
			logger.info("ensureLogFolder: failed. " + (errmsg == null ? "null" : errmsg));
		}
		Path logFilePath = logFolderPath.resolve("dc_update_" + timestampStr + ".log");
		try (BufferedWriter bw = Files.newBufferedWriter(logFilePath, StandardCharsets.UTF_8)){
			// ログ出力
			bw.write(jsonData);
			bw.flush();
		}catch(IOException e) {
			logger.error("[E006-01] download log file create error. logging is failed.", e);
		}
	}

	private static String toStringFromStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/*
	 * set methods
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	public void setReasonException(final Exception e) {
		this.reasonException = e;
	}

	public void setReason(final InquilyCode reason) {
		this.reason = reason;
	}

	public void setToBeVersion(final String toBeVersion) {
		this.toBeVersion = toBeVersion;
	}

	/**
	 * A fixed Clock can replace the UTC system clock here, so the timestamp and file name become
	 * predictable.
	 */
	public void setMyClock(final Clock myClock) {
		this.myClock = myClock;
	}
}
