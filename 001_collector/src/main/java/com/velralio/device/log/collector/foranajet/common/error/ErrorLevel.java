/*
 * Defines three severities, each fixing whether the app must stop and whether the box must reboot:
 * A stops only, B stops and reboots, C needs neither.
 */
package com.velralio.device.log.collector.foranajet.common.error;

/**
 * BoxエラーLevel定義
 */
public enum ErrorLevel {
	LEVEL_A(true, false),
	LEVEL_B(true, true),
	LEVEL_C(false, false);
	
	/** Box停止要否 */
	private boolean reqStop;
	/** Box再起動要否*/
	private boolean reqReboot;
	
	ErrorLevel(boolean reqStop, boolean reqReboot){
		this.reqStop = reqStop;
		this.reqReboot = reqReboot;
	}
		/**
	 * Box Errorにおいて、BoxLogApp停止要否を取得します
	 * @return true(BoxLogApp停止要)／false(BoxLogApp停止不要)
	 */
	public boolean isReqStop() {
		return this.reqStop;
	}
	
	/**
	 * Box Errorにおいて、Box再起動要否を取得します
	 * @return true(再起動要)／false(Box再起動不要)
	 */
	public boolean isReqReboot() {
		return this.reqReboot;
	}
}
