/*
 * Defines the two login account kinds, SERVICE and ADMIN, and their fixed integer codes, 0 and 1,
 * which getCode returns.
 */
package com.velralio.device.log.collector.foranajet.common.enumlation;

/**
 *  ログインアカウント種別
 */
public enum AccountRole {
	SERVICE(0),
	ADMIN(1);
	
	private int code;
	AccountRole(int code){
		this.code = code;
	}
	
	/**
	 *  
	 *  @return アカウント種別値取得
	 */
	public int getCode(){
		return code;
	}
}
