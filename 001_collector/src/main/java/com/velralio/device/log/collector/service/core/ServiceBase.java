package com.velralio.device.log.collector.service.core;

import com.velralio.device.log.collector.foranajet.common.error.BoxException;

/** サービスクラス基底
 */
public abstract class ServiceBase {

    /** サービス開始処理 */
    public abstract void start() throws BoxException;

    /** サービス停止処理 */
    public abstract void stop() throws BoxException;

    /** サービス初期化処理 */
    public abstract void initialize() throws BoxException;

    /** 未登録状態での動作処理（継承先で要求時のみ動作定義すればよい） */
    public void operateNotRegistration() throws BoxException {}

    /** 登録状態での動作処理（継承先で要求時のみ動作定義すればよい） */
    public void operateRegistration() throws BoxException {}

}
