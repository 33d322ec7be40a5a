/*
 * Holds one device polled over SNMP: address, community name, device type and serial number, keyed
 * by recNo, which getId returns. Through DeviceInfo, code can read its serial number and type the
 * same way as for FtpDeviceInfoModel.
 */
package com.velralio.device.log.collector.data.model;

import lombok.Data;

/**
 *
 * snmp対象機器設定テーブルのレコードマッピング
 *サーバーに送るSNMP接続デバイス情報クラス
 *
 *機能<br>
 * 1.SNMP接続デバイス情報<br>
 */
@Data
public class SnmpInfoModel implements ModelBase<Integer>,DeviceInfo {

	private Integer recNo;
	private String address       = null;//IPアドレス
	/**
	 * Starts as "public", so unlike the other fields it is non-null on a new instance.
	 */
	private String communityName = "public";//コミュニティ名
	private String deviceType    = null;//デバイス型式
	private String serialNo      = null;//製造番号

	@Override
	public Integer getId()
	{
		return this.recNo;
	}

	public Integer getRecNo() {
		return this.recNo;
	}


	public void setRecNo(Integer recNo) {
		this.recNo = recNo;
	}


	public String getAddress() {
		return this.address;
	}

	public String getCommunityName() {
		return this.communityName;
	}

	@Override
	public String getDeviceType() {
		return this.deviceType;
	}


	@Override
	public String getSerialNo() {
		return this.serialNo;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}



	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}


	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}



    public SnmpInfoModel(){}

}
