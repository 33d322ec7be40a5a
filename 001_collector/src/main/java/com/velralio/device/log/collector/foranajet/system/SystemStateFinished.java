/*
 * Terminal state with one shared instance. getInstance ignores its argument, and every handler is
 * the inherited no-op, so no call leads to another transition.
 */
package com.velralio.device.log.collector.foranajet.system;

/**
 * システム状態[FINISHED]の状態に関する処理を実装する。
 *
 * <p>
 * システム状態「FINISHED」は、プログラム終了時の状態を示し、状態遷移先はない。
 *
 */
public class SystemStateFinished extends SystemState {
	/** インスタンス */
	private static SystemStateFinished instance = new SystemStateFinished();

	/**
	 * SystemStateFinishedインスタンスを取得する。
	 *
	 * @param main システムステータスが設定されているSystemMainオブジェクト
	 * @return SystemStateFinishedオブジェクト
	 */
	public static SystemStateFinished getInstance(SystemMain main) {
		return instance;
	}

	@Override
	public void before() {
		super.before();
	}
}
