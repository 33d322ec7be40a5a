/*
 * Bounded FIFO over a LinkedBlockingQueue. Enqueue never waits and fails with BoxRestException
 * when full, while dequeue waits up to one second. The constructor is protected, so the queue is
 * used through subclasses.
 */
package com.velralio.device.log.collector.service.core;

import com.velralio.device.log.collector.foranajet.common.error.BoxRestErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestException;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RequestQueue<T> {

    private static AppLogger logger = new AppLogger(RequestQueue.class);

    private BlockingQueue<T> queue = null;
    // Poll timeout in milliseconds
    private static final long SRV_REQ_QUEUE_TIMEOUT = 1000;

    protected RequestQueue(int size) {
        // Size is the fixed capacity. LinkedBlockingQueue rejects a size of zero or less with
        // IllegalArgumentException.
        queue = new LinkedBlockingQueue<T>(size);
    }

    protected synchronized void enqueue(T model) throws BoxRestException {
        boolean retOffer;

        try {
            // offer returns false when the queue is full. A null model throws here and is reported
            // as ERROR_INTERNAL_ERROR.
            retOffer = queue.offer(model);
        } catch (Exception e) {
            logger.debug("[E010-01] Exception occured at offer.", e);
            throw new BoxRestException(BoxRestErrorType.ERROR_INTERNAL_ERROR, e.getMessage());
        }
        if (retOffer) {
            return;
        }

        throw new BoxRestException(BoxRestErrorType.ERROR_INTERNAL_ERROR, "Over queue.");
    }

    protected T dequeue() {
        try {
            // Returns null after one second with nothing queued, so consumers are expected to poll
            // in a loop.
            return queue.poll(SRV_REQ_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.debug("[E010-01] Exception occured at poll.", e);
            // Callers cannot tell an interrupt from a timeout by the return value.
            return null;
        }
    }
}
