/*
 * Runs the given AbstractScheduler's run method repeatedly on one background thread at a fixed
 * rate in milliseconds. start creates the executor; stop cancels the schedule, shuts the executor
 * down and clears the timer so that start works again.
 */
package com.velralio.device.log.collector.foranajet.common.scheduler;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 非同期の定量処理クラス
 *
 */
public class BasicTimerTask implements Runnable {

	/**
	 * logger
	 */
	private static AppLogger logger = new AppLogger(BasicTimerTask.class);

	private ScheduledExecutorService timer = null;
	private ScheduledFuture<?> future = null;

	private AbstractScheduler scheduler = null;

	public BasicTimerTask(AbstractScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * スケジュールを起動します。
	 * @param period スケジュール周期(msec)
	 * @param delay 遅延時間(msec)
	 */
	public void start(long period, long delay) throws RejectedExecutionException, IllegalArgumentException {
		// A second start while running keeps the first schedule and ignores the new arguments.
		if (null != timer) {
			return;
		}

		timer = Executors.newSingleThreadScheduledExecutor();
		// A non-positive period throws IllegalArgumentException; a run that overruns the period
		// delays the next one rather than overlapping it.
		future = timer.scheduleAtFixedRate(this, delay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * スケジュールを停止します。
	 */
	public void stop() {
		if (null == timer) {
			return;
		}
		if (null != future) {
			logger.debug("Cancel schedule.");
			// Passing true interrupts a run already in progress.
			future.cancel(true);
		}
		logger.debug("Shutdown schedule.");
		timer.shutdownNow();
		timer = null;
	}

	/**
	 * 一定間隔で実行する処理
	 */
	@Override
	public void run() {
		if (null != scheduler) {
			// An exception escaping here would end the fixed-rate schedule, so it is logged instead.
			try {
				scheduler.run();
			} catch (RuntimeException e) {
				logger.error("Scheduled task failed.", e);
			}
		}
	}
}
