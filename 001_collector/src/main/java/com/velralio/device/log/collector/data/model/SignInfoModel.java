/*
 * Holds sign-up data (a mail address, a shop ID and an update token) keyed by recNo. Sign-up
 * status depends only on mailAddress.
 */
package com.velralio.device.log.collector.data.model;

import lombok.Data;

/**
 * サインアップ情報テーブル
 */
@Data
public class SignInfoModel implements ModelBase<Integer>{
	private Integer recNo;
	private String mailAddress     = null;
	private String shopID   = null; //AJET の ShopID
	private String updateToken     = null;//OneTimePassword

	@Override
	public Integer getId()
	{
		return this.recNo;
	}

	/**
	 *
	 * サインアップ情報の存在確認
	 *
	 * @return true:サインアップ済み
	 *         false:未サインアップ
	 *
	 */
	public boolean isSignuped()
    {
    	// An empty string still counts as signed up; only null means not signed up.
    	if(this.mailAddress != null)
    	{
    		return true;
    	}
    	return false;
    }

}
