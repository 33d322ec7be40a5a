/*
 * Registration state: entering it runs the service container's registration. A stop request then
 * moves to finishing, an error whose level requests stopping moves to the error state, and connect
 * or disconnect notices only log an LED label. One shared instance holds the SystemMain from the
 * latest getInstance call as the target of these transitions.
 */
package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.service.core.ServiceContainer;
import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * システム状態[REGISTRATION]の状態に関する処理を実装する。
 *
 * <p>
 * システム状態「REGISTRATION」は、システムの状態を示し、状態遷移先は「FINISHING」または「ERROR」となる。
 *
 */
public class SystemStateRegistration extends SystemState {
	/** インスタンス */
	private static SystemStateRegistration instance = new SystemStateRegistration();

	/** システムステータスの情報を保持する変数 */
	private static SystemMain context = null;

	/** Logger */
	static private AppLogger logger = new AppLogger(SystemStateRegistration.class);

	/**
	 * SystemStateRegistrationインスタンスを取得する。
	 *
	 * @param main システムステータスが設定されているSystemMainオブジェクト
	 * @return SystemStateRegistrationオブジェクト
	 */
	public static SystemStateRegistration getInstance(SystemMain main) {
		context = main;
		return instance;
	}

	@Override
	public void before() {

		logger.info("LED = Registration");
		try {
			// When registration throws, before still finishes and the system stays in this state.
			ServiceContainer.getInstance().operateRegistration();
		} catch (BoxException e) {
			// ignore
		}

		super.before();
	}

	@Override
	public void stop() {
		context.changeState(SystemStateFinishing.getInstance(context));
	}

	@Override
	public void notifyError(BoxErrorType boxErrorType) {

		if (null == boxErrorType) {
			logger.warn("Parameter is empty.");
			return;
		}
		// Errors whose level does not request a stop cause no transition, and the state stays
		// Registration.
		if (!boxErrorType.getErrorLevel().isReqStop()) {
			return;
		}

		context.changeState(SystemStateError.getInstance(context));
	}

	@Override
	public void notifyDisconnect() {
		logger.info("LED = Disconnect");
	}

	@Override
	public void notifyConnect() {
		logger.info("LED = Registration");
	}
}
