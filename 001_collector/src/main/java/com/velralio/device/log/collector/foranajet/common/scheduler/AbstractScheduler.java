package com.velralio.device.log.collector.foranajet.common.scheduler;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.concurrent.RejectedExecutionException;

/**
 * 一定周期（定周期）で定められた処理を継続的に実行する為のスケジュールクラスです。
 *
 */
public abstract class AbstractScheduler {


	/** ロガー */
	private static AppLogger logger = new AppLogger(AbstractScheduler.class);
	/** 実行周期 */
	private long period = 0;
	/** スケジューラ起動までの遅延開始時間 */
	private long delay = 0;

	/** スケジューラを管理するタイマータスク */
	private BasicTimerTask timerTask = null;

	/**
	 * コンストラクタ
	 * @param period
	 * @param delay
	 */
	public AbstractScheduler(final long period,final long delay) {
		// Negative values are clamped to 0 by the setters.
		setPeriod(period);
		setDelay(delay);
	}

	/**
	 * ポーリング周期を取得します。
	 * @return ポーリング周期
	 */
	public long getPeriod() {
		return this.period;
	}

	/**
	 * ポーリング周期を設定します。
	 * @param period ポーリング周期
	 */
	public void setPeriod(final long period) {
		if (period < 0) {
			this.period = 0;
		} else {
			this.period = period;
		}
	}

	/**
	 * スケジューラ開始遅延時間を取得します。
	 * @return スケジューラ開始遅延時間
	 */
	public long getDelay() {
		return this.delay;
	}
	/**
	 * スケジューラ開始遅延時間を設定します。
	 * @param delay スケジューラ開始遅延時間
	 */
	public void setDelay(final long delay) {
		if (delay < 0) {
			this.delay = 0;
		} else {
			this.delay = delay;
		}
	}

	/**
	 * スケジューラの開始を行います。<br>
	 * すでに開始されている場合は何もしません。
	 */
	public void start() {

		/** すでに実行中の場合 */
		if (null != timerTask) {
			logger.debug("Already started scheduler.");
			logger.debug("Object=" + toString());
			return;
		}

		timerTask = new BasicTimerTask(this);
		// If start fails, timerTask is cleared again, so a later start() can try once more.
		try {
			timerTask.start(period, delay);
		} catch (IllegalArgumentException | RejectedExecutionException e) {
			logger.debug("Object=" + toString());
			logger.error("Scheduler start failed.", e);
			timerTask = null;
		}
	}

	/**
	 * スケジューラの停止を行います、
	 * 既に停止されている場合はデバッグログを出力します。
	 */
	public void stop() {

		/** 既に停止されている場合 */
		if (null == timerTask) {
			logger.debug("Not started scheduler.");
			logger.debug("Class=" + BasicTimerTask.class.getName());
			return;
		}

		timerTask.stop();
		// Clearing the reference lets start() create a new task afterwards.
		timerTask = null;
	}

	/**
	 * 定周期で送信したいイベントを記述します。
	 */
	public abstract void run();
}
