/*
 * Describes one device reached over FTP: its address, connection and log types, device type and
 * serial number, plus a record number. The record number comes either from createId, which draws
 * the next value of a counter shared by all instances, or from setRecNo. equals, hashCode and
 * toString all cover six fields, recNo included. So two records with the same device data but
 * different numbers are unequal.
 */
package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;

import java.io.Serializable;

public class RipDeviceInfoModel implements ModelBase<Integer>,GeneratableId,Cloneable, Serializable,DeviceInfo{
	private static final long serialVersionUID = 1L;
	
    /** id発番用 */
    private static Integer id = 0;
    
    /** id */
    private Integer recNo = null;
    
    /** デバイスアドレス */
    private String address = "";
    /** FTP接続タイプ FTPTYPE01:アカウント接続 FTPTYPE02:ログイン無し接続*/
    private String ftpConnectType = "FTPTYPE01";
    /** ログタイプ LOGTYPE01:デバイスログ LOGTYPE02:共通ログ(CSVのみ）*/
    private String logType = "LOGTYPE01";
    /** デバイスタイプ*/
    private String deviceType = "";
    /** シリアル番号 */
    private String serialNo = "";
    
    /**
     * Restores the field defaults but leaves recNo alone, so a cleaned object keeps its number in
     * equals and hashCode.
     */
    public void clean(){
        address = "";
        ftpConnectType = "FTPTYPE01";
        logType = "LOGTYPE01";
        deviceType = "";
        serialNo = "";
    }
    
    /** {@inheritDoc} */
    @Override
    public void createId() {
        // The counter is shared by every instance, so the class is the lock.
        synchronized (RipDeviceInfoModel.class) {
            // The first call in a run yields 0 and each later call the next integer; after
            // Integer.MAX_VALUE is handed out, the next value wraps to Integer.MIN_VALUE.
            recNo = id++;
        }
    }
    
    @Override
    public Integer getId() {
        return recNo;
    }
    /**
     * Sets a number directly, bypassing the shared counter; nothing here checks for duplicates.
     */
    public void setRecNo(Integer recNo) {
        this.recNo = recNo;
    }
    
    @Override
      public RipDeviceInfoModel clone() throws CloneNotSupportedException {
        // super.clone already copies every field because the class is Cloneable, and the
        // assignments below repeat those same values. The copy therefore compares equal to the
        // original, recNo included.
        RipDeviceInfoModel obj = (RipDeviceInfoModel)super.clone();
        obj.recNo= this.recNo;
        obj.address = this.address;
        obj.deviceType = this.deviceType;
        obj.serialNo = this.serialNo;
        obj.logType = this.logType;
        obj.ftpConnectType = this.ftpConnectType;
        return obj;
    }
    
    public Integer getRecNo() {
        return recNo;
    }

    public String getAddress() {
        return address;
    }

    public String getFtpConnectType() {
        return ftpConnectType;
    }

    public String getLogType() {
        return logType;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getSerialNo() {
        return serialNo;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFtpConnectType(String ftpConnectType) {
        this.ftpConnectType = ftpConnectType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RipDeviceInfoModel)) return false;
        final RipDeviceInfoModel other = (RipDeviceInfoModel) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps the comparison
        // symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$recNo = this.getRecNo();
        final Object other$recNo = other.getRecNo();
        // Each field is compared null-safely: two nulls match, but a null and a value do not.
        if (this$recNo == null ? other$recNo != null : !this$recNo.equals(other$recNo)) return false;
        final Object this$address = this.getAddress();
        final Object other$address = other.getAddress();
        if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
        final Object this$ftpConnectType = this.getFtpConnectType();
        final Object other$ftpConnectType = other.getFtpConnectType();
        if (this$ftpConnectType == null ? other$ftpConnectType != null : !this$ftpConnectType.equals(other$ftpConnectType)) return false;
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
        return other instanceof RipDeviceInfoModel;
    }
    @Override
    public int hashCode() {
        // Each of the six fields folds in as result times 59 plus its hash, with 43 standing in
        // for null, so equal objects hash alike. Example: with a null recNo, the first step gives
        // 1*59+43 = 102.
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
    @Override
    public String toString() {
        // Prints the values through the getters in declaration order; a null recNo appears as the
        // text null.
        return "RipDeviceInfoModel(recNo=" + this.getRecNo() + ", address=" + this.getAddress() + ", ftpConnectType=" + this.getFtpConnectType() + ", logType=" + this.getLogType() + ", deviceType=" + this.getDeviceType() + ", serialNo=" + this.getSerialNo() + ")";
    }
    
}
