/*
 * Controls Windows services by running command lines through CmdUtils: net stop for the updater
 * and collector services, and nssm start and status for the collector. Each stop or start sleeps
 * for a configured time before and after its command. Output is only logged, and I/O failures are
 * caught and never passed on. setNssmPath must be called before any start or status call, because
 * those two commands are built from nssmPath.
 */
package com.velralio.device.log.sysman.service;

import com.velralio.device.log.sysman.common.util.AppLogger;
import com.velralio.device.log.sysman.common.util.CmdUtils;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>処理内容概要</p>
 * <ul><li>システムマネージャーサービス・コマンド発行処理</li>
 *     <li>アプリ管理サービス・コマンド発行処理</li></ul><br>
 * <p>
 * ・コマンド前後に待ち時間を入れるのみで、コマンドリターンコード値を見て外部サービスの実行ステータスを確認するような処理は行っていない。
 * </p>
 */
@Service
class WindowsServiceOperationService {

	/**ロガー */
	private static AppLogger logger = new AppLogger(WindowsServiceOperationService.class);

	/**システムマネージャー・サービス名*/
	public static final String SERVICE_NAME_SYSMAN = "Data Collector Updater";
	/**データコレクター・サービス名*/
	public static final String SERVICE_NAME_DC = "Data Collector Module";

	/**サービス停止コマンド*/
	public static final String SERVICE_STOP_COMMAND = "net stop \"%s\"";
	/**サービス開始コマンド*/
	public static final String SERVICE_START_COMMAND = "\"%s\" start \"%s\"";
	/**サービス状態取得コマンド*/
	public static final String SERVICE_STATUS_COMMAND = "\"%s\" status \"%s\"";

	/**サービス・ステータス・判定値*/
	public static final String CURRENT_STATE_RUNNING = "SERVICE_RUNNING";

	/**
	 * Both waits default to 3000 ms, so each stop or start takes at least about 6 s plus the
	 * command's own time.
	 */
	@Value("${sysman.service.wait.beforemsec:3000}")
	private long waitMillisBeforeTransition;
	@Value("${sysman.service.wait.aftermsec:3000}")
	private long waitMillisAfterTransition;

	/**
	 * Stays null until setNssmPath is called; startDataCollectorService and
	 * getDataCollectorServiceStatus both call normalize on it.
	 */
	private Path nssmPath;

	/**
	 * システムマネージャーサービスの停止
	 */
	public void stopSysmanService() {

		waitUntilInterrupt(waitMillisBeforeTransition);
		//システムマネージャーサービスを停止する
		try {
			// This formats to net stop "Data Collector Updater", with the service name in quotes
			// because it contains spaces.
			final String result = CmdUtils.cmdExecString(String.format(SERVICE_STOP_COMMAND, SERVICE_NAME_SYSMAN), false);
			logger.info("stopSysmanService: " + result);
		} catch (IOException ex) {
			logger.warn("stopSysmanService", ex);
		}
		waitUntilInterrupt(waitMillisAfterTransition);
	}

	/**
	 * データコレクターサービスの停止
	 */
	public void stopDataCollectorService() {

		waitUntilInterrupt(waitMillisBeforeTransition);
		//データコレクターサービスを停止する
		try {
			final String result = CmdUtils.cmdExecString(String.format(SERVICE_STOP_COMMAND, SERVICE_NAME_DC), false);
			logger.info("stopDataCollectorService: " + result);
		} catch (IOException ex) {
			logger.warn("stopDataCollectorService", ex);
		}
		waitUntilInterrupt(waitMillisAfterTransition);
	}

	/**
	 * <p>データコレクターサービスの開始</p>
	 */
	public void startDataCollectorService() {

		waitUntilInterrupt(waitMillisBeforeTransition);
		//データコレクターサービスを開始する
		try {
			// This builds "<nssm path>" start "Data Collector Module"; normalize removes "." and
			// ".." segments from the path before it is quoted.
			final String result = CmdUtils.cmdExecString(String.format(SERVICE_START_COMMAND, nssmPath.normalize().toString(), SERVICE_NAME_DC), false);
			logger.info("startDataCollectorService: " + result);
		} catch (IOException ex) {
			logger.warn("startDataCollectorService", ex);
		}
		waitUntilInterrupt(waitMillisAfterTransition);
	}

	/**
	 * <p>データコレクターサービスの稼働状態を取得する</p>
	 * @return ステータスコマンドの出力（失敗時は空文字）
	 */
	public String getDataCollectorServiceStatus() {

		try {
			// The raw output is returned unchanged, and the caller treats it as running only when
			// it equals CURRENT_STATE_RUNNING.
			final String result = CmdUtils.cmdExecString(String.format(SERVICE_STATUS_COMMAND, nssmPath.normalize().toString(), SERVICE_NAME_DC), false);
			logger.debug("getDataCollectorServiceStatus: " + result);
			return result;

		} catch (IOException ex) {
			logger.warn("startDataCollectorService", ex);
			return "";
		}
	}

	/**
	 * 各プロセスの間の待ち処理（待ち処理の中断を受付）
	 *
	 * @param timeoutMillis 待ち時間
	 */
	private void waitUntilInterrupt(long timeoutMillis) {
		logger.info("wait");
		try {
			// An interrupt only cuts the wait short; it is caught here, so the command that
			// follows still runs.
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException ex) {
			//何もしない
		}
	}

	/**
	 * <p>サービスマネージャーのパスを設定する</p>
	 *
	 * @param nssmPath サービスマネージャーのパス
	 */
	public void setNssmPath(final Path nssmPath) {
		this.nssmPath = nssmPath;
	}

	/**
	 * <p>サービスマネージャーのパスを返す</p>
	 *
	 * @return サービスマネージャーのパス
	 */
	public Path getNssmPath() {
		return nssmPath;
	}
}
