/*
 * Keeps one process-wide, eagerly created list of ServiceBase objects and fans each lifecycle call
 * out to them. Services are added through add on the shared instance, looked up by exact class
 * with find, and then initialized, started, stopped or driven for the registration states in the
 * order they were added. Each pass calls the services one after another with no catch, so the
 * first BoxException ends it.
 */
package com.velralio.device.log.collector.service.core;

import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.ArrayList;
import java.util.List;

/** サービス一括管理クラス
 */
public class ServiceContainer {

    /** アプリケーションログ出力*/
    private static AppLogger logger = new AppLogger(ServiceContainer.class);

    /** サービス保存 */
    private List<ServiceBase> serviceList = new ArrayList<>();

    /** 自身のインスタンス */
    private static ServiceContainer instance = new ServiceContainer();

    /** コンストラクタ */
    private ServiceContainer() {
    }

    /** インスタンス取得
     */
    public static ServiceContainer getInstance() {
        return instance;
    }

    /** サービスの追加
     * @param service サービス
     */
    public void add(ServiceBase service) {
        serviceList.add(service);
    }

    /** サービス検索
     * @param serviceClass 検索対象サービスのクラス型
     * @return サービスインスタンス
     */
    public ServiceBase find(Class serviceClass) {

        for (ServiceBase service : serviceList) {
            // Compares exact runtime classes, so a subclass of serviceClass does not match; the
            // first match in add order wins, and null means none.
            if (service.getClass() == serviceClass) {
                return service;
            }
        }
        return null;
    }


    /** 登録された全サービスを開始する
     * @throws BoxException ServiceBase派生クラス例外
     */
    public void start() throws BoxException {
        for (ServiceBase service : serviceList) {
            // If start throws, the services after it are not started and no started line is logged
            // for this one.
            service.start();
            logger.info(service.getClass().getSimpleName()
                            + " started.");
        }
    }

    /** 登録された全サービスを停止する
     * @throws BoxException ServiceBase派生クラス例外
     */
    public void stop() throws BoxException {
        for (ServiceBase service : serviceList) {
            // Stop runs in the same order as start, not reversed.
            service.stop();
            logger.info(service.getClass().getSimpleName()
                            + " stopped.");
        }
    }

    /** 登録された全サービスを初期化する
     * @throws BoxException ServiceBase派生クラス例外
     */
    public void initialize() throws BoxException {
        for (ServiceBase service : serviceList) {
            service.initialize();
            logger.info(service.getClass().getSimpleName()
                            + " initialized.");
        }
    }

    /** 未登録状態での動作処理 */
    public void operateNotRegistration() throws BoxException {
        for (ServiceBase service : serviceList) {
            service.operateNotRegistration();
        }
    }

    /** 登録状態での動作処理 */
    public void operateRegistration() throws BoxException {
        for (ServiceBase service : serviceList) {
            service.operateRegistration();
        }
    }
}
