/*
 * Starts and stops the FTP and HTTP log watchers and keeps the stored list of target devices.
 * setRipDeviceInfo keeps only RIP-reported devices whose model is a supported type and caps them
 * at MAX_DEVICE_NUM. It carries over serial numbers from stored entries with the same IP address
 * and pads the list to a fixed array of ten. setTargetInfos then saves that array and writes back
 * the previous snapshot if the save fails.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.RipDeviceInfoRepository;
import com.velralio.device.log.collector.service.rips.ConnectableRIP;
import com.velralio.device.log.collector.webui.controller.AppLogger;
import com.velralio.device.log.collector.webui.controller.StandardLog;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Group of FTP and HTTP watchers.
 * <p>
 * FTP/HTTPのログ取得デーモンと取得対象機器情報を管理する<br>
 * <br>
 */
@Component
public class WatcherGroup {
	
	private static AppLogger logger = new AppLogger(WatcherGroup.class);

	/**
	 * 機器定数 上限値設定　１０台まで<br>
	 */
	public static final int MAX_DEVICE_NUM = 10;
	
	/**
	 * get device model information impl.
	 */
	@Autowired
	private RipDeviceInfoRepository repo;	

	/**
	 * FTPを利用したログ取得のためのデーモン.
	 */
	@Autowired
	private FtpWatcher ftpWatcher;
	
	/**
	 * HTTPを利用したログ取得のためのデーモン.
	 */
	@Autowired
	private HttpWatcher httpWatcher;
	

	/**
	 * start FTP and HTTP Watcher.
	 */
	public void watch()
	{
		// FTPスレッド起動
		this.ftpWatcher.watch();
		// HTTPスレッド起動
		this.httpWatcher.watch();		
	}
	
	/**
	 * stop FTP and HTTP Watcher.
	 */
	public void stop()
	{
		ftpWatcher.stop();
		httpWatcher.stop();
	}
	
	/**
	 * The repository's copy may be null, and setTargetInfos treats null as a failure.
	 */
	public RipDeviceInfoModel[] getTargetInfos() {
		return this.repo.getCopyArrayAll();
	}
	
	/**
	 * 取得対象の機器情報を新規にするメソッド
	 * 
	 * @param models - 新規の設定値。
	 * 
	 * @return boolean - 書き込み成功時はtrue、失敗はfalseを返す
	 */
	public boolean setTargetInfos(RipDeviceInfoModel[] models)
	{
		// 変更に備えたコピー
		RipDeviceInfoModel[] current = getTargetInfos();
		// Without a snapshot there is nothing to roll back to, so nothing is saved.
		if(current == null) return false;		
		
		// 書き込みエラー時は元の値に戻す(ロックなし)
		boolean saveresult = this.repo.saveAll(models);
		if(!saveresult)
		{
			// The snapshot is written back to restore the earlier state, and false is returned
			// either way.
			this.repo.saveAll(current);
			return false;
		}
		return true;
	}
	
	/**
	 * 同期元データのデバイスからの取得実行
	 * 
	 * @param devices 接続機器情報
	 * 
	 */
	public void setRipDeviceInfo(HashSet<ConnectableRIP.RipDeviceInfo> devices) {
		// 取得対象機器の抽出：対応モデル以外は除外される
		List<ConnectableRIP.RipDeviceInfo> supportedDevices = devices.stream()
		.filter(item -> {
			String model = item.getModel();
			// The supported-type list is fetched from the repository once for each reported
			// device.
			return this.repo.getDevTypeList().contains(model);
		})
		.collect(Collectors.toList());
		
		// 機器定数 上限値設定　１０台まで
		if(supportedDevices.size() > MAX_DEVICE_NUM)
		{
			// Logs the count of extra devices; with 13 supported, it logs 3, and those 3 are
			// dropped by the limit below.
			logger.error("[E006-19] FTP device Infomation  exceeded max value. " + (supportedDevices.size() - MAX_DEVICE_NUM) );
		}
		
		// 対象機器が0台の場合は更新しない
		if(supportedDevices.isEmpty()) return;		

		// シリアルNOの保持（既存の同一IPアドレスを検索）
		RipDeviceInfoModel[] modelArr = getTargetInfos();
		
		// Each entry gets a fresh model, so fields other than address, type and serial start at
		// their defaults.
		List<RipDeviceInfoModel> list = supportedDevices.stream()
		// 10台までに限定する
		.limit(WatcherGroup.MAX_DEVICE_NUM)
		.map(item -> {
			RipDeviceInfoModel tmpModel = new RipDeviceInfoModel();
			tmpModel.setAddress(item.getIpAddress());
			tmpModel.setDeviceType(item.getModel());

			// Only the serial is carried over, from the first stored entry with an equal address;
			// a new IP address starts with no serial.
			for(int modelIndex = 0; modelIndex < modelArr.length; modelIndex++)
			{
				if(item.getIpAddress().equals(modelArr[modelIndex].getAddress()))
				{
					tmpModel.setSerialNo(modelArr[modelIndex].getSerialNo());
					break;
				}
			}
			return tmpModel;
		})
		.collect(Collectors.toList());		
		
		// 機器定数 上限値設定　１０台まで　固定長の配列とする(空きは空の機器情報で埋める)
		RipDeviceInfoModel[] ripDeviceInfoModels = new RipDeviceInfoModel[WatcherGroup.MAX_DEVICE_NUM];
		// With 4 devices, slots 0 to 3 hold them and slots 4 to 9 get empty models, so the saved
		// array always has ten entries.
		for(int i = 0; i < WatcherGroup.MAX_DEVICE_NUM; i++)
		{
			if(i < list.size())
			{
				ripDeviceInfoModels[i] = list.get(i);
			}
			else {
				ripDeviceInfoModels[i] = new RipDeviceInfoModel();
			}
		}

		// 同期データ（取得先格納用データ）の更新処理
		boolean success = setTargetInfos(ripDeviceInfoModels);
		if(!success)
		{
			StandardLog.error("RIP Device - save failed.");
		}

	}	

	
}
