/*
 * Maps each resident-app connection state to a lowercase text form, which toString returns and
 * fromString parses back.
 */
package com.velralio.device.log.collector.service;

/**
 * 常駐アプリの状態列挙型。
 */
public enum NotificatorState {
	/** 常駐アプリと接続されていない */
	DISCONNECTED("disconnected"),
	/** 常駐アプリと接続されている */
	CONNECTED("connected"),
	/** 常駐アプリが無効化された */
	DISABLED("disabled");
	
	private String stateText;
	private NotificatorState(String type) {
		this.stateText = type;
	}
	/**
	 * Matching is exact and case-sensitive, so "Connected" or null matches nothing and the method
	 * returns null, which callers must check.
	 */
	public final static NotificatorState fromString(String text) {
		NotificatorState[] values = NotificatorState.values();
		for (NotificatorState state : values) {
			// equalsIgnoreCaseでない点に注意
			if ( state.stateText.equals(text) ) {
				return state;
			}
		}
		return null;
	}
	public String toString() {
		return this.stateText;
	}
}
