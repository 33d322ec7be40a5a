/*
 * Holds sign-in data as one in-memory record under REC_NO, which initialize creates empty after
 * Spring builds the bean. The getters read the shop ID, mail address, update token and sign-up
 * state from that record. They return null or false when the record is missing, for example after
 * delete(REC_NO). cleanOne blanks a record's mail address, shop ID and token and saves it back
 * under its own id.
 */
package com.velralio.device.log.downloader.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.data.model.SignInfoModel;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Repository;

/**
 * Repository for SignInfo.
 */
@Repository
public class SignInfoRepository extends RepositoryBaseImpl<Integer, SignInfoModel>  {
	private static AppLogger logger = new AppLogger(SignInfoRepository.class);
	public static final int REC_NO = 0;

	private SignInfoRepository() {
		mTypeRef = new TypeReference<ConcurrentHashMap<Integer, SignInfoModel>>() {};
	}

	@PostConstruct
	public void initialize() {
		SignInfoModel mdl = new SignInfoModel();
		mdl.setRecNo(REC_NO);
		super.save(mdl);
	}

	@Override
	public synchronized SignInfoModel save(SignInfoModel model) {
		logger.debug(" only save.");
		super.save(model);
		return model;
	}

	/**
	 * Clears the mail address, shop ID and update token of the record with the given ID.
	 * @param id
	 */
	public void cleanOne(final Integer id) {
		// An unknown id is ignored. The record is saved again under the same id, so its map entry
		// is replaced, not duplicated.
		SignInfoModel m = super.findOne(id);
		if (m != null) {
			m.setMailAddress(null);
			m.setShopID(null);
			m.setUpdateToken(null);
			this.save(m);
		}
		return;
	}

	public String getShopID() {
		String shopID = null;
		// Reads only the REC_NO record; records saved under any other id are never consulted here.
		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			shopID = m.getShopID();
		}
		return shopID;
	}

	public boolean isSignuped() {
		boolean isSignuped = false;
		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			isSignuped = m.isSignuped();
		}
		return isSignuped;
	}

	public String getMailAddress() {
		String mailAddress = null;
		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			mailAddress = m.getMailAddress();
		}
		return mailAddress;
	}

	public String getUpdateToken() {
		String updateToken = null;
		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			updateToken = m.getUpdateToken();
		}
		return updateToken;
	}

}
