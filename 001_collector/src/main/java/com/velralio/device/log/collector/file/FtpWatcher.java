/*
 * Runs a background loop that, every five minutes and only while signup is recorded, moves
 * leftover temp files into the local hot folder and then polls each configured FTP device through
 * one FtpWatchOneDevice. watch starts the thread once, stop sets the flag and interrupts it, and
 * join waits for it. run loads the device list and fills it with MAX_DEVICE_NUM blank entries when
 * it is empty. getTargetInfos hands out a serialized deep copy of the list, and setTargetInfos
 * saves a new list, rolling back to that copy if the save fails.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.FtpDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.FtpDeviceInfoRepository;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ログファイル更新監視機能クラス<br>
 * 別スレッドで、定期的に各デバイスのログをFTPで回収し、LocalHotFolderに置く<br>
 * 各デバイス向けの処理クラスはFtpWatchOneDevice<br>
 *
 * @see FileNameCreator2FTP
 */
@Component
public class FtpWatcher implements Runnable {
    private static AppLogger logger=new AppLogger(FtpWatcher.class);
    /** デバイス情報の件数 */
    public static final int MAX_DEVICE_NUM = 10;
    /* FTPデバイス情報保持クラス */
    @Autowired
    FtpDeviceInfoRepository repo;

    /**
     * Checked on each pass. While it reports no signup, nothing is moved or fetched, but the loop
     * keeps sleeping.
     */
    @Autowired
    SignInfoRepository signInfoRepo;
    @Autowired
    AppData         appData;      // 設定情報クラス

    /**
     * Created in the constructor, so a watcher runs at most one thread in its lifetime and cannot
     * be started again after it stops.
     */
    private Thread       thread;  // スレッドオブジェクト
    private FtpWatchOneDevice impl; // FTPデバイス処理クラス

    // ファイル名作成クラス（アプリ起動中有効）
    private FileNameCreator2FTP nameMaker;

    /**
     * Checked only at the top of the loop; the interrupt sent by stop is what cuts a sleep short.
     */
    private boolean isInterrupted = false; // 割込み停止フラグ

    /**
     * Pause between passes, in milliseconds (five minutes). It counts from the end of a pass, so
     * slow devices stretch the cycle.
     */
    private static final int FTP_INTERVAL=300000;

    /**
     * コンストラクタ
     */
    public FtpWatcher() {
        nameMaker=new FileNameCreator2FTP();
        // run reads the autowired fields, which are set only after construction, so the thread
        // must not start before watch is called.
        this.thread = new Thread(this);
    }

    public void join() throws InterruptedException {
        this.thread.join();
    }

    /**
     * 実行中のスレッドに対するSTOP要求を受け取り、実行中のスレッドにInterruptを掛けます。
     */
    public void stop() {
        logger.debug("stop FtpWatcher is recepted.");
        this.isInterrupted = true;
        this.thread.interrupt(); // スレッドを終了
    }

    /**
     * スレッドを起動し、定期的にFTPによるファイル転送を始めます。
     */
    public void watch() {
        try {
            logger.debug("start thread at watch for FTP.");
            // A second call finds the thread already started and only logs a warning.
            this.thread.start();
        } catch (IllegalThreadStateException e) {
            logger.warn("IllegalThreadStateException. Already thread started.");
        }
    }

    /**
     * スレッド実行する場合に実際に実行する処理です。
     */
    @Override
    public void run() {
        repo.load();     // デバイスリストのファイル読み込み
        // Blank entries are created so that later reads and setTargetInfos find a non-empty list.
        if (repo.findAll().isEmpty()) {     // 一件も存在しないときは空のデータを用意
            initialize();
        }
        // 制御対象のデバイスIP情報の監視
        impl = new FtpWatchOneDevice(appData, repo, nameMaker);

        try {
            while (!isInterrupted) { // 停止要求を受けるまでループ
                if (signInfoRepo.isSignuped()==false) {
                    logger.debug("not Signup.");
                } else {
                    // Leftovers from an earlier failed hand-off are moved before new downloads, so
                    // they reach the hot folder one pass late at most.
                    moveFilesOfWorkTmpFolder2LocalHotFolder();

                    // Devices are polled from a copy, so edits made through setTargetInfos during
                    // a pass take effect on the next pass. execFTP writes learned types and
                    // serials back by record number.
                    FtpDeviceInfoModel[] targets = getTargetInfos(); // ダウンロード対象IPの取得
                    // 取得対象なしの場合、何もせず次回のループ
                    if (targets != null) {
                        for (FtpDeviceInfoModel target : targets) {
                            // ------------------------
                            // アドレスに値があるときに
                            // 各個デバイス向けに実行する
                            // ⇒FtpWatchOneDeviceを使う
                            // ------------------------
                            if (target.getAddress().length()>0) {
                                impl.execFTP(target);
                            }
                        }
                    }
                }
                // An interrupt from stop during this sleep ends the loop through the catch below.
                // An interrupt during a pass leaves the status set, so this sleep throws at once.
                Thread.sleep(FTP_INTERVAL); // 一定時間待つ
            }
        } catch (InterruptedException e) {  // 割り込みを受けたとき
            logger.info("FTP watcher is interrupted stopping.");
        }
    }


