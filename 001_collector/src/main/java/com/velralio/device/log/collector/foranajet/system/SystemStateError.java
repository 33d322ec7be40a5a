/*
 * Error state: entering it logs, and a stop request then moves the SystemMain to the finishing
 * state. One instance is shared, and getInstance records the SystemMain that this move acts on.
 */
package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * システム状態[ERROR]の状態に関する処理を実装する。
 *
 * <p>
 * システム状態「ERROR」は、エラー発生時の状態を示し、状態遷移先は「FINISHING」となる。
 *
 */
public class SystemStateError extends SystemState {
	/** インスタンス */
	private static SystemStateError instance = new SystemStateError();

	/** Logger */
	static private AppLogger logger = new AppLogger(SystemStateError.class);

	/** システムステータスの情報を保持する変数 */
	private static SystemMain context = null;

	/**
	 * SystemStateErrorインスタンスを取得する。
	 *
	 * @param main システムステータスが設定されているSystemMainオブジェクト
	 * @return SystemStateErrorオブジェクト
	 */
	public static SystemStateError getInstance(SystemMain main) {
		// Each call overwrites the static context, so stop acts on the SystemMain given to the
		// latest call.
		context = main;
		return instance;
	}

	@Override
	public void before() {
		logger.info("Error occerd");
		super.before();
	}

	@Override
	public void stop() {
		context.changeState(SystemStateFinishing.getInstance(context));
	}
}
