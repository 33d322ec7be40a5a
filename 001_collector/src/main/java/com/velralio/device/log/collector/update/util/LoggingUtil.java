/*
 * Writes one update result record to its own JSON file per call. Callers either pass the code,
 * target version, message and exception directly, or set them through the setters and then call
 * the no-argument logging(), which reads that stored state. The stored state stays set between
 * calls. The record is built as an AuthService.UpdateResultForm and stamped with the current epoch
 * second from the replaceable clock. It is then serialized by JsonUtil and written under the data
 * top path plus the configured update log folder. Serialization and file errors are reported
 * through StandardLog instead of being thrown.
 */
package com.velralio.device.log.collector.update.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.webui.controller.StandardLog;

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

	@Autowired
	JsonUtil json;

	@Autowired
	AppData appData;

	@Value("${path.update.log.folder}")
	private String UPDATE_LOG_FOLDER_PATH = "";

	private String message;

	private Exception reasonException;

	private InquilyCode reason;

	private String toBeVersion;

	/**
	 * Defaults to the UTC system clock; replacing it through setMyClock fixes the timestamp and
	 * therefore the file name.
	 */
	private Clock myClock = Clock.systemUTC();

	public void logging(InquilyCode code, String toBeVersion, String message, Exception e) {
		AuthService.UpdateResultForm jsonObject = new AuthService.UpdateResultForm();
		// Success is true only for UPDATE_SUCCESS_SYSMAN_SUCCESS; every other code is recorded as
		// a failure.
		jsonObject.setSuccess(code == InquilyCode.UPDATE_SUCCESS_SYSMAN_SUCCESS);
		jsonObject.setToBeVersion(toBeVersion);
		// A null code throws NullPointerException here, so setReason must be called before the
		// no-argument logging().
		jsonObject.setInquiryCode(code.getCode());
		jsonObject.setLog(getLogComponent(message, e));
		loggingImpl(jsonObject);
	}

	public void logging() {
		logging(reason, toBeVersion, message, reasonException);
	}

	private String getLogComponent(String message, Exception e) {
		if (e != null) {
			String exceptionMessage = e.getMessage();
			if (exceptionMessage == null) {
				exceptionMessage = "";
			}
			// Joins message, exception message (empty when null) and stack trace with CRLF; e.g.
			// message "x" with IOException("y") gives "x\r\ny\r\n" followed by the trace. Without
			// an exception the message is returned as is, even if null.
			return message + "\r\n" + exceptionMessage + "\r\n" + toStringFromStackTrace(e);
		} else {
			return message;
		}
	}

	public String getLogComponent() {
		return getLogComponent(message, reasonException);
	}

	private void loggingImpl(AuthService.UpdateResultForm jsonObject) {
		// Whole seconds also name the file, so two calls within the same second target the same
		// file and the later write replaces the earlier one.
		Long timestamp = Instant.now(myClock).getEpochSecond();
		String timestampStr = String.valueOf(timestamp);
		jsonObject.setTimestamp(timestampStr);

		String jsonData = null;
		try {
			jsonData = json.toString(jsonObject);
		} catch (JsonProcessingException e) {
			StandardLog.error("[E006-13] Json toString error. logging is failed.", e);
			return;
		}

		Path logFolderPath = Paths.get(appData.getDataTopPath(), UPDATE_LOG_FOLDER_PATH);
		try {
			// A failure here is only logged at info level; if the folder is really missing, the
			// write below fails and reports its own error.
			Files.createDirectories(logFolderPath);
		} catch (IOException ex) {
			String errmsg = ex.getMessage();
			StandardLog.info("ensureLogFolder: failed. " + (errmsg == null ? "null" : errmsg));
		}
		// For example, timestamp 1700000000 gives dc_update_1700000000.log.
		Path logFilePath = logFolderPath.resolve("dc_update_" + timestampStr + ".log");

		try (BufferedWriter bw = Files.newBufferedWriter(logFilePath, StandardCharsets.UTF_8)) {
			bw.write(jsonData);
			bw.flush();
		} catch (IOException e) {
			StandardLog.error("[E006-01] download log file create error. logging is failed.", e);
			return;
		}
	}

	private static String toStringFromStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is printed into the StringWriter; the flush pushes any buffered text into it
		// before it is read.
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setReasonException(final Exception reasonException) {
		this.reasonException = reasonException;
	}

	public void setReason(final InquilyCode reason) {
		this.reason = reason;
	}

	public void setToBeVersion(final String toBeVersion) {
		this.toBeVersion = toBeVersion;
	}

	public void setMyClock(final Clock myClock) {
		this.myClock = myClock;
	}

}
