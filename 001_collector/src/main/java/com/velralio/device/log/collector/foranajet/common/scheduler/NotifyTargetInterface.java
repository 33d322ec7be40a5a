/*
 * Callback a scheduler calls on each run, passing itself as caller.
 */
package com.velralio.device.log.collector.foranajet.common.scheduler;

public interface NotifyTargetInterface {
	public void notify(AbstractScheduler caller);
}
