/*
 * Runs one log-sending pass to the cloud on a background thread through HttpManager.
 * transportToCloudEvent starts the thread, and run checks the sign-up state, then calls sendLog
 * and join on HttpManager, repeating the pair while it reports a connection error. stop sets the
 * shared flag and calls HttpManager.stop.
 */
package com.velralio.device.log.collector.transport;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.transport.http.HttpManager;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan("com.velralio.device.log.collector.file")
public class Transporter implements Runnable {

	@Autowired
	HttpManager http;
	@Autowired
	AppData appData;
	@Autowired
	SignInfoRepository signInfoRepo;

	private static AppLogger logger= new AppLogger(Transporter.class);
	
	private Thread thread;
	/**
	 * Set by stop or by an interrupt result; checked before each HTTP round.
	 */
	private boolean isInterrupted = false;

	public Transporter() {
		thread = new Thread(this);
	}

	/**
	 * Starts a new pass unless one is running. A terminated thread is replaced because a thread
	 * can start only once; a running one makes start throw, which is logged and ignored.
	 */
	public synchronized void transportToCloudEvent() {
		try {
			logger.debug("start thread at transport to cloud service.");
			if( thread.getState() == Thread.State.TERMINATED ) {
				logger.debug("thread renew.");
				thread = new Thread(this);
			}
			
			thread.start();
		} catch( IllegalThreadStateException e ) {
			logger.debug("IllegalThreadStateException. Already thread started.");
		}
	}

	public void join() throws InterruptedException {
		thread.join();
	}

	public void stop() {
		logger.debug("stop Transportar is recepted.");
		isInterrupted = true;
		http.stop();
	}


	@Override
	public void run() {
		logger.debug("[DC] Transporter start.");
		HttpManager.ThreadResult httpResult = HttpManager.ThreadResult.RESULT_SUCCESS;

		try {
			// signup情報取得実行
			if( signInfoRepo.isSignuped() == false ) {
				logger.warn("not Signup.");
				return;
			}
			while(!isInterrupted) {
				logger.debug("start HTTP access.");
				// sendLog starts the HTTP work and join waits for its result. A connection error
				// starts another round at once, an interrupt result ends the loop and marks the
				// transporter stopped, and any other result ends the pass.
				http.sendLog();
				httpResult = http.join();
				if( httpResult == HttpManager.ThreadResult.RESULT_ISINTERRUPT) {
					isInterrupted = true;
					break;
				}
				else if( httpResult == HttpManager.ThreadResult.RESULT_CONNECTION_ERROR ) {
					logger.warn("[DC]something is going wrong! retry...");
					continue;
				} else {
					break;
				}
			}
		} catch( InterruptedException e ) {
			logger.warn("Transport is interrupted stopping." + e.toString());
			isInterrupted = true;
		}
		finally {
			logger.debug("Transporter is done.");
		}
		logger.debug("[DC] Transporter finished.");
	}
}
