/*
 * Holds the proxy settings in memory as a single record keyed by REC_NO. After Spring builds the
 * bean, initialize stores a default record with proxy use off, no address, port 0 and no user name
 * or password. Later saves with the same record number replace that default.
 */
package com.velralio.device.log.downloader.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.data.model.ProxyInfoModel;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Repository;

/**
 * Repository for ProxyInfo.
 */
@Repository
public class ProxyInfoRepository extends RepositoryBaseImpl<Integer, ProxyInfoModel>  {
	private static AppLogger logger = new AppLogger(ProxyInfoRepository.class);
	public static final int REC_NO = 0;
	
	private ProxyInfoRepository() {
		super.mTypeRef = new TypeReference<ConcurrentHashMap<Integer, ProxyInfoModel>>() {};
	}

	@PostConstruct
	public void initialize() {
		ProxyInfoModel mdl = new ProxyInfoModel();
		mdl.setUseProxy(false);
		mdl.setAddress(null);
		mdl.setPort(0);
		mdl.setUserName(null);
		mdl.setPassword(null);
		mdl.setRecNo(ProxyInfoRepository.REC_NO);
		super.save(mdl);
	}
	
	@Override
	public synchronized ProxyInfoModel save(ProxyInfoModel model) {
		logger.debug(" only save.");
		super.save(model);
		return model;
	}
}
