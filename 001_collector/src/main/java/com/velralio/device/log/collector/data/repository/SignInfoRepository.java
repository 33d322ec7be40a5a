/*
 * Keeps the sign-up details (mail address, shop ID, update token) as one record under key REC_NO
 * in the inherited map, and mirrors that record to the values read and written through RegUtils.
 * Startup calls initialize, which stores an empty record and then lets load replace it with what
 * readFromReg finds. save changes only the in-memory record, flush copies record REC_NO out
 * through RegUtils, and saveToReg does both in that order. The getters read record REC_NO and
 * return null or false when it is absent.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.data.model.SignInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class SignInfoRepository extends RepositoryBaseImpl<Integer, SignInfoModel> {

	private static AppLogger logger = new AppLogger(SignInfoRepository.class);

	/** レコード番号 */
	public static final int REC_NO = 0;

	/**
	 * コンストラクタ
	 */
	private SignInfoRepository() {
		mTypeRef = new TypeReference<ConcurrentHashMap<Integer, SignInfoModel>>() {};
	}

	/**
	 * 登録情報の初期化
	 */
	@Override
	public void initialize(String mSaveTopDir) {

		SignInfoModel mdl = new SignInfoModel();
		mdl.setRecNo(REC_NO);

		// 既定の空レコードを保存
		super.save(mdl);

		// レジストリの情報を読み込んで上記レコードを上書き
		load();

	}

	/**
	 * Saving first and then flushing means RegUtils receives the model just stored, provided its
	 * record number is REC_NO; any other record number leaves the flushed values unchanged.
	 */
	public synchronized SignInfoModel saveToReg(SignInfoModel model) throws Exception {

		// データ保存
		logger.debug(" save and flush.");
		super.save(model);

		// データをレジストリにフラッシュ
		flush();

		return model;
	}

	@Override
	public synchronized SignInfoModel save(SignInfoModel model) {
		logger.debug(" only save.");
		super.save(model);
		return model;
	}

	@Override
	public synchronized void flush() throws IOException {
		logger.debug(" only flush.");
		// サインアップ情報を取得
		SignInfoModel mdl = map.get(REC_NO);
		// Without record REC_NO nothing is written, and the caller gets no exception or other
		// signal.
		if (mdl == null) {
			// データがない場合はフラッシュできない。
			return;
		}

		// サインアップ情報をレジストリへ書き込み
		RegUtils.updMailAddress(mdl.getMailAddress());
		RegUtils.updShopId(mdl.getShopID());
		RegUtils.updToken(mdl.getUpdateToken());
	}

	@Override
	public boolean load() {
		// サインアップ情報を読み取り
		SignInfoModel mdl = new SignInfoModel();
		// readFromReg fills a fresh model, so any earlier in-memory values for REC_NO are fully
		// replaced, including with nulls.
		readFromReg(mdl);

		// サインアップ情報を保存
		mdl.setRecNo(REC_NO);
		super.save(mdl);
		return true;
	}

	/**
	 * レジストリからサインアップ情報を読み出すスタティックメソッド
	 * @param mdl 取得した情報を格納するmodel
	 */
	public static void readFromReg(SignInfoModel mdl) {
		// レジストリからサインアップ情報を読み取り
		String mail = RegUtils.getMailAddress(true);
		String shop = RegUtils.getShopId(true);
		String token = RegUtils.getToken(true);
		// 空文字の項目はnullにする
		if (mail != null) {
			// Empty strings count as absent, so an empty stored value ends up as null in the
			// model.
			mail = (mail.isEmpty()) ? null: mail;
		}
		if (shop != null) {
			shop = (shop.isEmpty()) ? null: shop;
		}
		if (token != null) {
			token = (token.isEmpty()) ? null: token;
		}

		// A mail address needs both shop ID and token. For example, mail "a", shop "" and token
		// "t" first gives shop null, and then token is dropped too, so only the mail survives.
		// Without a mail address, shop and token are kept as read.
		if (mail != null) {
			if (shop == null || token == null) {
				// 登録情報の不整合->ShopIDとトークンを破棄
				shop = null;
				token = null;
			}
		}
		// サインアップ情報を格納
		mdl.setMailAddress(mail);
		mdl.setShopID(shop);
		mdl.setUpdateToken(token);
	}


	/**
	 * 指定したIDのレコードのメールアドレス、ShopID、トークンをクリアして保存する。
	 * @param id 対象ID
	 */
	public void cleanOne(Integer id) {
		SignInfoModel m = super.findOne(id);
		if (m != null) {
			m.setMailAddress(null);
			m.setShopID(null);
			m.setUpdateToken(null);
			// Only the in-memory record changes; the RegUtils values stay as they were until flush
			// or saveToReg runs.
			save(m);
		}
	}

	/**
	 * ShopIDの取得
	 * @return ShopID
	 */
	public String getShopID() {
		String shopID = null;

		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			shopID = m.getShopID();
		}

		return shopID;
	}

	/**
	 * サインアップ状況の取得
	 * @return 完了=true, 未完了=false
	 */
	public boolean isSignuped() {
		boolean isSignuped = false;

		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			// The result depends entirely on the model's own isSignuped rule.
			isSignuped = m.isSignuped();
		}

		return isSignuped;
	}

	/**
	 * メールアドレスの取得
	 * @return メールアドレス
	 */
	public String getMailAddress() {
		String mailAddress = null;

		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			mailAddress = m.getMailAddress();
		}

		return mailAddress;
	}

	/**
	 * トークンの取得
	 * @return トークン
	 */
	public String getUpdateToken() {
		String updateToken = null;

		SignInfoModel m = super.findOne(REC_NO);
		if (m != null) {
			updateToken = m.getUpdateToken();
		}

		return updateToken;
	}

	/**
	 * サインアップ情報の削除
	 * @return 登録情報を削除した新情報オブジェクト。レコードが無い時はnull
	 * @throws Exception レジストリへの書き込みに失敗した場合
	 */
	public SignInfoModel deleteSignup() throws Exception {

		// The mail address is kept and only shop ID and token are cleared. The change is written
		// straight out through saveToReg, so a write failure propagates as Exception after the
		// in-memory record has already changed.
		SignInfoModel signInfo = findOne(REC_NO);

		if (signInfo == null) {
			return null;
		}

		//クリアデータの設定
		signInfo.setShopID(null);
		signInfo.setUpdateToken(null);

		// データ保存
		saveToReg(signInfo);

		return signInfo;
	}

}
