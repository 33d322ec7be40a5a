/*
 * Tracks a send deadline per device number and, on each scheduler tick, hands due devices to
 * DeviceLogService. set records a deadline and starts the scheduler. delete removes an entry and
 * stops the scheduler once the map is empty. notify, run by the scheduler built with INTERVAL,
 * deletes each due device for which isSendLog returns false and then calls sendLog for it.
 */
package com.velralio.device.log.collector.service;

import com.velralio.device.log.collector.foranajet.common.scheduler.AbstractScheduler;
import com.velralio.device.log.collector.foranajet.common.scheduler.NotifyScheduler;
import com.velralio.device.log.collector.foranajet.common.scheduler.NotifyTargetInterface;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 通知監視スレッド。
 * 一定周期で送信待ち時間を満了したデバイスを判定し、ログの送信処理を行う。
 */
public class NotifyLogMonitor implements NotifyTargetInterface {
	
	private static final long INTERVAL = 1000L;
	private static final long MILLI_TO_NANO = 1000L * 1000L;

	/** ロガー */
	private static AppLogger logger = new AppLogger(NotifyLogMonitor.class);
	
	private ConcurrentMap<Integer, Long> waitMap = new ConcurrentHashMap<>();
	private DeviceLogService service;
	
	public NotifyLogMonitor(DeviceLogService service) {
		this.service = service;
	}
	
	/** 通知処理スケジューラー {@link NotifyScheduler} */
	private NotifyScheduler scheduler = new NotifyScheduler(this, INTERVAL, 0L);

	public void start() {
		// nothing to do
	}

	public void stop() {
		// nothing to do
	}
	
	/**
	 * Deadlines are nanoTime values, so time is taken as milliseconds: time 3000 gives now +
	 * 3,000,000,000. An existing entry is kept, so a repeated call does not push the deadline
	 * back.
	 */
	public synchronized void set(int deviceNo, int time) {
		if (!waitMap.containsKey(deviceNo)) {
			Long baseTime = System.nanoTime();
			Long sendTime = baseTime + (time * MILLI_TO_NANO);
			logger.debug("now=" + (baseTime / MILLI_TO_NANO / 1000L) + " sendTime=" + (sendTime / MILLI_TO_NANO / 1000L));
			waitMap.put(deviceNo, sendTime);
		}
		
		scheduler.start();
	}
	
	public synchronized void delete(int deviceNo) {
		waitMap.remove(deviceNo);
		
		if (0 >= waitMap.size()) {
			// 待ちリストが空になったのでスケジュールを終了
			scheduler.stop();
		}
	}
	
	@Override
	public void notify(AbstractScheduler scheduler) {
		Long nowTime = System.nanoTime();
		waitMap.forEach((deviceNo, time) -> {
			// A due device whose isSendLog is true stays in the map and is checked again on the
			// next tick.
			if (time <= nowTime) {
				if (!service.isSendLog(deviceNo)) {
					logger.debug("sendTime=" + (time / MILLI_TO_NANO / 1000L));
					delete(deviceNo);
					service.sendLog(deviceNo);
				}
			}
		});
		
	}

}
