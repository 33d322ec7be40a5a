/*
 * Looks up device information held in the inherited map keyed by Integer. One query scans every
 * entry for a matching serial number, and the other returns every entry sorted by serial number.
 * Storage, loading and saving come from the base repository; this class only supplies the Jackson
 * type and these two queries.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.data.model.DeviceInfoModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * デバイス情報リポジトリクラス<br>
 * 
 * デバイス情報の操作を行う<br>
 * 
 */
@Repository
public class DeviceInfoRepository extends RepositoryBaseImpl<Integer, DeviceInfoModel> {

    /**
     * 製造番号が一致するデバイス情報のリストを返す
     * 
     * @param serialNo 製造番号
     * @return デバイス情報のリスト<br>
     *         一致するデータがない場合は空のリスト
     * 
     */
    public List<DeviceInfoModel> findBySerialNo(String serialNo) {

        // A new list is built on each call, but it holds the stored model instances themselves, so
        // changing one of them changes the repository's data.
        List<DeviceInfoModel> modelList = new ArrayList<>();

        for (DeviceInfoModel model : map.values()) {
            // A stored model whose serial number is not set yet matches nothing, and neither does
            // a null argument.
            if (model.getSerialNo() != null && model.getSerialNo().equals(serialNo)) {
                modelList.add(model);
            }
        }

        return modelList;

    }

    /**
     * デバイス情報を製造番号の昇順（未設定のものは末尾）で並べたリストを返す
     * 
     * @return デバイス情報のリスト<br>
     *         該当データがない場合は空のリスト
     * 
     */
    public List<DeviceInfoModel> findBySerialNoIsNotNullOrderBySerialNoAsc() {

        List<DeviceInfoModel> modelList = findAll();
        // Strings sort character by character, so serials "9", "10" and an unset one come out as
        // "10", "9", then the unset one.
        return modelList.stream()
                .sorted(Comparator.comparing(DeviceInfoModel::getSerialNo, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());

    }

    /**
     * コンストラクタ
     * 
     */
    private DeviceInfoRepository() {

        super();
        // The anonymous TypeReference subclass keeps the key and value types at runtime, so
        // Jackson can read the stored map back as Integer keys with DeviceInfoModel values.
        super.mTypeRef = new TypeReference<ConcurrentHashMap<Integer, DeviceInfoModel>>() {};

    }

}
