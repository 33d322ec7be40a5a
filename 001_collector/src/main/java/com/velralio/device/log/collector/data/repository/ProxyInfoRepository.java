/*
 * Holds the single proxy setting under record number 0 and keeps it in the registry instead of a
 * data file. initialize puts a default record in memory, and load then replaces it with values
 * read from the registry. saveToReg updates memory and then calls flush, while save only updates
 * memory. flush writes record 0 to the registry with the password encrypted, and load reverses
 * that.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * プロキシ情報リポジトリクラス<br>
 * 
 * プロキシ情報の操作を行う<br>
 * レコードNoは0固定で、レコード要素はプロキシ情報の項目そのものとする
 * 
 */
@Repository
public class ProxyInfoRepository extends RepositoryBaseImpl<Integer, ProxyInfoModel> {

    private final static AppLogger logger = new AppLogger(ProxyInfoRepository.class);

    /** プロキシ情報レコード番号 */
    public static final int REC_NO = 0;

    /**
     * 環境初期化時の初期化。空の内容を保持した後、レジストリからロードする。flushは行わない
     */
    private ProxyInfoRepository() {

        super();
        super.mTypeRef = new TypeReference<ConcurrentHashMap<Integer, ProxyInfoModel>>() {};

    }

    /**
     * 環境初期化時の初期化。空の内容を保持した後、レジストリからロードする。flushは行わない
     */
    @Override
    public void initialize(String mSaveTopDir) {

        ProxyInfoModel mdl = new ProxyInfoModel();
        mdl.setUseProxy(false);
        mdl.setAddress(null);
        mdl.setPort(0);
        mdl.setUserName(null);
        mdl.setPassword(null);
        mdl.setRecNo(REC_NO);

        // データファイルは使わず、メモリ上に展開するのみ
        super.save(mdl);
        // load builds a fresh record with its own fallbacks and saves it over record 0, so these
        // defaults only last until this call returns.
        load();

    }

    /**
     * Modelインスタンスを保持し、レジストリに保存する。
     * 
     * @param model 追加するModelインスタンス
     * @return 追加したModelインスタンス
     */
    public synchronized ProxyInfoModel saveToReg(ProxyInfoModel model) throws Exception {

        logger.debug(" save and flush.");

        // flush runs under the same lock because synchronized methods re-enter it. If flush
        // throws, the model is already kept in memory but the registry is not fully updated.
        super.save(model);
        flush();

        return model;

    }

    /**
     * 排他つきで上位クラスのsaveを行う
     * 
     * @param model 追加するModelインスタンス
     * @return 追加したModelインスタンス。自動払出を行った場合は対応するIDを持つ。
     */
    @Override
    public synchronized ProxyInfoModel save(ProxyInfoModel model) {

        logger.debug(" only save.");

        super.save(model);

        return model;

    }

    /**
     * flushのみ<br>
     * このクラスにおけるflushでは、Registryにプロキシ情報を保持する
     * 
     * 
     */
    @Override
    public synchronized void flush() throws IOException {

        logger.debug(" only flush.");

        // With no record 0 there is nothing to write, and the registry is left unchanged.
        ProxyInfoModel mdl = super.map.get(REC_NO);
        if (mdl == null) {
            return;
        }

        // レジストリに各データを保存
        RegUtils.updUseProxy(mdl.getUseProxy());
        RegUtils.updProxyAddress(mdl.getAddress());
        RegUtils.updProxyPort(mdl.getPort());
        RegUtils.updProxyUser(mdl.getUserName());
        String pass = mdl.getPassword();
        // A null password is written as an empty string without encryption; any other password is
        // encrypted first.
        RegUtils.updProxyPass((pass == null) ? "" : EncryptUtil.encrypt(pass));

    }

    /**
     * レジストリ上のプロキシ情報をロードして展開する
     * 
     * dataファイルは使わず、必要な情報はレジストリに保持する。
     * 
     */
    @Override
    public boolean load() {

        ProxyInfoModel mdl = new ProxyInfoModel();

        // レジストリ上のプロキシ情報の読み込み
        String useProxy = RegUtils.getUseProxy(true);
        if (useProxy != null) {
            try {
                // Integer.decode also reads hex, so "1" or "0x1" turns the proxy on and "0" turns
                // it off. Text that is not a number counts as off, the same as a missing value.
                Integer value = Integer.decode(useProxy);
                mdl.setUseProxy(value != 0);
            } catch (NumberFormatException e) {
                mdl.setUseProxy(false);
            }
        } else {
            mdl.setUseProxy(false);
        }

        String portNum = RegUtils.getProxyPort(true);
        if (portNum != null) {
            try {
                // A value such as "8080" gives port 8080, and a value that cannot be decoded or is
                // missing gives 0. No range check is made.
                Integer value = Integer.decode(portNum);
                mdl.setPort(value);
            } catch (NumberFormatException e) {
                mdl.setPort(0);
            }
        } else {
            mdl.setPort(0);
        }

        mdl.setAddress(RegUtils.getProxyAddress(true));
        mdl.setUserName(RegUtils.getProxyUser(true));
        String pass = RegUtils.getProxyPass(true);
        // Only a stored password that is not null is decrypted; a missing one stays null.
        mdl.setPassword((pass == null) ? pass : EncryptUtil.decrypt(pass));
        mdl.setRecNo(REC_NO);

        // load does not take this object's lock, so this save can run alongside a synchronized
        // save or flush.
        super.save(mdl);

        return true;

    }

}
