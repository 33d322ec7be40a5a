/*
 * Fetches every file in one device's FTP root, stores each under a name built by the shared
 * FileNameCreator2FTP, and hands it to the local hot folder. execFTP connects with the password
 * decrypted from AppData, lists the directory and calls oneFileGet for each file. oneFileGet
 * retries the download, writes a temp file, deletes the remote copy, then moves the temp file into
 * the hot folder. When the name creator learned a device type or serial number from a fetched log,
 * execFTP writes it into the target model and saves it through the repository.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.FtpDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.FtpDeviceInfoRepository;
import com.velralio.device.log.collector.transport.ftp.FTPDownloader;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

/**
 * １デバイスに対するFTP転送用機能クラス<br>
 *
 */
public class FtpWatchOneDevice {

    /**
     * Checked only between files in execFTP, so a file already in progress finishes first.
     */
    private boolean isInterrupted = false; // 割込み停止フラグ
    /**
     * Wait in milliseconds after each failed get. With three attempts, a file that never downloads
     * costs about 30 seconds.
     */
    private static final int FTP_GET_RETRY_INTERVAL = 10000;
    private static final int FTP_GET_RETRY_COUNT = 3;

    private static AppLogger logger = new AppLogger(FtpWatchOneDevice.class);
    private AppData         appData;       // 設定情報クラス

    private FtpDeviceInfoRepository ftpInfoRepo;    // デバイス情報保持クラス
    /**
     * Passed in by the caller and reused for every file, so its state after settingParams reflects
     * the last file processed.
     */
    private FileNameCreator2FTP filenameMaker; // ファイル名作成クラス

    /**
     * コンストラクタ
     * @param appData 設定情報クラス
     * @param ftpInfoRepo デバイス情報保持クラス
     * @param filenameMaker ファイル名作成クラス
     */
    public FtpWatchOneDevice(AppData appData
            , FtpDeviceInfoRepository ftpInfoRepo
            , FileNameCreator2FTP filenameMaker) {
        this.appData = appData;
        this.ftpInfoRepo = ftpInfoRepo;
        this.filenameMaker = filenameMaker;
    }

   /**
     * 1デバイスに対し、FTPのデータ回収するメソッドです。<br>
     * デバイスのFTPサーバ上のファイルを取得し、LocalHotFolderに置きます。<br>
     *
     * @param target FTPデバイス情報格納クラス
     */
    public void execFTP(FtpDeviceInfoModel target) {
        FTPDownloader ftpDownloader = new FTPDownloader();

        // getDeviceType and getSerialNo must be non-null here. Empty strings are passed on as null
        // fallbacks.
        String defaultDevType=!target.getDeviceType().equals("")?target.getDeviceType():null;
        String defaultSerialNo=!target.getSerialNo().equals("")?target.getSerialNo():null;

        // --------------------------------
        // FTP サーバ接続
        // --------------------------------
        try {
            // A connection failure is logged and ends this device's turn; the watcher's next pass
            // tries again.
            ftpDownloader.connect(
                    target.getAddress()
                    , appData.getFtpSendPort()
                    , appData.getFtpUserName()
                    , EncryptUtil.decrypt(appData.getFtpUserPass(), true)
                    , null
                    , appData.getFtpConncetionTimeout()
                    , appData.getFtpDataTimeout());
        } catch (FTPConnectionClosedException e) {
            logger.error("[E017-01] FTP connect failure. to host[" + target.getAddress() + "]", e);
            return;
        } catch (Exception e) {
            logger.warn("FTP connect failure. to host[" + target.getAddress() + "]", e);
            return;
        }
        logger.debug("FTP connect and login SUCCESS.");

        // The directory is listed once, so files that arrive during the loop wait for the next
        // call.
        final FTPFile[] items = ftpDownloader.listFiles(".");
        for(int i = 0; i< items.length; i++ ) {
            if (isInterrupted==true) {
                break;
            }
            // ログのFTPサーバからの転送
            boolean result = oneFileGet(ftpDownloader, items[i].getName()
                    ,defaultDevType, defaultSerialNo);
            // result is true only when the file reached the hot folder, so only such files can
            // update the device record.
            if (result && filenameMaker.isOrigin()) {
                // 取得したログからデバイス情報が取れた場合
                boolean targetsParamChange=false;
                // ログから確定したデバイスタイプをセット
                if (!filenameMaker.getDevicetype().equals(defaultDevType)) {
                    target.setDeviceType(filenameMaker.getDevicetype());
                    defaultDevType = filenameMaker.getDevicetype();
                    targetsParamChange=true;
                }
                // ログから確定したシリアル番号をセット
                if (!filenameMaker.getSerialNo().equals(defaultSerialNo)) {
                    target.setSerialNo(filenameMaker.getSerialNo());
                    defaultSerialNo = filenameMaker.getSerialNo();
                    targetsParamChange = true;
                }
                if (targetsParamChange==true) {
                    // The record is saved at most once per file, even when both fields changed. It
                    // is keyed by record number because the model FtpWatcher passes in is a
                    // serialized copy, not the repository's own object.
                    ftpInfoRepo.saveOneWithFlush(target, target.getRecNo());
                }
            }
        }
        try {
            // Close errors are ignored because every file has already been handled.
            ftpDownloader.close();
        } catch(Exception e) {
        }
    }

