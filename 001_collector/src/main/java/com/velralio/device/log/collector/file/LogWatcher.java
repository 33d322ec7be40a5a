/*
 * Runs a background thread that watches the application log directory under the data top path for
 * modify events and sends the whole directory to the log transporter when a regular file directly
 * inside it changes. watch() starts the single thread created in the constructor, stop() ends it
 * through a shared flag plus an interrupt, and join() waits for it to finish.
 * loggingDataCollectorInformation writes the configured settings and then runs the same send
 * without waiting for a file event.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.transport.LogTransporter;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * ログ取集処理の起動と本体です。<br>
 * WatchServiceクラスを利用して、ログディレクトリを監視してログの更新があれば処理を起動します。
 *
 */
@Component
@ComponentScan(basePackages = { "com.velralio.device.log.collector.transport" })
public class LogWatcher implements Runnable {

  /** ロガー */
  private static AppLogger logger = new AppLogger(LogWatcher.class);

  /** APPデータ */
  @Autowired
  AppData appData = null;
  // ログ転送クラス
  @Autowired
  LogTransporter sender;

  @Autowired
  ProxyInfoService proxy;
  /** ログ集取Thread */
  private Thread thread;

  /** case of interrupted */
  private boolean isInterrupted = false;

  /** logs/app Directory */
  public static final String logsAppDir = "\\logs\\app\\";

  /**
   * コンストラクタ
   */
  public LogWatcher() {
    // The thread is built once, per instance, so a second watch() call cannot restart it and lands
    // in the IllegalThreadStateException handler.
    thread = new Thread(this);
  }

  /**
   * スレッドJoin
   *
   * @throws InterruptedException
   */
  public void join() throws InterruptedException {
    thread.join();
  }

  /**
   * スレッド停止指示
   */
  public void stop() {
    System.out.println("stop LogWatcher is recepted.");
    // The flag ends the loop if the thread is between events, while the interrupt makes a blocked
    // take() throw InterruptedException, which also ends run.
    isInterrupted = true;
    thread.interrupt();
  }

  /**
   * スレッド処理開始
   */
  public void watch() {

    try {
      // スレッドの開始。
      System.out.println("start thread at watch for Log.");
      thread.start();
    } catch (IllegalThreadStateException e) {
      System.out.println("IllegalThreadStateException. Already thread started.");
    }
  }

  /**
   * WatchService指定ディレクトリ監視処理
   */
  @Override
  public void run() {
    // logsフォルダにファイル置き換えが発生したイベントを監視する
    WatchService watcher = null;
    try {
      // The suffix is joined as plain text with backslash separators, so a top path of "C:\data"
      // gives "C:\data\logs\app\".
      Path dirPath = new File(appData.getDataTopPath() + logsAppDir).toPath();
      System.out.println("watch target: " + dirPath.toString());

      // ディレクトリ用のウォッチャー作成
      watcher = FileSystems.getDefault().newWatchService();

      // ENTRY_MODIFYのみ対象に設定（その時に、今存在しているファイルをフォルダ毎の処理対象とする）
      WatchEvent.Kind<?>[] events = { StandardWatchEventKinds.ENTRY_MODIFY };
      // Only modifications are reported; created or deleted files raise no event, and a missing
      // directory throws IOException here, which ends the thread at once.
      WatchKey targetkey = dirPath.register(watcher, events);

      // プログラム終了が指示されるまで処理続ける
      while (!isInterrupted) {
        // イベント通知を待機し、通知があったら次へ進む。
        WatchKey lookupkey = watcher.take();

        // 登録対象でないKeyは無視する
        if (lookupkey.equals(targetkey)) {
          // 全てのイベントをチェックする。
          for (WatchEvent<?> event : lookupkey.pollEvents()) {
            // Each event in a batch can trigger a full send, so three modify events taken together
            // send the directory three times.
            selectEvent(dirPath, event);
          }
        }

        // イベント処理後、再びイベントの発生に備える。
        boolean valid = lookupkey.reset();
        // reset() returns false once the key is no longer valid, for example after the directory
        // is removed; the loop then stops and the watcher is closed in finally.
        if (!valid) {
          System.out.println("!!Fatal error!! lookupkey.reset() failed.");
          break;
        }
      }
    } catch (IOException e) {
      System.out.println("!!Fatal error!! log watcher is can't starting.");
    } catch (InterruptedException x) {
      System.out.println("log watcher is interrupted stopping.");
    } finally {
      if (watcher != null) {
        try {
          watcher.close();
        } catch (IOException e) {
          System.out.println("log watcher is cannot close watcher.");
        }
      }
    }
  }

