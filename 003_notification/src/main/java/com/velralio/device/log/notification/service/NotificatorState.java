/*
 * Registration states, each paired with a lowercase text form that toString returns and fromString
 * maps back, plus an update-permission result that RegistrationService reads when entering
 * UPDATE_PERMISSION_NOTIFYING.
 */
package com.velralio.device.log.notification.service;

public enum NotificatorState {
	DISCONNECTED("disconnected"),
	CONNECTED("connected"),
	DISABLED("disabled"),
	UPDATE_PERMISSION_NOTIFYING("update-permission-notifying")
	;

	private String stateText;
	private String updatePermissionResult;

	private NotificatorState(String type){
		stateText = type;
	}

	/**
	 * Exact, case-sensitive match; unknown or null text yields null.
	 */
	public static final NotificatorState fromString(final String text){
		NotificatorState[] values = NotificatorState.values();
		for(NotificatorState state: values){
			if(state.stateText.equals(text))
				return state;
		}
		return null;
	}

	@Override
	public String toString(){
		return stateText;
	}

	public String getUpdatePermissionResult() {
		return updatePermissionResult;
	}

	public void setUpdatePermissionResult(final String updatePermissionResult) {
		this.updatePermissionResult = updatePermissionResult;
	}

}
