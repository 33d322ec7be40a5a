/*
 * Starting state of the system's state machine, kept as a single shared instance. getInstance
 * stores the SystemMain in a static field, and start, stop and notifyError all use it, so
 * getInstance must run with a non-null main first. start registers and starts four services,
 * starts the UDP receiver, then moves the system to the registration state. Failures go through
 * notifyError, which moves to the error state only when the error level requires a stop. stop
 * moves to the finishing state.
 */
package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.service.DeviceInfoService;
import com.velralio.device.log.collector.service.DeviceLogService;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.service.core.ServiceContainer;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import org.springframework.context.ApplicationContext;

/**
 * Apstrageシステムクラス(開始中)
 * ※シングルトンです。
 * 
 * 
 */
public class SystemStateStarting extends SystemState {
	// 自クラスのインスタンス
	private static SystemStateStarting instance = new SystemStateStarting();

	// システムのメインクラスのインスタンス
	private static SystemMain context = null;

	// ロガー
	private static AppLogger logger = new AppLogger(SystemStateStarting.class);

	/**
	 * Returns an instance of this class.
	 * 
	 * @param main                    Apstrageシステムクラス
	 * 
	 * @return SystemStateStartingクラスのインスタンス
	 * 
	 */
	public static SystemStateStarting getInstance(SystemMain main) {
		// The field is static, so each call replaces the SystemMain used by every later call.
		context = main;
		return instance;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * 実行前の処理。
	 */
	@Override
	public void before() {
		logger.info("LED = Start");

		// Runs the base-class before-step after the log line.
		super.before();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * コンポーネント開始
	 */
	@Override
	public void start(ApplicationContext ctx) {
		try {
			logger.info("Starting...");
			
			// サービス設定 (登録->開始)
			ServiceContainer serviceContainer = ServiceContainer.getInstance();
			// Services are registered in this order and started together.
			serviceContainer.add(ctx.getBean(DeviceLogService.class));
			serviceContainer.add(ctx.getBean(DeviceInfoService.class));
			serviceContainer.add(ctx.getBean(ProxyInfoService.class));
			serviceContainer.add(ctx.getBean(SnmpService.class));
			// Starts every registered service together, only after all four have been added.
			serviceContainer.start();
			// ボックスID取得
			String boxId = "myShop";
			if (null == boxId || boxId.isEmpty()) {
				logger.error("[E011-17] BoxId is nothing.");
				notifyError(BoxErrorType.NOT_FOUND_BOX_ID);
				return;
			}
			logger.info("BoxId = [" + boxId + "]");
			
			// UDPレシーバーの開始
			context.getUdpReceiverInstance().start();
			
			// Reached only if starting the services and the UDP receiver threw nothing.
			context.changeState(SystemStateRegistration.getInstance(context));

			logger.info("Started.");
		} catch (BoxException e) {
			// A BoxException carries its own error type, which decides whether startup is
			// abandoned.
			notifyError(e.getErrorType());
		} catch (Exception e) {
			// Any other failure uses the generic startup error type.
			notifyError(BoxErrorType.FAILED_TO_START_UP_APPLICATION);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * コンポーネント停止
	 */
	@Override
	public void stop() {
		// Stopping during startup goes through the finishing state.
		context.changeState(SystemStateFinishing.getInstance(context));
	}

	/*
	 * (非 Javadoc)
	 * 
	 * エラー通知 (エラー重要度に応じたシステムの状態変化を受け持つ)
	 */
	@Override
	public void notifyError(BoxErrorType boxErrorType) {
		// A null type is only logged, and the state is left unchanged.
		if (null == boxErrorType) {
			logger.warn("Parameter is empty.");
			return;
		}
		// Recoverable errors keep the Starting state. The early return after the box-ID error
		// still skips the rest of start.
		if (!boxErrorType.getErrorLevel().isReqStop()) {
			// リカバリー可能な場合は元の状態に維持（起動処理は継続）。
			return;
		}
		context.changeState(SystemStateError.getInstance(context));
	}

}