  /**
   * 個別イベント処理仕分け
   *
   * @param dirPath 対象ディレクトリのパス
   * @param event   イベント
   * @throws InterruptedException
   */
  private void selectEvent(Path dirPath, WatchEvent<?> event) throws InterruptedException {
    // pollEventsから呼ばれたイベントチェックを行う
    WatchEvent<Path> ev = null;
    // ダウンキャストを行おうとしてエラーが発生した場合は処理を行わない
    try {
      ev = (WatchEvent<Path>) event;
      // Overflow events carry a null context, so they are dropped here.
      if (ev == null || ev.context() == null || ev.kind() == null) {
        return;
      }
    } catch (ClassCastException e) {
      return;
    }
    // 監視ディレクトリ直下のファイル以外は処理を行わない
    File evFile = new File(dirPath.toFile(), ev.context().toString());

    try {
      File parent = evFile.getParentFile();
      // isSameFile reads the file system, so a path that cannot be resolved throws and is reported
      // by the handler below rather than sent.
      if (parent == null || !Files.isSameFile(parent.toPath(), dirPath)) {
        System.out.println("[" + ev.context().toString() + "] is not logfile.");
        return;
      }
    } catch (Exception e) {
      System.out.println("[" + ev.context().toString() + "] can not open.");
      return;
    }

    // 「内容変更」イベントの場合のみ処理を行う
    if (ev.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
      // ファイルの場合のみ処理を行う
      if (evFile.isFile()) {
        // イベント処理
        modifyEvent(dirPath, sender);
      }
    } else {
      System.out.println("[" + ev.context().toString() + "] event.kind is not ENTRY_MODIFY.");
    }
  }

  /**
   * ログ受領処理
   *
   * @param dirPath 対象ディレクトリのパス
   * @param sender  ログ転送クラス
   */
  public static void modifyEvent(Path dirPath, LogTransporter sender) {

    // The changed file's name is not passed in, so every regular file in the directory is sent;
    // subdirectories are skipped.
    File targetDir = dirPath.toFile();
    if (targetDir == null) {
      return;
    }

    // listFiles returns null when the path is not a directory or cannot be read, and nothing is
    // sent then.
    File list[] = targetDir.listFiles();
    if (list == null) {
      return;
    }
    for (File item : list) {
      if (item.isFile()) {
        // Files are sent in the order listFiles returns them, which java.io.File does not fix.
        sender.sendLogfile(item);
      }
    }
  }

  /**
   * 設定されたShopID・MailAddress・プロキシ情報・バージョンをログ出力し、ログファイルを送信
   *
   * @param shopID      ShopID
   * @param mailAddress MailAddress
   */
  public void loggingDataCollectorInformation(String shopID, String mailAddress) {
    // The proxy part is whatever the service's toString returns; after this line the directory is
    // sent the same way a modify event would send it.
    logger.error("[N001-00] shopID[" + shopID + "],mailAddress[" + mailAddress + "],proxyInfo[" + proxy.toString()
        + "].systemVersion[" + appData.getVersion() + "]");
    // ログ更新が発生したことと同じ動作とし、受領と転送を行う
    modifyEvent(new File(appData.getDataTopPath() + logsAppDir).toPath(), sender);
  }
}
