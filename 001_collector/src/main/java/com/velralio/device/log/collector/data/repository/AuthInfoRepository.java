/*
 * Keeps one authentication record, record number 0, in the base repository map, and mirrors its
 * shop ID to and from the registry through RegUtils. initialize and load rebuild record 0 from the
 * registry. The getters read record 0, and the setters change it in memory through save. Only
 * saveToReg and flush write to the registry, and flush writes just the shop ID. The update token
 * and sendable flag therefore live only in memory, and the next load replaces them with a fresh
 * model's values.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.data.model.AuthInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * 認証情報リポジトリクラス
 * 認証情報をレジストリと入出力する。
 */
@Repository
public class AuthInfoRepository extends RepositoryBaseImpl<Integer, AuthInfoModel> {

    /** ロガー */
    private static AppLogger logger = new AppLogger(AuthInfoRepository.class);

    /** レコード番号の番号 */
    public static final int REC_NO = 0;

    /**
     * コンストラクタ
     */
    private AuthInfoRepository() {
        super();
        // Jackson type reference for the record map, needed because the generic key and value
        // types are erased at runtime.
        mTypeRef = new TypeReference<ConcurrentHashMap<Integer, AuthInfoModel>>() {};
    }

    /**
     * 初期化処理
     * ロード処理を行う。
     *
     * @param mSaveTopDir ファイルの保存先のディレクトリ
     */
    @Override
    public void initialize(String mSaveTopDir) {
        // mSaveTopDir is unused and the base initialize is not called; a default record 0 is
        // stored first, then load replaces it with one read from the registry.
        AuthInfoModel mdl = new AuthInfoModel();

        // レコード番号の設定
        mdl.setRecNo(REC_NO);
        super.save(mdl);

        load();
    }

    /**
     * 認証情報を保存し、レジストリに書き込む。
     *
     * @param model 認証情報
     * @return 保存データ
     */
    public synchronized AuthInfoModel saveToReg(AuthInfoModel model) throws Exception {
        logger.debug(" save and flush.");
        super.save(model);
        // flush reads record 0 back from the map, so the shop ID written is whatever record 0
        // holds after this save.
        flush();
        return model;
    }

    /**
     * 認証情報を保存する。
     * @param authInfoModel : 認証情報
     * @return AuthInfoModel
     */
    @Override
    public synchronized AuthInfoModel save(final AuthInfoModel authInfoModel) {
        logger.debug(" only save.");
        super.save(authInfoModel);
        return authInfoModel;
    }

    /**
     * フラッシュする。
     * 保存データの店舗番号をレジストリに書き込む。
     * 保存データが存在しない場合は何もしない。
     *
     * @throws IOException  IO例外が発生した場合
     */
    @Override
    public synchronized void flush() throws IOException {
        logger.debug(" only flush.");
        AuthInfoModel mdl = this.map.get(REC_NO);
        if (mdl == null) {
            return;
        }

        RegUtils.updShopId(mdl.getShopID());
    }

    /**
     * レジストリから認証情報をロードし、保存データとして登録する。
     *
     * @return 常にtrue
     *
     */
    @Override
    public boolean load() {
        AuthInfoModel mdl = new AuthInfoModel();
        readFromReg(mdl);

        // レコード番号の設定
        mdl.setRecNo(REC_NO);

        super.save(mdl);
        return true;
    }

    /**
     * Get info from registry and save info to model
     *
     * @param mdl AuthInfoModel
     */
    public static void readFromReg(AuthInfoModel mdl) {
        String shop;
    	shop = RegUtils.getShopId(true);
        // An empty registry value becomes null, so a blank shop ID and an absent one are stored
        // the same way.
        if (shop != null && shop.isEmpty()) {
            shop = null;
        }
        mdl.setShopID(shop);
    }

    /**
     * 指定のIDの情報を空の状態に更新して保存する。
     * 指定のID情報が存在しない場合は更新を行わない。
     *
     * @param id 空にするデータのID
     */
    public void cleanOne(Integer id) {
    	// Only the shop ID and update token are cleared, and only in memory through save; the
    	// registry keeps its shop ID until flush or saveToReg runs.
    	AuthInfoModel m = super.findOne(id);
    	if (m != null) {
    		m.setShopID(null);
    		m.setUpdateToken(null);
    		this.save(m);
    	}
    }

    /**
     * 店舗番号を取得する。
     *
     * @return 保存データの店舗番号
     */
    public String getShopID() {
        String shopID = null;
        AuthInfoModel m = super.findOne(REC_NO);
        if (m != null) {
            shopID = m.getShopID();
        }
        return shopID;
    }

    /**
     * ログ送信可能かどうかを取得する。
     *
     * @return 設定情報のログ送信可能
     */
    public boolean canSendLog() {
        boolean canSendLog = false;
        AuthInfoModel m = super.findOne(REC_NO);
        if (m != null) {
            canSendLog = m.isSendable();
        }
        return canSendLog;
    }

    /**
     * 更新User Tokenを取得する。
     *
     * @return 保存データの更新User Token
     */
    public String getUpdateToken() {
        String updateToken = null;
        AuthInfoModel m = super.findOne(REC_NO);
        if (m != null) {
            updateToken = m.getUpdateToken();
        }
        return updateToken;
    }

    /**
     * 更新User Tokenを設定する。
     *
     * @param newToken 保存データの新しい更新User Token
     */
    public void setToken(final String newToken) {
        // Does nothing when record 0 is missing; flush never writes the token, so the new value is
        // held in memory only.
        AuthInfoModel m = super.findOne(REC_NO);
        if (m != null) {
            m.setUpdateToken(newToken);
            this.save(m);
        }
    }

	/**
	 * ログのアップロード可否を切り替える。
	 *
	 * @param state ログ送信可能状態
	 */
	public void switchLogSend(boolean state) {
	    AuthInfoModel m = super.findOne(REC_NO);
	    if (m != null) {
	        m.setSendable(state);
	        this.save(m);
	    }
	}
}
