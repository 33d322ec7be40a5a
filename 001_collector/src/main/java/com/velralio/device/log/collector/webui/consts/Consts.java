package com.velralio.device.log.collector.webui.consts;

/**
 * Holds constants for the web UI.
 */
public class Consts {
	
	/**
	 * data Collector index API.
	 */
	public static final String dataCollectorUri = "http://127.0.0.1/setting";

}
