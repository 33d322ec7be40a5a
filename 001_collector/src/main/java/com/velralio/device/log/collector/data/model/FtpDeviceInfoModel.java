/*
 * Describes one device reached over FTP: address, connection type, log type, device type and
 * serial number, plus a record number that createId takes from a class-wide counter. clean resets
 * every field but recNo to its default, and clone returns a shallow copy. equals, hashCode and
 * toString are written out over the same six fields, so two objects with equal recNo but different
 * addresses are not equal. Through DeviceInfo the class exposes serial number and device type.
 */
package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;

import java.io.Serializable;

import lombok.Data;

@Data
public class FtpDeviceInfoModel implements ModelBase<Integer>, GeneratableId, Cloneable, Serializable, DeviceInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Next recNo to assign. Every instance shares it, and nothing in this class resets it.
	 */
	private static Integer id = 0;

	private Integer recNo         = null;
	private String  address 		  = "";
	private String  ftpConnectType = "FTPTYPE01";//ftpの接続形態（FTPTYPE01:アクティブ ,,,,,, FTPTYPE02:パッシブ）
	private String  logType=  "LOGTYPE01"; //取得種別：LOGTYPE01：システムログ,,,,,, LOGTYPE02：Submit/Attestation
	private String  deviceType    = "";
	private String  serialNo      = "";

	/**
	 * 本オブジェクトの情報をクリーン（recNoは保持）
	 */
	public void clean()
	{
		// Resets to the same values as the field initialisers, so a cleaned object equals a new
		// one that has the same recNo.
		this.address       = "";
		this.ftpConnectType = "FTPTYPE01";
		this.logType =  "LOGTYPE01";
		this.deviceType    = "";
		this.serialNo      = "";
	}

	@Override
	public synchronized void createId()
	{
		// Overwrites any recNo set through setRecNo; the first call yields 0.
		this.recNo = FtpDeviceInfoModel.id;
		FtpDeviceInfoModel.id++;
	}

	@Override
	public Integer getId()
	{
		return this.recNo;
	}


	public void setRecNo(final Integer recNo) {
		this.recNo = recNo;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public FtpDeviceInfoModel clone() throws CloneNotSupportedException {
		// super.clone already copies every field, and the assignments below repeat that. All
		// fields are an Integer or Strings, which are immutable, so copy and original can share
		// them.
		final FtpDeviceInfoModel obj = (FtpDeviceInfoModel) super.clone();

		obj.recNo         = this.recNo;
		obj.address 		  = this.address;
		obj.deviceType    = this.deviceType;
		obj.serialNo      = this.serialNo;
		obj.ftpConnectType = this.ftpConnectType;
		obj.logType =  this.logType;
		return obj;
	}


	public Integer getRecNo() {
		return this.recNo;
	}
	public String getAddress() {
		return this.address;
	}
	public String getFtpConnectType() {
		return this.ftpConnectType;
	}
	public String getLogType() {
		return this.logType;
	}
	@Override
	public String getDeviceType() {
		return this.deviceType;
	}
	@Override
	public String getSerialNo() {
		return this.serialNo;
	}

	public void setAddress(final String address) {
		this.address = address;
	}
	public void setFtpConnectType(final String ftpConnectType) {
		this.ftpConnectType = ftpConnectType;
	}
	public void setLogType(final String logType) {
		this.logType = logType;
	}



	public void setDeviceType(final String deviceType) {
		this.deviceType = deviceType;
	}


	public void setSerialNo(final String serialNo) {
		this.serialNo = serialNo;
	}



	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof FtpDeviceInfoModel)) return false;
		final FtpDeviceInfoModel other = (FtpDeviceInfoModel) o;
		// canEqual lets a subclass that overrides it refuse equality, which keeps equals symmetric
		// when only one side is a subclass.
		if (!other.canEqual(this)) return false;
		final Object this$recNo = this.getRecNo();
		final Object other$recNo = other.getRecNo();
		// A field pair counts as equal when both values are null or when equals agrees; the first
		// mismatch returns false.
		if (this$recNo == null ? other$recNo != null : !this$recNo.equals(other$recNo)) return false;
		final Object this$address = this.getAddress();
		final Object other$address = other.getAddress();
		if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
		final Object this$ftpConnectType = this.getFtpConnectType();
		final Object other$ftpConnectType = other.getFtpConnectType();
		if (this$ftpConnectType == null ? other$ftpConnectType != null : !this$ftpConnectType.equals(other$ftpConnectType))
			return false;
		final Object this$logType = this.getLogType();
		final Object other$logType = other.getLogType();
		if (this$logType == null ? other$logType != null : !this$logType.equals(other$logType)) return false;
		final Object this$deviceType = this.getDeviceType();
		final Object other$deviceType = other.getDeviceType();
		if (this$deviceType == null ? other$deviceType != null : !this$deviceType.equals(other$deviceType)) return false;
		final Object this$serialNo = this.getSerialNo();
		final Object other$serialNo = other.getSerialNo();
		if (this$serialNo == null ? other$serialNo != null : !this$serialNo.equals(other$serialNo)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof FtpDeviceInfoModel;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Each field folds into the running result as result*59 plus the field's hash, or plus 43
		// for null. With recNo null, the first step gives 1*59+43 = 102. It uses the same six
		// fields as equals, so equal objects get the same hash.
		final int PRIME = 59;
		int result = 1;
		final Object $recNo = this.getRecNo();
		result = result * PRIME + ($recNo == null ? 43 : $recNo.hashCode());
		final Object $address = this.getAddress();
		result = result * PRIME + ($address == null ? 43 : $address.hashCode());
		final Object $ftpConnectType = this.getFtpConnectType();
		result = result * PRIME + ($ftpConnectType == null ? 43 : $ftpConnectType.hashCode());
		final Object $logType = this.getLogType();
		result = result * PRIME + ($logType == null ? 43 : $logType.hashCode());
		final Object $deviceType = this.getDeviceType();
		result = result * PRIME + ($deviceType == null ? 43 : $deviceType.hashCode());
		final Object $serialNo = this.getSerialNo();
		result = result * PRIME + ($serialNo == null ? 43 : $serialNo.hashCode());
		return result;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists all six fields in declaration order.
		return "FtpDeviceInfoModel(recNo=" + this.getRecNo() + ", address=" + this.getAddress() +
				", ftpConnectType=" + this.getFtpConnectType() + ", logType=" + this.getLogType() +
				", deviceType=" + this.getDeviceType() + ", serialNo=" + this.getSerialNo() + ")";
	}

}
