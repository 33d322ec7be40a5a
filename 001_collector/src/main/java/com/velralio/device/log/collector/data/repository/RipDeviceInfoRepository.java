/*
 * Keeps per-device records (address, device type, serial number, log type, connection type) in the
 * base repository map, loaded and flushed through the base class. load fills an empty repository
 * with ten blank records, and resetDevType then corrects device types on records that have an
 * address. saveOne merges non-null, differing fields into an existing record in memory, and
 * saveAll and saveOneWithFlush follow the merge with flush. The copy methods hand out deep copies
 * made by Java serialization.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * リポジトリクラス
 * 設定情報を所持する。
 */
@Repository
public class RipDeviceInfoRepository extends RepositoryBaseImpl<Integer, RipDeviceInfoModel> {

    /** ロガー */
    private static AppLogger logger = new AppLogger(RipDeviceInfoRepository.class);

    /**
     * デバイス種別の一覧
     */
    @Value("${dc.networkdevice.model}")
    private List<String> devTypeList;

    /**
     * コンストラクタ
     */
    private RipDeviceInfoRepository() {
        super();
        mTypeRef = new TypeReference<ConcurrentHashMap<Integer, RipDeviceInfoModel>>() {};
    }

    /**
     * 初期化処理
     * ロード処理を行う。
     *
     * @param mSaveTopDir ファイルの保存先のディレクトリ
     */
    @Override
    public void initialize(String mSaveTopDir) {
        // The file name is set before the base initialize, and load must run before resetDevType,
        // which corrects the records that load produced.
        setFileName("FtpDeviceInfoRepository");
        super.initialize(mSaveTopDir);
        load();
        resetDevType();
    }

    /**
     * 全てのデバイス情報をリポジトリリストに登録および更新し、ファイルへ保存する。
     * 配列の添字をデバイス番号として扱う。
     *
     * @param ripDeviceInfo デバイス情報の配列
     * @return true:全て保存した/false:既存情報が無い、または保存に失敗した
     */
    public synchronized boolean saveAll(final RipDeviceInfoModel ripDeviceInfo[]) {

        //1件でも登録に失敗した場合、ループから抜ける
        for (int i = 0; i < ripDeviceInfo.length; i++) {
            // The array index is the device number, and the loop stops at the first index without
            // an existing record. For example, if index 3 has none, indices 0 to 2 are already
            // merged in memory, but flush is never reached and false is returned.
            if (!saveOne(ripDeviceInfo[i], i)) {
                return false;
            }
        }

        //flushは、IOExceptionを返す場合があるので対処
        try {

            /*
             *リポジトリの値をファイルに書き込む
             *書き込みに失敗した場合、falseを返す
             */

            this.flush();

        } catch (IOException e) {
            // A write failure also gives false, even though the in-memory merge has already
            // happened.
            return false;
        }

        //リポジトリとファイルへの書き込みに成功したらtrueを返す。
        return true;
    }

    /**
     * フラッシュする。
     *
     *  @throws IOException IO例外が発生した場合
     */
    @Override
    public synchronized void flush() throws IOException {
        logger.debug(" only flush.");
        super.flush();
    }