    /**
     * デバイス情報のダミーデータを作ります。
     */
    public void initialize() {
        // リスト件数分のデータを用意
        for (int i = 0; i < MAX_DEVICE_NUM; i++) {
            FtpDeviceInfoModel ftpInfo = new FtpDeviceInfoModel();
            repo.save(ftpInfo);
        }
        try {
            // Flush errors are ignored, so the watcher starts even if the list cannot be stored.
            repo.flush();
        } catch (IOException e) {
        }
        return;
    }

    /**
     * 対象情報を設定します。
     * @param models デバイス情報リスト
     * @return リストの登録可否
     */
    public boolean setTargetInfos(FtpDeviceInfoModel[] models) {
        // The current list is snapshotted first so that a failed save can be rolled back. If no
        // snapshot can be made, because the list is empty or serialization fails, nothing is saved
        // and false is returned.
        FtpDeviceInfoModel[] current = getTargetInfos();
        if (current == null) {
            return false;
        }
        boolean saveresult = this.repo.saveAll(models);
        if (saveresult == false) {
            this.repo.saveAll(current);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 対象として保持している対象となるデバイス情報リストをコピーして返します。<br>
     * Javaのシリアライズでバイトに変換し、
     * デシリアライズによりオブジェクトに戻します<br>
     * 外部への受け渡しはコピーであり、本体への操作を禁止します<br>
     *
     * @return デバイス情報リスト(コピー渡し)
     */
    public FtpDeviceInfoModel[] getTargetInfos() {
        List<FtpDeviceInfoModel> result = null;
        byte[] alldata=null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            // Serializing and reading back gives callers objects unconnected to the repository's
            // own. This needs the list and FtpDeviceInfoModel to be serializable; otherwise null
            // is returned.
            oos.writeObject(this.repo.findAll());
            alldata = baos.toByteArray();

            oos.reset();
        } catch (IOException e) {
            return null;
        }
        try (ByteArrayInputStream bais = new ByteArrayInputStream(alldata);) {
            try (ObjectInputStream ois = new ObjectInputStream(bais);) {
                result = (List<FtpDeviceInfoModel>) ois.readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            return null;
        }
        // An empty list also yields null, so callers cannot tell it apart from a copy failure.
        if (result==null || result.isEmpty()) {
            return null;
        }

        return result.toArray(new FtpDeviceInfoModel[result.size()]);
    }

    /**
     * 一時フォルダに残っているファイルをlocalHotFolderに移動します。
     *
     */
    private void moveFilesOfWorkTmpFolder2LocalHotFolder() {
        File tmpDataFolder = new File(appData.getTmpDataPath());
        // listFiles returns null when the folder is missing or unreadable, which skips the move.
        File[] files = tmpDataFolder.listFiles();
        if (files==null) {
            return;
        }
        for(File file:files) {
            // Subfolders are left in place.
            if (file.isFile()) {
                // 一時ファイルフォルダの取りこぼしファイルをローカルフォルダに移動する
                try {
                    File loalHotFolderFile = new File(appData.getLocalHotFolderInfo().getTargetlogFolderPath(), file.getName());
                    // If the hot folder already has this name, the copy throws; the error is
                    // logged and the temp file stays for the next pass.
                    Files.copy(file.toPath(), loalHotFolderFile.toPath());
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    logger.error("[E006-01] !!Fatal error!! Move tmp file[" + file.getName() + "] to local hot folder .", e);
                }
            }
        }
    }
}
