/*
 * Spring-managed servlet context listener that drives the collector's lifecycle through a state
 * object. start logs the version and hands the ApplicationContext to the current state, stop and
 * the static shutdown forward to that state's stop, and state objects call changeState to move on.
 * The state begins as the starting state, which, like the other states, uses this object as its
 * context. A static reference to the last constructed instance lets shutdown reach it without
 * injection. Servlet destruction triggers stop, while initialization only logs.
 */
package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.foranajet.udp.UdpReceiver;
import com.velralio.device.log.collector.service.core.ServiceContainer;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * アプリケーションクラス
 * <p>
 * プログラム起動時、主に以下を実装する。
 * <p>
 * １．起動直後の初期化処理 <br>
 * ２．保守機からのUDP受信を開始する。
 *
 */
@Service
@Component
public class SystemMain implements ServletContextListener {
	/** Logger */
	static private AppLogger logger = new AppLogger(SystemMain.class);

	/** UDP受信部 */
	@Autowired
	private UdpReceiver udpReceiver;

	@Autowired
	AppData appData;

	/** システム状態 */
	private SystemState systemState = SystemStateStarting.getInstance(this);

	/** サービスコンテナ */
	ServiceContainer serviceContainer = ServiceContainer.getInstance();

	private static SystemMain instance = null;

	/**
	 * コンストラクタ
	 */
	public SystemMain() {
		instance = this;
	}

	/**
	 * 動作状態を変更する。
	 * 現在の動作状態オブジェクトを次の状態オブジェクトへ変更し、変更後の動作状態に応じた処理を行う。
	 *
	 * @param systemState 変更後の動作状態オブジェクト
	 */
	synchronized void changeState(SystemState systemState) {

		logger.info(this.systemState.getClass().getSimpleName() + " >>> " + systemState.getClass().getSimpleName());

		// The new state is stored before its before hook runs. If a hook calls changeState in
		// turn, which the reentrant monitor allows, the later state is kept rather than
		// overwritten.
		this.systemState = systemState;
		systemState.before();
	}

	/**
	 * サーバを起動する。
	 *
	 * @param ctx ApplicationContext
	 */
	public void start(ApplicationContext ctx) {
		logger.info("System version = " + appData.getVersion());
		systemState.start(ctx);
	}

	/**
	 * シャットダウンする。
	 *
	 * @throws BoxException BOX例外
	 */
	public synchronized static void shutdown() throws BoxException {

		logger.info("Shutdown request received.");

		// If no SystemMain has been constructed yet, shutdown only logs and returns.
		if (null == instance) {
			logger.warn("Instance is null.");
			return;
		}
		instance.systemState.stop();
	}

	/**
	 *
	 * サーバを停止する。
	 *
	 */
	public synchronized void stop() {
		systemState.stop();
	}

	/**
	 * 保持している{@link UdpReceiver}を返す。
	 *
	 * @return {@link UdpReceiver}
	 */
	public UdpReceiver getUdpReceiverInstance() {
		return udpReceiver;
	}

	/**
	 *
	 * サーバを破棄する。
	 *
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		logger.info("Server destroyed.");
		stop();
	}

	/**
	 *
	 * サーバを初期化する。
	 *
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		logger.info("Server initialized.");

	}
}
