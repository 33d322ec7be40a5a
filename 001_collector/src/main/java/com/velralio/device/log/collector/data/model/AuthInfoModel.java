/*
 * Stores dashboard credentials and two permission flags, with Lombok generating accessors, equals,
 * hashCode and toString; getId exposes recNo, which stays null until it is set.
 */
package com.velralio.device.log.collector.data.model;

import lombok.Data;

/**接続先ダッシュボードの認証情報を格納するモデル<br>
 *
 * */
@Data
public class AuthInfoModel implements ModelBase<Integer>{

	private Integer recNo;
		
	/**ダッシュボードからユニークなEmailで発行される店舗ID(shop_id)を格納*/
	private String shopID = null;
	/**ダッシュボードから割り振られたDBへの書き込み権限を持つ更新用トークン*/
	private String updateToken = null;
	/**ダッシュボードの認証情報に問題が無い場合`true`、その他は`false`*/ 
	private boolean isSignedDashboard = false;
	/**ダッシュボードへのデータ送信許可がある場合`true`*/ 
	private boolean sendable = false;
	
	@Override
	public Integer getId() {
		return recNo;
	}
}
