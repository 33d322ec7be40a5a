/*
 * Holds one device update setting, record number 0, whose update-check flag is read from and
 * written to the registry through RegUtils. initialize seeds record 0 with checking on, then load
 * replaces it from the registry. save changes memory only, while saveToReg and flush also write
 * the flag to the registry.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.data.model.DeviceUpdateSettingInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * デバイス更新設定リポジトリクラス
 * デバイス更新設定情報を保持する。
 */
@Repository
public class DeviceUpdateSettingRepository extends RepositoryBaseImpl<Integer, DeviceUpdateSettingInfoModel> {

    /** ロガー */
    private static AppLogger logger = new AppLogger(DeviceUpdateSettingRepository.class);

    /** レコード番号の番号 */
    public static final int REC_NO = 0;

    /**
     * コンストラクタ
     */
    private DeviceUpdateSettingRepository() {
        super();
        mTypeRef = new TypeReference<ConcurrentHashMap<Integer, DeviceUpdateSettingInfoModel>>() {};
    }

    /**
     * 初期化処理
     * ロード処理を行う。
     *
     * @param mSaveTopDir ファイルの保存先のディレクトリ
     */
    @Override
    public void initialize(String mSaveTopDir) {
        DeviceUpdateSettingInfoModel mdl = new DeviceUpdateSettingInfoModel();
        // This seeded default of checking on matches what load picks when the registry has no
        // value.
        mdl.setUpdateCheck(true);
        mdl.setRecNo(REC_NO);
        super.save(mdl);

        load();
    }

    /**
     * 設定情報を保存し、レジストリに書き込む。
     *
     * @param model 設定情報
     * @return 保存データ
     */
    public synchronized DeviceUpdateSettingInfoModel saveToReg(DeviceUpdateSettingInfoModel model) throws Exception {
        logger.debug(" save and flush.");
        super.save(model);
        // flush reads record 0 back from the map, so the flag written is the one record 0 holds
        // after this save.
        flush();
        return model;
    }

    /**
     * 設定情報を保存する。
     *
     * @param deviceSettingInfoModel 設定情報
     * @return 設定情報
     */
    @Override
    public synchronized DeviceUpdateSettingInfoModel save(final DeviceUpdateSettingInfoModel deviceSettingInfoModel) {
        logger.debug(" only save.");
        super.save(deviceSettingInfoModel);
        return deviceSettingInfoModel;
    }


    /**
     * フラッシュする
     * 更新チェック設定をレジストリに書き込む。
     */
    @Override
    public synchronized void flush() throws IOException {
        logger.debug(" only flush.");
        DeviceUpdateSettingInfoModel mdl = this.map.get(REC_NO);
        if (mdl == null) {
            return;
        }
        // Nothing is written when record 0 is absent, and only the update-check flag reaches the
        // registry.
        RegUtils.updUpdateCheck(mdl.getUpdateCheck());
    }

    /**
     * レジストリから更新チェック設定をロードする。
     * 値が無い場合は有効、数値でない場合は無効とする。
     *
     * @return 常にtrue
     *
     */
    @Override
    public boolean load() {
        DeviceUpdateSettingInfoModel mdl = new DeviceUpdateSettingInfoModel();
        // Integer.decode also accepts hex and octal forms, so "0" turns checking off and "1" or
        // "0x10" (16) turns it on. A non-numeric value such as "abc" turns it off, and a missing
        // value turns it on.
        String updateCheck = RegUtils.getUpdateCheck(true);
        if (updateCheck != null) {
            try {
                Integer value = Integer.decode(updateCheck);
                mdl.setUpdateCheck(0 != value);
            } catch (NumberFormatException e) {
                mdl.setUpdateCheck(false);
            }
        } else {
            mdl.setUpdateCheck(true);
        }
        mdl.setRecNo(REC_NO);

        super.save(mdl);
        return true;
    }


}
