package com.velralio.device.log.collector.foranajet.system;

import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;

import org.springframework.context.ApplicationContext;

/**
 * 動作状態に関するクラス
 *
 */
public abstract class SystemState {

    /**
     * 動作状態に応じた前処理を行う。
     */
    public void before() {}

    /**
     * 開始処理
     *
     * @param ctx アプリケーションコンテキスト
     */
    public void start(ApplicationContext ctx) {}

    /**
     * 停止処理
     */
    public void stop() {}

    /**
     * 再登録処理
     */
    public void regist() {}

    /**
     * 設定クリアの処理
     */
    public void clear() {}

    /**
     * エラー通知処理
     *
     * @param boxErrorType  BOX例外のタイプ
     */
    public void notifyError(BoxErrorType boxErrorType) {}

    /**
     * 切断完了通知処理
     */
    public void notifyDisconnect() {}

    /**
     * 接続通知処理
     */
    public void notifyConnect() {}
}
