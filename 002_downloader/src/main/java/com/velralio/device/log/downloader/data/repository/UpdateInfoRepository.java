/*
 * Keeps one dcId string in memory. initialize resets it to an empty string after Spring builds the
 * bean, and callers then read or replace it.
 */
package com.velralio.device.log.downloader.data.repository;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Repository;

@Repository
public class UpdateInfoRepository {

	private UpdateInfoRepository() {
	}

	@PostConstruct
	public void initialize() {
		this.dcId = "";
	}

	private String dcId = "";

	public void setDcId(String dcId) {
		this.dcId = dcId;
	}

	public String getDcId() {
		return this.dcId;
	}
}
