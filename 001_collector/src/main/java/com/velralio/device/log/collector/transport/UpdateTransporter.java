/*
 * Queues update-related events and handles them on a background thread, which it creates again
 * whenever a finished one must be replaced. A check event asks the auth service whether an update
 * exists and, if download files come back, starts a downloader batch file with the device id, the
 * download settings written as escaped JSON, and the data folder as arguments. A result event
 * reads every JSON update-log file in the log folder, sends the parsed results, and deletes those
 * files unless the response maps to a failure or reject code. Both paths need a stored mail
 * address before any event is taken from the queue.
 */
package com.velralio.device.log.collector.transport;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.CmdUtils;
import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.DownloadAPLInfoModel;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.data.repository.UpdateInfoRepository;
import com.velralio.device.log.collector.service.APIResult;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.service.UpdateCheckResult;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpdateTransporter implements Runnable {

	@Autowired
	AppData appData;

	@Autowired
	AuthService auth;

	@Autowired
	SignInfoRepository signInfoRepo;

	@Autowired
	ProxyInfoService proxy;

	@Autowired
	UpdateInfoRepository updateInfoRepo;

	// ダイアログ処理部品
	@Autowired
	DialogUtils dialogUtils;

	@Autowired
	AWSCredentialsProvider awsCredentialProv;

	/** 処理キュー */
	private ConcurrentLinkedQueue<Integer> eventQueue;

	/* 処理キューの種類 */
	private static final Integer UPDATE_CHECK = 0;
	private static final Integer UPDATE_RESULT = 1;

	/* process folder */
	@Value("${path.update.log.folder}")
	private String UPDATE_LOG_FOLDER_PATH = "";

	/* Clock object */
	private Clock myClock = Clock.systemUTC();

	private static String CMD_DOWNLOADER_BAT = "cmd.exe /c .\\dl\\downloader.bat";

	/**
	 * Writes blanks, quotes, backslashes and the characters that cmd.exe acts on as unicode escapes
	 * inside the JSON strings; the downloader reads the same values back.
	 */
	private static final CharacterEscapes CMD_LINE_ESCAPES = new CharacterEscapes() {
		// standardAsciiEscapesForJSON gives a new 128-entry table per call, so marking extra
		// characters here does not touch Jackson's shared defaults.
		private final int[] escapes = standardAsciiEscapesForJSON();
		{
			for (char c : " \"\\&|<>^()%!,;=".toCharArray()) {
				escapes[c] = ESCAPE_STANDARD;
			}
		}

		@Override
		public int[] getEscapeCodesForAscii() {
			return escapes;
		}

		@Override
		public SerializableString getEscapeSequence(int ch) {
			// Returning null is harmless because no entry is set to ESCAPE_CUSTOM, which is the
			// only code that asks for a custom sequence.
			return null;
		}
	};

	private static AppLogger logger = new AppLogger(UpdateTransporter.class);

	private Thread thread;

	private boolean isInterrupted = false;

	/** Constructor */
	public UpdateTransporter() {

		// Created but not started; the first sendEvent starts it.
		this.thread = new Thread(this);

		this.eventQueue = new ConcurrentLinkedQueue<Integer>();
	}

	public void sendUpdateCheck() {
		sendEvent(UPDATE_CHECK);
	}

	public void sendUpdateResult() {
		sendEvent(UPDATE_RESULT);
	}

	/**
	 * Queues the event before touching the thread, so if a thread is already running, its loop can
	 * still poll the new event.
	 */
	public synchronized void sendEvent(Integer eventType) {
		this.eventQueue.add(eventType);
		try {
			logger.debug("start thread at transport to cloud service.");
			// A terminated Thread cannot be started again, so a new one is built around this same
			// Runnable and queue.
			if (this.thread.getState() == Thread.State.TERMINATED) {
				logger.debug("thread renew.");
				this.thread = new Thread(this);
			}
			this.thread.start();
		} catch (IllegalThreadStateException e) {
			// start on a live thread throws this, so a running worker is left alone.
			logger.debug("IllegalThreadStateException. Already thread started.");
		}
	}

	public void join() throws InterruptedException {
		// Joins whichever Thread object is current; an unstarted thread is not alive, so join
		// returns at once.
		this.thread.join();
	}

	public void stop() {
		logger.debug("stop updateTransportar is recepted.");
		// Once true, run stops polling, and any events still queued remain in the queue.
		this.isInterrupted = true;
	}

	// 更新イベント処理(メイン処理)
	@Override
	public void run() {

		logger.debug("[DC] UpdateTransporter start.");

		// デバイス個体識別情報を取得
		String dcId = this.updateInfoRepo.getDcId();

		// メールアドレスを取得
		String mailAdd = this.signInfoRepo.getMailAddress();
		// Returning here leaves every queued event in the queue for a later run.
		if (mailAdd == null) {
			return;
		}

		try {

			// 処理キューから1件取り出し、キューが無くなるまでループ
			Integer event = null;
			while (!this.isInterrupted && (event = this.eventQueue.poll()) != null) {

				// 処理種別判定
				if (event.equals(UPDATE_CHECK)) {
					sendUpdateCheck(dcId, mailAdd);
				} else if (event.equals(UPDATE_RESULT)) {
					sendUpdateResult(dcId, mailAdd);
				} else {
					// Codes other than the two constants are removed from the queue without any
					// action.
					continue;
				}
			}

		} catch (Exception e) {
			// Any exception ends the loop; events not yet polled remain queued.
			logger.error("[E001-01] (updateCheck/updateResult) An unexpected error occurred. Terminate a thread.", e);
		}

		logger.debug("[DC] UpdateTransporter finished.");

	}

	// 更新結果ログの送信
	private void sendUpdateResult(String dcId, String mailAdd) {

		// 更新結果ログ格納フォルダを取得
		File logFolder = new File(appData.getDataTopPath(), UPDATE_LOG_FOLDER_PATH);

		// ログファイルの取得
		List<File> sendLogFileList = new ArrayList<File>();
		// sendLogFileList is filled alongside the results, so it names only files that parsed;
		// unreadable or invalid files are never deleted.
		List<AuthService.UpdateResultForm> resultLogs = readAllUpdateLogFile(logFolder, sendLogFileList);

		if (resultLogs == null || resultLogs.size() < 1) {
			return;
		}

		// 更新結果を送信
		APIResult result = this.auth.updateResult(mailAdd, dcId, resultLogs);

		// On AUTH_FAILURE or AUTH_REJECT the log files stay on disk and are sent again by the next
		// result event.
		switch (auth.errorHandleAuthServiceResult(result)) {
		case AuthService.AUTH_FAILURE:
			break;
		case AuthService.AUTH_REJECT:
			break;
		default:
			// 削除+正常終了時処理
			deleteAllUpdateLogFile(sendLogFileList);
		}
	}

	private void deleteAllUpdateLogFile(List<File> sendLogFileList) {
		for (File item : sendLogFileList) {
			if (!item.isFile() || !item.exists()) {
				continue;
			}
			try {
				Files.delete(item.toPath());
			} catch (IOException e) {
				logger.error("[E006-12] delete failure update result log file [" + item.getAbsolutePath() + "].", e);
			}
		}
	}

	private List<AuthService.UpdateResultForm> readAllUpdateLogFile(File targetDir, List<File> sendLogFileList) {

		// null means no folder or an unlistable one; an empty list means the folder had no usable
		// files. The caller treats both as nothing to send.
		if (targetDir == null) {
			return null;
		}
		File[] list = targetDir.listFiles();
		if (list == null) {
			return null;
		}

		ObjectMapper object = new ObjectMapper();
		AuthService.UpdateResultForm oneResult = null;
		List<AuthService.UpdateResultForm> resultList = new ArrayList<AuthService.UpdateResultForm>();
		byte[] oneFile = null;

		// Only the folder's direct children are read; subdirectories are skipped, not searched.
		for (File item : list) {
			if (!item.isFile() || !item.exists()) {
				continue;
			}

			// ファイルを読みだす
			try {
				oneFile = Files.readAllBytes(item.toPath());
			} catch (IOException e) {
				logger.error("[E006-09] read failure update result log file [" + item.getAbsolutePath() + "].", e);
				continue;
			}

			// 正常にログファイルが読めた時
			if (oneFile == null || oneFile.length <= 0) {
				continue;
			}
			try {
				oneResult = object.readValue(new String(oneFile, StandardCharsets.UTF_8), AuthService.UpdateResultForm.class);
			} catch (IOException e) {
				logger.error("[E001-07] this file is not UpdateResultForm.[" + item.getName() + "]", e);
				continue;
			}
			resultList.add(oneResult);
			sendLogFileList.add(item);
		}
		return resultList;
	}

	// 自動更新情報の照会
	private void sendUpdateCheck(String dcId, String mailAdd) {

		// アプリケーションバージョンを取得
		String version = appData.getVersion();
		if (version == null) {
			return;
		}

		// Epoch seconds from the injected clock; a clock fixed at 1970-01-01T00:01:40Z yields the
		// string "100".
		long timestamp = Instant.now(myClock).getEpochSecond();

		// 自動更新情報を取得
		UpdateCheckResult result = this.auth.updateCheck(mailAdd, dcId, version, String.valueOf(timestamp));

		switch (auth.errorHandleAuthServiceResult(result)) {
		case AuthService.AUTH_FAILURE:
			return;
		case AuthService.AUTH_REJECT:
			return;
		default:
			// 更新ダウンロードの実行
			DownloadAPLInfoModel dlInput = new DownloadAPLInfoModel();
			AuthService.UpdateCheckResultForm urlInfo = result.getUpdateCheckResultForm();
			if (urlInfo == null || urlInfo.getUpdateFiles() == null || urlInfo.getUpdateFiles().size() == 0) {
				logger.debug("received download url is none.");
				return;
			}

			// setting update files, timing, mail address and credentials
			dlInput.setUpdateFiles(urlInfo.getUpdateFiles());
			dlInput.setUpdateTiming(urlInfo.getUpdateTiming());
			dlInput.setMailAddress(mailAdd);
			dlInput.setCredential(this.awsCredentialProv.getCredentials(), this.auth);

			// setting proxyInfo if exist
			ProxyInfoModel proxyInfo = this.proxy.getProxyInfo();
			// The proxy is attached only when present and enabled; otherwise dlInput keeps
			// whatever proxy value it has by default.
			if (proxyInfo != null && proxyInfo.getUseProxy()){
				dlInput.setProxyInfo(proxyInfo);
			}

			// execute downloader
			ObjectMapper json = new ObjectMapper();
			// cmd.exe reads the command line again, so the JSON strings carry none of the characters it acts on
			json.getFactory().setCharacterEscapes(CMD_LINE_ESCAPES);

			String jsonData = null;
			try {
				jsonData = json.writeValueAsString(dlInput);
				jsonData = jsonData.replaceAll("\\\"", "\\\\\"");
			} catch (JsonProcessingException e) {
				return;
			}
			// Splitting on spaces gives cmd.exe, /c and the batch path as separate tokens. The
			// three arguments after them are each wrapped in quotes, and jsonData is safe inside
			// them because of the escaping above.
			List<String> cmd = new ArrayList<>(Arrays.asList(CMD_DOWNLOADER_BAT.split(" ")));
			cmd.add("\"" + dcId + "\"");
			cmd.add("\"" + jsonData + "\"");
			cmd.add("\"" + appData.getDataTopPath() + "\"");
			int rv = 0;
			try {
				rv = CmdUtils.cmdExec(cmd.toArray(new String[0]));
			} catch (Exception e) {
				logger.error("[E002-13] request for download Json parse error.", e);
				return;
			}
			// Whatever value cmdExec returns is only logged; it does not change the flow.
			logger.debug("downloader startup success." + rv);
		}
	}

	/**
	 * Clockセッター
	 * 
	 * @param myClock Clockインスタンス
	 */
	public void setMyClock(final Clock myClock) {
		// Replacing the clock sets the timestamp sent by the next update check.
		this.myClock = myClock;
	}

}
