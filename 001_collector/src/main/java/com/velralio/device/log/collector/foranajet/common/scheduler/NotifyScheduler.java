package com.velralio.device.log.collector.foranajet.common.scheduler;

/**
 * Scheduler that passes every tick to a NotifyTargetInterface, so callers need not subclass.
 */
public class NotifyScheduler extends AbstractScheduler {
	/** スケジュール通知先 */
	private NotifyTargetInterface target;

	/**
	 * コンストラクタ
	 * @param target 通知先
	 * @param period スケジュール周期(msec)
	 * @param delay 遅延時間(msec)
	 */
	public NotifyScheduler(final NotifyTargetInterface target, final long period, final long delay) {
		super(period, delay);
		this.target = target;
	}
	
	/**
	 * スケジュール時に呼び出される処理です。
	 */
	@Override
	public void run() {
		// A null target makes each tick do nothing.
		if (null != target) {
			target.notify(this);
		}
	}

}
