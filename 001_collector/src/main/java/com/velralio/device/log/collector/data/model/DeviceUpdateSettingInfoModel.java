/*
 * Stores one update-check flag under a record number that also serves as its id.
 */
package com.velralio.device.log.collector.data.model;

public class DeviceUpdateSettingInfoModel implements ModelBase<Integer>{

	/** 固有番号 */
	private Integer recNo;
		
	/**デバイスファーム更新対話チェックボックス（false:「一時的に無効」にする）*/
	private boolean updateCheck = false;
		
	@Override
	public Integer getId() {
		return recNo;
	}
	public Integer getRecNo() {
		return recNo;
	}

	public void setRecNo(Integer recNo) {
		this.recNo = recNo;
	}
	/**
	 * Returns the primitive flag boxed as a Boolean, so it is never null; toString below reports
	 * only this flag, not recNo.
	 */
	public Boolean getUpdateCheck() {
		return updateCheck;
	}
	public void setUpdateCheck(boolean val) {
		updateCheck = val;
	}
	
    @Override
    public String toString(){ 
    	StringBuffer result = new StringBuffer();
    	result.append("updateCheck" +" "+"value is "+updateCheck);
    	return result.toString(); 
    } 
}
