/*
 * Keeps health check records in the base repository map with no file or registry persistence,
 * since initialize, flush and load do nothing. Records can be looked up by serial number, and
 * saveOne only updates a record that already exists for the given device number.
 */
package com.velralio.device.log.collector.data.repository;

import com.amazonaws.util.StringUtils;
import com.velralio.device.log.collector.data.model.HealthCheckInfoModel;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * ヘルスチェック情報リポジトリクラス
 */
@Repository
public class HealthCheckInfoRepository extends RepositoryBaseImpl<Integer, HealthCheckInfoModel> {

    /**
     * コンストラクタ
     */
    public HealthCheckInfoRepository() {
        super();
    }

    /**
     * シリアル番号をキーにして情報を取得する。
     *
     * @param serialNo シリアル番号
     * @return ヘルスチェック情報
     */
    public HealthCheckInfoModel findOneBySerialNo(String serialNo) {
        // A null or empty serial number returns null without scanning; otherwise the map is
        // scanned linearly and the first entry with an equal serial number is returned.
        if (!StringUtils.isNullOrEmpty(serialNo)) {
            for (Map.Entry<Integer, HealthCheckInfoModel> entry : this.map.entrySet()) {
                if (entry != null && entry.getValue() != null && serialNo.equals(entry.getValue().getSerialNo())) {
                    return entry.getValue();
                }
            }
        }
        // 指定のシリアル番号が存在しない場合はnullを返却
        return null;
    }

    /**
     * ヘルスチェック情報をリポジトリリストに登録する。
     * 既存データが存在しない場合はデータの補完を行わず、処理をキャンセルする。
     *
     * @param healthCheckInfoModel ヘルスチェック情報
     * @param devNo デバイス番号
     * @return true:データの登録に成功した/false:データの登録に失敗した
     */
    public synchronized boolean saveOne(final HealthCheckInfoModel healthCheckInfoModel, final int devNo) {

        // 既存データを取得
        HealthCheckInfoModel current = super.findOne(devNo);

        // 既存データが存在しない場合、処理無し
        if (current == null) {
            return false;
        }

        // Only the serial number and status are copied into the existing record, under its lock,
        // so other code synchronizing on the same object sees both changes together.
        synchronized (current) {

            // シリアル番号
            current.setSerialNo(healthCheckInfoModel.getSerialNo());

            // ヘルスチェック状態
            current.setStatus(healthCheckInfoModel.getStatus());
        }

        // データのリポジトリ更新
        super.save(current);

        return true;
    }

	@Override
	public void initialize(String saveTopPath) {
		// 初期処理は無し
	}

	@Override
	public void flush() throws IOException {
		// フラッシュは無し
	}

	@Override
	public boolean load() {
		// レコードの読み込みは無し
		return true;
	}

}