    /**
     * デバイス情報をリポジトリリストに登録および更新する。
     * データ更新後、すぐにflush()を実行する
     * 既存データが存在しない場合はデータの補完を行わず、処理をキャンセルする。
     *
     * @param ripDeviceInfo デバイス情報
     * @param devNo デバイス番号
     */
    public synchronized void saveOneWithFlush(RipDeviceInfoModel ripDeviceInfo, final int devNo) {
        // The result of saveOne is ignored, so flush runs even when no record existed, and a write
        // failure is silently dropped.
        this.saveOne(ripDeviceInfo, devNo);
        try {
            this.flush();
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * デバイス情報をリポジトリリストに登録および更新する。
     * この処理ではファイルへの保存を行わない。必ずデータ更新後、flush()を呼び出すこと。
     * 既存データが存在しない場合はデータの補完を行わず、処理をキャンセルする。
     *
     * 1.既存情報がない場合処理しない
     * 2.アドレス、機種、シリアル番号、ログ種別、接続種別のうち、値が存在して差分がある項目を変更する
     * 3.変更があった場合、リポジトリリストを更新(上書き保存)する
     *
     * @param ripDeviceInfo デバイス情報
     * @param devNo デバイス番号
     * @return true:既存情報が存在した/false:既存情報が存在しない
     */
    public synchronized boolean saveOne(RipDeviceInfoModel ripDeviceInfo, final int devNo) {
        boolean isChange = false;
        // デバイス情報を取得
        final RipDeviceInfoModel current = super.findOne(devNo);

        // デバイス情報が存在しない場合、処理無し
        if (current == null) {
            return false;
        }

        // Locking the record object as well as the repository keeps the five field updates
        // together for other code that synchronizes on the same model.
        synchronized (current) {
            //IPアドレスの読み替えチェック
            String tAddress = ripDeviceInfo.getAddress();
            String cAddress = current.getAddress();
            // Each field follows one rule: a null incoming value keeps the stored one, and a
            // non-null value replaces it only when it differs. For example, a stored "A" is kept
            // for incoming null and replaced by incoming "B", which marks a change.
            if (null != tAddress && (null == cAddress || !cAddress.equals(tAddress))) {
                //差分があるので、IPアドレスを更新する
                current.setAddress(tAddress);
                isChange = true;
            }
            //機種の読み替えチェック
            String tDevType = ripDeviceInfo.getDeviceType();
            String cDevType = current.getDeviceType();
            if (null != tDevType && (null == cDevType || !cDevType.equals(tDevType))) {
                //差分があるので、機種を更新する
                current.setDeviceType(tDevType);
                isChange = true;
            }
            //プリンタIDの読み替えチェック
            String tSerialNo = ripDeviceInfo.getSerialNo();
            String cSerialNo = current.getSerialNo();
            if (null != tSerialNo && (null == cSerialNo || !cSerialNo.equals(tSerialNo))) {
                //差分があるので、プリンタIDを更新する
                current.setSerialNo(tSerialNo);
                isChange = true;
            }
            //ログ種別の読み替えチェック
            String tLog = ripDeviceInfo.getLogType();
            String cLog = current.getLogType();
            if (null != tLog && (null == cLog || !cLog.equals(tLog))) {
                //差分があるので、ログ種別を更新する
                current.setLogType(tLog);
                isChange = true;
            }
            //接続種別の読み替えチェック
            String tConnect = ripDeviceInfo.getFtpConnectType();
            String cConnect = current.getFtpConnectType();
            if (null != tConnect && (null == cConnect || !cConnect.equals(tConnect))) {
                //差分があるので、接続種別を更新する
                current.setFtpConnectType(tConnect);
                isChange = true;
            }

            // The base save runs only when at least one field changed, yet the method still
            // returns true whenever the record exists.
            if (isChange) {
                // データのリポジトリ更新
                super.save(current);
            }

        }
        return true;
    }

    @Override
    public boolean load() {
        // When no records exist after the base load, ten blank models are saved and flushed so
        // later saveOne calls have records to merge into; a failed flush is ignored and true is
        // returned.
        boolean res = super.load();

        // リポジトリ空のときに空情報を作成する
        if (this.findAll().isEmpty()) {
            for (int i = 0; i < 10; i++) {
                RipDeviceInfoModel ftpInfo = new RipDeviceInfoModel();
                this.save(ftpInfo);
            }
            try {
                this.flush();
            } catch (IOException e) {
                // 特に何も無し
            }
            res = true;
        }

        return res;
    }

    /**
     * 全てのRIPDeviceInfoModelのコピーを返す
     * @return 全てのRIPDeviceInfoModelの値コピーの配列
     */
    public RipDeviceInfoModel[] getCopyArrayAll() {
        return getCopyArrayImpl(this.findAll());
    }

    /**
     * 設定された型のRIPDeviceInfoModelのみのコピーを返す
     * @param models 設定された型のRIPDeviceInfoModelのリスト
     * @return 設定された型のRIPDeviceInfoModelのみの配列
     */
    public RipDeviceInfoModel[] getCopyArray(List<String> models) {
        List<RipDeviceInfoModel> result = new ArrayList<>();
        List<RipDeviceInfoModel> allItems = this.findAll();
        // Null, not an empty array, is returned when the filter list or the repository is empty,
        // and also when nothing matches, because getCopyArrayImpl returns null for an empty list.
        if (models == null || models.isEmpty() || allItems.isEmpty()) {
            return null;
        }
        for (RipDeviceInfoModel item : allItems) {
            // A record is added once per equal entry in models, so a device type listed twice
            // yields two copies of the same record.
            for (String model : models) {
                if (model.equals(item.getDeviceType())) {
                    result.add(item);
                }
            }
        }
        return getCopyArrayImpl(result);
    }

    /**
     * 指定されたRIPDeviceInfoModelのコピーを返す
     * @param targets RIPDeviceInfoModelのリスト
     * @return 指定されたRIPDeviceInfoModelのコピーの配列
     */
    private RipDeviceInfoModel[] getCopyArrayImpl(List<RipDeviceInfoModel> targets) {
        List<RipDeviceInfoModel> result = null;
        byte[] alldata = null;
        // フィールドのオブジェクトコピーにシリアライズを使用
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            // Writing the list out and reading it back gives a deep copy, so changes to the
            // returned models do not touch the stored ones; any serialization failure returns
            // null.
            oos.writeObject(targets);
            alldata = baos.toByteArray();
            oos.reset();
        } catch (IOException e) {
            return null;
        }
        // フィールドのオブジェクトコピーにシリアライズを使用
        try (ByteArrayInputStream bais = new ByteArrayInputStream(alldata);
                ObjectInputStream ois = new ObjectInputStream(bais)) {
            @SuppressWarnings("unchecked")
            List<RipDeviceInfoModel> readed = (List<RipDeviceInfoModel>) ois.readObject();
            result = readed;

        } catch (ClassNotFoundException | IOException e) {
            return null;
        }
        if (result == null || result.isEmpty()) {
            return null;
        }
        RipDeviceInfoModel[] models = result.toArray(new RipDeviceInfoModel[result.size()]);
        return models;
    }

    /**
     * 機種を取りなおす
     * 本来の機種以外が登録されている場合本来の機種に戻す
     */
    private void resetDevType() {
        List<RipDeviceInfoModel> itemList = findAll();
        for (int index = 0; index < itemList.size(); index++) {
            RipDeviceInfoModel item = itemList.get(index);
            // Only records with a non-empty address are checked. A device type not found in
            // devTypeList is replaced by the list's first entry, then saved and flushed at once,
            // with the list index used as the device number.
            if (item != null && item.getAddress().length() >= 1) {
                boolean isDeff = true;
                for (String devType : devTypeList) {
                    if (item.getDeviceType().equals(devType)) {
                        isDeff = false;
                        break;
                    }
                }
                if (isDeff) {
                    item.setDeviceType(devTypeList.get(0));
                    saveOneWithFlush(item, index);

                }
            }
        }
    }

    /**
     * Returns the injected list itself rather than a copy, so a caller's changes alter the list
     * this repository checks against.
     */
    public List<String> getDevTypeList() {
        return devTypeList;
    }
}
