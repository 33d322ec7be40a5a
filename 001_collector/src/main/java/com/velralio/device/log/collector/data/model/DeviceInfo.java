package com.velralio.device.log.collector.data.model;

/**
 * 認証/ポーリング済みデバイス情報
 */
public interface DeviceInfo {

	/**
	 * 製造番号取得
	 *
	 * @return 製造番号
	 */
	public String getSerialNo();

	/**
	 * 機種取得
	 *
	 * @return 機種
	 */
	public String getDeviceType();
}
