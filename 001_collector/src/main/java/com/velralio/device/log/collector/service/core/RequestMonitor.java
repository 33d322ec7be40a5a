/*
 * Passes queued request models to an Asyncable on a worker thread. setRequest puts models into a
 * RequestQueue sized at construction; start launches a thread whose run loop takes each model and
 * calls asyncRequest until stop clears the shared isActive flag.
 */
package com.velralio.device.log.collector.service.core;

import com.velralio.device.log.collector.foranajet.common.error.BoxRestException;
import com.velralio.device.log.collector.webui.controller.AppLogger;

/** Rest実行要求の監視実行クラス
 */
public class RequestMonitor<T> implements Runnable {

    /** ログ出力用インスタンス */
    private static AppLogger logger = new AppLogger(RequestMonitor.class);

    /** 実行対象オブジェクト */
    private Asyncable<T> obj;
    /** Rest要求キュー */
    private RequestQueue<T> queue;
    /** キュー監視有効 */
    private volatile boolean isActive = false;

    /** 監視実行クラスのコンストラクタ
     * @param obj 実行対象オブジェクト
     * @param size Rest要求キューのサイズ
     */
    public RequestMonitor(Asyncable<T> obj, int size) {
        this.obj = obj;
        this.queue = new RequestQueue<T>(size);
    }

    /** Rest実行要求
     * @param model 実行モデル
     * @throws BoxRestException Rest実行要求失敗
     */
    public void setRequest(T model) throws BoxRestException {
        this.queue.enqueue(model);
    }

    /** スレッド実行
     */
    @Override
    public void run() {

        T model;

        logger.info("Thread running.");

        // isActive is volatile so a stop from another thread is seen here; the loop exits only
        // once the current dequeue and asyncRequest return.
        while (isActive) {

            model = queue.dequeue();
            // A null from dequeue is skipped.
            if (null == model) {
                continue;
            }

            obj.asyncRequest(model);
        }
    }

    /** キュー監視を有効にする
     * @return true:有効化した false:既に有効
     */
    public synchronized boolean start() {

        Thread th;

        logger.info("Start.");

        // Holding the lock, a repeat start while active returns false and spawns no second thread.
        if (true == isActive) {
            return false;
        }

        isActive = true;

        th = new Thread(this);
        th.start();

        return true;
    }

    /** キュー監視無効化
     * @return 常にtrue
     */
    public synchronized boolean stop() {

        logger.info("Stop.");

        isActive = false;

        return true;
    }

}
