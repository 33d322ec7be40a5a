package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;
import com.velralio.device.log.collector.service.core.ServiceContainer;
import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * Apstrageシステムクラス(終了中)
 * ※シングルトンです。
 * 
 *
 */
public class SystemStateFinishing extends SystemState {

	// 自クラスのインスタンス
	private static SystemStateFinishing instance = new SystemStateFinishing();
	
	// システムのメインクラスのインスタンス
	private static SystemMain context = null;

	// ロガー
	private static AppLogger logger = new AppLogger(SystemStateFinishing.class);

	/**
	 * Returns an instance of this class.
	 * 
	 * @param main                    Apstrageシステムクラス
	 * 
	 * @return SystemStateFinishingクラスのインスタンス
	 * 
	 */
	public static SystemStateFinishing getInstance(SystemMain main) {
		// The shared context is overwritten on every call, so every caller of this singleton sees
		// the most recently passed SystemMain.
		context = main;
		return instance;
	}
	
	/**
	 * 実行前の処理。
	 * 
	 */
	@Override
	public void before() {
		logger.info("Finish system");
		try {
			logger.info("Stopping...");
			// The UDP receiver is stopped before the services, so no new requests arrive while the
			// services shut down.
			context.getUdpReceiverInstance().stop();
			// サービスの停止
			ServiceContainer.getInstance().stop();
		} catch (Exception e) {
			// Do nothing
		}
		// The switch to Finished happens even if stopping threw, because the exception is
		// swallowed above.
		context.changeState(SystemStateFinished.getInstance(context));
		super.before();
	}
	
	/**
	 * コンポーネント停止
	 * 
	 */
	@Override
	public void stop() {
		// Do nothing.
	}
	
	/**
	 * エラー通知
	 * 
	 * @param boxErrorType エラー種別
	 */
	@Override
	public void notifyError(BoxErrorType boxErrorType) {
		// Do nothing
	}
}
