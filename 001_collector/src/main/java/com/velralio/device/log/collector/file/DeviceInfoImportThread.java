package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.service.rips.ConnectedRIPService;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs as its own thread: each pass first waits the configured interval, then refreshes device
 * info, so the first update comes one interval after start.
 */
@Component
public class DeviceInfoImportThread extends Thread{

	/**
	 * Logger object.
	 */
	private static AppLogger logger = new AppLogger(DeviceInfoImportThread.class);	

	/**
	 * property value Rip connected device information import interval.
	 */
	@Value("${dc.networkdevice.target.import.interval}")
	private int interval;
	
	/**
	 * instance of ConnectedRIPService.
	 */
	@Autowired
	private ConnectedRIPService connectedRIPService;
	
	/**
	 * execute method. inquire Rip connected device IPAddress regularly.
	 */
	@Override
	public void run() {
		logger.debug("Import Rip connected device IPAddress Thread start!!");
		try {
			while(true) {
				sleep(interval);
				try {
					connectedRIPService.updatePrinterInfo();
				} catch (RuntimeException e) {
					// A failed refresh is logged and tried again after the next interval.
					logger.error("Rip connected device information import failed.", e);
				}
			}
		}catch (InterruptedException e) {
			// An interrupt during the sleep or update ends the loop for good; the thread does not
			// restart itself.
			logger.debug("Rip connected device information import thread Interrupted.", e);
		}
	}
}
