/*
 * Lists log acquisition types; the only constant, DEBUG, carries type number 2, which getTypeNum
 * returns.
 */
package com.velralio.device.log.collector.foranajet.common.enumlation;

/**
 * ログ取得種別情報
 */
public enum LogType {
	DEBUG(2);
	
	// 先頭カラム種別番号
	private int typeNum;
	LogType(int typeNum){
		this.typeNum = typeNum;
	}	
	/**
	 *  取得種別情報の先頭カラムの種別番号を取得します。
	 *  @return 種別番号	
	 */
	public int getTypeNum() {
		return typeNum;
	}
}