    /**
     * FTP更新ファイル取得メソッド(ログ転送用) <br>
     *  取得したファイルを一時的にtmpフォルダに置き、LocalHotFolderへ移動する
     * @param ftpDownloader FTP接続初期化済FTPクライアント情報
     * @param targetfile FTPサーバ上の取得対象ファイル名
     * @param defaultDevType デバイスのタイプ
     * @param defaultSerial シリアル番号
     * @return true:成功/false:失敗
     */
    public boolean oneFileGet(FTPDownloader ftpDownloader, String targetfile
            , String defaultDevType, String defaultSerial) {
        // ----------------------------
        // 取得したファイルを一時的にtmpFolderに置く
        // ----------------------------
        ByteArrayOutputStream data = null;
        int retryCnt = 0;
        // A null from get counts as a failed attempt. After FTP_GET_RETRY_COUNT attempts the loop
        // ends with data still null.
        while (retryCnt<FTP_GET_RETRY_COUNT) {
            data = ftpDownloader.get(".", targetfile);
            if (data == null) {
                logger.debug("FTP get NG.");
                try {
                    Thread.sleep(FTP_GET_RETRY_INTERVAL);
                    retryCnt+=1;
                    continue;
                } catch (InterruptedException e) {
                    logger.info("FTP get interrupted end.");
                    // Restoring the interrupt status makes later sleeps throw at once. The
                    // remaining files then fail fast, and FtpWatcher's own sleep ends its loop.
                    Thread.currentThread().interrupt();
                    return false;
                }
            } else {
                logger.debug("FTP get SUCCESS.");
                break;
            }
        }
        if (data==null) {
            logger.debug("FTP get to [" + targetfile + "] is NG. nexttime retry.");
            return false;
        }

        // The remote file name goes first as the name creator's first parameter, followed by the
        // fallback type and serial.
        String[] args = {targetfile,
                        defaultDevType,defaultSerial };
        filenameMaker.settingParams(args);
        // The generated S3 name is used both for the temp file and for the hot folder copy.
        String S3fileName = filenameMaker.createFileName(targetfile);
        // 一時フォルダにtmpファイルとして保存
        File tmpfile = new File(appData.getTmpDataPath(), S3fileName);
        try {
            // Files.write creates or truncates the temp file, so an earlier leftover with the same
            // name is overwritten.
            Files.write(tmpfile.toPath(), data.toByteArray());
        } catch (Exception ex) {
            logger.error("[E017-01] create FTPfile[" + targetfile + "] temporary file failure.", ex);
            return false;
       } finally {
            try {
                data.close();
            } catch(IOException e) {
            }
        }

        // ----------------------
        // FTPサーバ上ファイル削除
        // （dir::.・file::targetfile)
        // ----------------------
        boolean isDeleted=ftpDownloader.delete(".", targetfile);
        // The remote file is deleted before the hand-off so it is not fetched again next pass. If
        // deletion fails, the temp copy is dropped and the remote file stays for a later retry.
        if (isDeleted == false) {
            logger.error("[E017-01] FTP delete to [" + targetfile + "] is NG. nexttime retry.");
            try {
                tmpfile.delete(); // 一時ログが残っていると取得済ログを重複送信することになるのでここで消す
            } catch (Exception e) {
                logger.error("[E017-01] delete temp file [" + tmpfile.getName()
                          + "] is NG. remaining temp file.");
            }
            return false;
        }

        // -----------------------------
        // 一時フォルダにtmpfileが取得できたので、LocalHotFolderへコピー
        // -----------------------------
        File localHotFolderFile = new File(appData.getLocalHotFolderInfo().getTargetlogFolderPath(), tmpfile.getName());
        try {
            // Files.copy without REPLACE_EXISTING fails if the hot folder already has this name.
            // On any failure the temp file stays for FtpWatcher's next pass to move. The remote
            // file is already gone, but this method still returns false.
            Files.copy(tmpfile.toPath(), localHotFolderFile.toPath());
            Files.delete(tmpfile.toPath());
        } catch(Exception e) {
            logger.error("[E017-01] copy temp file [" + tmpfile.getName() + "] to local hot folder is NG.", e);
            return false;
        }
        return true;   // 成功
    }

    public void setInterrupted(final boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }
}
