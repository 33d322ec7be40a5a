/*
 * Keeps acquired log entries in memory, split per device. An outer concurrent map leads from a
 * device number to an inner repository whose skip-list map keeps that device's entries in key
 * order. Lookups and counts run without locking and give an empty list or 0 for an unknown device.
 * Saves and deletes are synchronized, and a save creates the inner repository the first time it
 * sees a device number. The interface's single-key lookup, single-key delete, findAll, flush and
 * load only log a warning.
 */
package com.velralio.device.log.collector.data.repository;

import com.velralio.device.log.collector.data.model.DeviceLogModel;
import com.velralio.device.log.collector.foranajet.common.enumlation.SendLogStatus;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Repository;

/**
 * デバイス取得済みログリポジトリクラス
 * 
 * 取得済みログの情報の操作を行う<br>
 * 
 */
@Repository
public class DeviceLogRepository implements RepositoryBase<Integer, DeviceLogModel> {

    /**
     * 内部クラス<br>
     * デバイスごとの取得済みログ情報の操作を行う<br>
     * 
     * ConcurrentSkipListMapを使用し、ログシーケンス番号の順に保持する。
     * 
     */
    class DeviceLogPerDeviceRepository extends RepositoryBaseImpl<Long, DeviceLogModel> {

        /**
         * コンストラクタ
         * 
         */
        DeviceLogPerDeviceRepository() {

            // Iterating a ConcurrentSkipListMap follows ascending key order, and this is where the
            // ascending sequence order of every result comes from; the map can also be iterated
            // while another thread writes to it.
            super.map = new ConcurrentSkipListMap<>();

        }

        /**
         * 送信ステータスが一致する取得済みログ情報のリストを返す。<br>
         * リストはログシーケンス番号の昇順にソートされる
         * 
         * @param status デバイスとログのステータス
         * @return 取得済みログ情報のリスト<br>
         *         該当データがない場合は空のリスト
         * 
         */
        List<DeviceLogModel> findByStatusOrderBySequenceNoAsc(SendLogStatus status) {

            List<DeviceLogModel> modelList = new ArrayList<>();

            // No sort step is needed because the skip-list values already come in ascending key
            // order, and the filter keeps that order.
            for (DeviceLogModel model : super.map.values()) {
                if (model.getStatus().equals(status)) {
                    modelList.add(model);
                }
            }

            return modelList;

        }

        /**
         * 件数値の取得
         * 
         * @return 件数値
         * 
         */
        int size() {

            // A ConcurrentSkipListMap counts its entries by walking them, so this is not constant
            // time and can be out of date while another thread saves or deletes.
            return super.map.size();

        }

    }

    private static final AppLogger logger = new AppLogger(DeviceLogRepository.class);

    /**
     * Entries are added only by save and are never removed, not even when a device's last log is
     * deleted.
     */
    private ConcurrentMap<Integer, DeviceLogPerDeviceRepository> repositoryMap = new ConcurrentHashMap<>();

    /**
     * デバイスNoが一致する取得済みログ情報のリストを返す。<br>
     * リストはログシーケンス番号の昇順にソートされる
     * 
     * @param deviceNo デバイスを示す連番値
     * @return 取得済みログ情報のリスト<br>
     *         該当データがない場合は空のリスト
     */
    public List<DeviceLogModel> findByDeviceNoOrderBySequenceNoAsc(Integer deviceNo) {

        List<DeviceLogModel> modelList;
        // This read can run alongside save and sees either no repository yet, which gives an empty
        // list, or the entries held at that moment.
        DeviceLogPerDeviceRepository repository = repositoryMap.get(deviceNo);
        if (null != repository) {
            modelList = repository.findAll();
        } else {
            modelList = new ArrayList<>();
        }

        return modelList;

    }

    /**
     * デバイスNoが一致し、ステータスも一致する取得済みログ情報のリストを返す。<br>
     * リストはログシーケンス番号の昇順にソートされる
     * 
     * @param deviceNo デバイスを示す連番値
     * @param status デバイスとログのステータス
     * @return 取得済みログ情報のリスト<br>
     *         該当データがない場合は空のリスト
     */
    public List<DeviceLogModel> findByDeviceNoAndStatusOrderBySequenceNoAsc(Integer deviceNo, SendLogStatus status) {

        List<DeviceLogModel> modelList;
        DeviceLogPerDeviceRepository repository = repositoryMap.get(deviceNo);
        if (null != repository) {
            modelList = repository.findByStatusOrderBySequenceNoAsc(status);
        } else {
            modelList = new ArrayList<>();
        }

        return modelList;

    }

    /**
     * デバイスNoが一致する取得済みログ情報の件数値を取得する<br>
     * ※呼び出し元でロックをかけなくても良い
     * 
     * @param deviceNo デバイスを示す連番値
     * @return 件数値<br>
     * 
     */
    public int size(Integer deviceNo) {

        DeviceLogPerDeviceRepository repository = repositoryMap.get(deviceNo);
        if (null != repository) {
            return repository.size();
        }

        return 0;

    }

    /**
     * 利用しない（警告を出すだけ）
     * 
     */
    @Override
    public List<DeviceLogModel> findAll() {

        // Callers must query per device instead, because this returns null rather than an empty
        // list.
        logger.warn("Not support interface.");
        return null;

    }

    /**
     * 利用しない（警告を出すだけ）。取得済みログ情報は、デバイスNoとログシーケンスNoの組で一意とする
     * 
     */
    @Override
    public DeviceLogModel findOne(Integer id) {

        // A device number alone cannot pick a single entry, so the result is always null.
        logger.warn("Not support interface.");
        return null;

    }

    /**
     * デバイスNoごとのリポジトリに取得済みログ情報を追加する<br>
     * synchronized で排他制御する
     * 
     * @param model 追加する取得済みログ情報
     * @return マップ中に同じキーで既に要素が存在した場合は、<br>
     *         その古いモデルインスタンス。なければnull
     * 
     */
    @Override
    public synchronized DeviceLogModel save(DeviceLogModel model) {

        int deviceNo = model.getDeviceNo();
        // The check and the creation happen under this object's lock, so two first saves for the
        // same device cannot each create a repository and lose one entry.
        DeviceLogPerDeviceRepository repository = repositoryMap.get(deviceNo);
        if (null == repository) {
            repository = new DeviceLogPerDeviceRepository();
            repositoryMap.put(deviceNo, repository);
        }

        return repository.save(model);

    }

    /**
     * 利用しない（警告を出すだけ）
     * 
     */
    @Override
    public void delete(Integer id) {

        logger.warn("Not support interface.");

    }

    /**
     * デバイスNoごとに repositoryを取得し、ログシーケンス番号をkeyとして取得済みログ情報を削除する
     * 
     * 
     * @param deviceNo デバイスを示す連番値
     * @param sequenceNo ログシーケンス番号
     * 
     */
    public synchronized void delete(Integer deviceNo, Long sequenceNo) {

        // An unknown device number is ignored, and a repository that has become empty stays in the
        // map and reports size 0.
        DeviceLogPerDeviceRepository repository = repositoryMap.get(deviceNo);
        if (null != repository) {
            repository.delete(sequenceNo);
        }

    }

    /**
     * 利用しない（警告を出すだけ）
     * 
     */
    @Override
    public synchronized void flush() {

        // Nothing in this class writes the entries to a file.
        logger.warn("Not support interface.");

    }

    /**
     * 利用しない（警告を出すだけ）
     * 
     */
    @Override
    public synchronized boolean load() {

        // Nothing is read in, and false is returned.
        logger.warn("Not support interface.");
        return false;

    }

}
