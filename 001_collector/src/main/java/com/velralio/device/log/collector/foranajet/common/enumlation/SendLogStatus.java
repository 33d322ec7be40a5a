package com.velralio.device.log.collector.foranajet.common.enumlation;

/**
 * ログ送信依頼処理状況を以下の通り表現
 */
public enum SendLogStatus {
	/** ログ送信依頼未実行時の状態   */
	NO_NOTIFY,
	/** ログ送信依頼実行済みの状態 */
	NOTIFIED
}
