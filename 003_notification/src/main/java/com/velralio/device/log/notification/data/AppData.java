/*
 * Spring repository bean holding a single data root path, null until initialize stores it;
 * getDataTopPath returns it.
 */
package com.velralio.device.log.notification.data;

import org.springframework.stereotype.Repository;

@Repository
public class AppData {
	private String dataTopPath = null;

	public AppData() {
	}

	public void initialize(String myAppDataPath){
		this.dataTopPath = myAppDataPath;
    }

	public String getDataTopPath() {
		return dataTopPath;
	}
}
