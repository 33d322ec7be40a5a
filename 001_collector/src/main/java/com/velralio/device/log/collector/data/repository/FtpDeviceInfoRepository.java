/*
 * Holds FTP device records keyed by an Integer record number and updates them in place from
 * caller-supplied models. saveOne merges only non-null fields that differ into the stored record.
 * saveAll and saveOneWithFlush then write the whole map to disk. Records are never created here: a
 * record number with no entry is reported as false.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.data.model.FtpDeviceInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class FtpDeviceInfoRepository extends RepositoryBaseImpl<Integer, FtpDeviceInfoModel> {
    private static AppLogger logger = new AppLogger(FtpDeviceInfoRepository.class);
    /**
     * Loaded data is rebuilt as a ConcurrentHashMap keyed by record number.
     */
    private FtpDeviceInfoRepository() {
        mTypeRef = new TypeReference<ConcurrentHashMap<Integer, FtpDeviceInfoModel>>() {};
    }
    /**
     * 呼び出し側から指定されたFtpDeviceInfoModel配列で、本クラスのmapインスタンスの内容を更新します。<br>
     * (インデックスは、0スタートとする)<br>
     * <br>
     * mapの更新が完了したらリポジトリに書き込み。<br>
     *
     * @param models FtpDeviceInfoModel配列
     * @return 更新の結果。対応するレコードが無い場合や書き込みに失敗した場合は false。
     */
    public synchronized boolean saveAll(FtpDeviceInfoModel[] models) {
        // The array position is the record number, so models[0] updates record 0. On the first
        // missing record the method returns false without flushing, and records already merged
        // stay changed in memory only. An empty array just flushes.
        for (int i = 0 ; i < models.length ; i++) {
            if (!saveOne(models[i], i)) {
                return false;
            }
        }
        try {
            flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    @Override
    public synchronized void flush() throws IOException {
        logger.debug(" only flush.");
        super.flush();
    }

    /**
     * 「モデルの保存 + flush」<br>
     *
     * @param target
     */
    public synchronized void saveOneWithFlush(FtpDeviceInfoModel target, int recNo) {
        // saveOne's result is not checked, so a flush happens even when recNo has no record.
        saveOne(target, recNo);
        try {
            flush();
        } catch (IOException e) {
            // 書き込み失敗は無視する
        }
    }

    /**
     * 「モデルの保存」処理のみ。
     */
    public synchronized boolean saveOne(FtpDeviceInfoModel target, int recNo) {

        boolean isChange = false;
        // The stored object is changed in place and locked while being merged, so other holders of
        // the same instance never see a half-merged record.
        FtpDeviceInfoModel current = findOne(recNo);

        if (null == current) {
            return false;
        }

        // アドレスが変更された？
        synchronized (current) {
            // Each field follows the same rule: a null in target never clears a value. With
            // current address "a", target null keeps "a" and target "b" sets "b".
            String tAddress = target.getAddress();
            String cAddress = current.getAddress();
            if (null != tAddress && (null == cAddress || !cAddress.equals(tAddress))) {
                current.setAddress(tAddress);
                isChange = true;
            }

            //　機器タイプ変更された？
            String tDevType = target.getDeviceType();
            String cDevType = current.getDeviceType();
            if (null != tDevType && (null == cDevType ||  !cDevType.equals(tDevType))) {
                current.setDeviceType(tDevType);
                isChange = true;
            }
            
            // シリアルナンバー変更された？
            String tSerialNo = target.getSerialNo();
            String cSerialNo = current.getSerialNo();
            if (null != tSerialNo && (null == cSerialNo || !cSerialNo.equals(tSerialNo))) {
                current.setSerialNo(tSerialNo);
                isChange = true;
            }

            //　ログタイプ変更された？
            String tLog = target.getLogType();
            String cLog = current.getLogType();
            if (null != tLog && (null == cLog || !cLog.equals(tLog))) {
                current.setLogType(tLog);
                isChange = true;
            }

            //　接続タイプ変更された？
            String tConnect = target.getFtpConnectType();
            String cConnect = current.getFtpConnectType();
            if (null != tConnect && (null == cConnect || !cConnect.equals(tConnect))) {
                current.setFtpConnectType(tConnect);
                isChange = true;
            }

            // Re-puts current into the map under its own getId() only if a field changed. The
            // method still returns true when nothing changed.
            if (isChange) {
                super.save(current);
            }
        }

        return true;
    }
}
