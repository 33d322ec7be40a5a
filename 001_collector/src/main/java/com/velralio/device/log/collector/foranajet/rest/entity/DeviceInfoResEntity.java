/*
 * Carries the device number for a device-information response; the Integer field stays null when
 * the no-argument constructor is used and the setter is never called.
 */
package com.velralio.device.log.collector.foranajet.rest.entity;

/**
 * デバイス情報のレスポンス
 *
 */
public class DeviceInfoResEntity implements BasicEntity {

	/** デバイス番号 */
    private Integer deviceNo;

    /**
     * コンストラクタ
     */
    public DeviceInfoResEntity() {}

    /**
     * デバイス番号を取得する。
     *
     * @return デバイス番号
     */
    public Integer getDeviceNo() {
        return deviceNo;
    }

    /**
     * デバイス番号を設定する。
     *
     * @param deviceNo デバイス番号
     */
    public void setDeviceNo(final Integer deviceNo) {
        this.deviceNo = deviceNo;
    }
}
