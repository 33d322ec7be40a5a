/*
 * Stores SnmpInfoModel entries keyed by Integer through the inherited repository and calls the
 * inherited flush after every save, so callers need not flush separately.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.data.model.SnmpInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class SnmpInfoRepository extends RepositoryBaseImpl<Integer, SnmpInfoModel> {

	private static AppLogger logger = new AppLogger(SnmpInfoRepository.class);

	public static final int INDEX = 0;

	private SnmpInfoRepository() {
		// Type token for a ConcurrentHashMap from Integer to SnmpInfoModel, assigned to the field
		// inherited from the base class.
		mTypeRef = new TypeReference<ConcurrentHashMap<Integer, SnmpInfoModel>>() {};
	}

	@Override
	public synchronized SnmpInfoModel save(SnmpInfoModel model) {
		logger.debug(" save and flush.");
		super.save(model);

		// A failed flush is only logged, so the model is still returned and the caller cannot tell
		// that the write failed.
		try {
			super.flush();
		} catch (IOException e) {
			logger.error("[E009-10] SnmpInfo flush error.", e);

		}
		return model;
	}

	@Override
	public synchronized void flush() throws IOException {
		logger.debug(" only flush.");
		super.flush();
	}

}
