package com.velralio.device.log.collector.service.core;

import com.velralio.device.log.collector.foranajet.common.error.BoxRestException;

/** 非同期Rest処理を提供するインタフェースクラス
 * @param<T> 非同期処理対象のオブジェクト
 */
public interface Asyncable<T> {

    /** Rest実行要求
     * @param model 実行要求モデル
     * @throws BoxRestException Rest実行要求失敗
     */
    void request(T model) throws BoxRestException;

    /** 非同期Rest実行
     * @param model 要求モデル
     */
    void asyncRequest(T model);

}
