/*
 * Waits until the hot folder settings are usable, then starts one watch thread per printer hot
 * folder plus one for the local hot folder. watch() first blocks in
 * watchForTargetLogFolderExist(), which rereads the settings every 100000 ms until no path is
 * empty or repeated and the local folder exists. It then runs initialize() to drop bookmarks whose
 * files are gone. Only after that does it start the threads. stop() sets a volatile flag that both
 * wait loops check, and interrupts the started threads; join() waits for them.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.common.util.PrinterInfoUtil;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.StartupErrorCheck;
import com.velralio.device.log.collector.data.model.BookmarkModel;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.data.repository.BookmarkRepository;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.transport.Transporter;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * HotFolder配下にあるファイルの新規追加・削除を監視する。<br>
 * HotFolderごとに監視スレッドを生成する。<br>
 */
@Component
@ComponentScan("com.velralio.device.log.collector.transport")
public class FileWatcher {
	/** プロパティ情報、HotFolder等のデータを保持するクラス。 */
	@Autowired
	AppData appData = null;

	/** 送信ファイル管理オブジェクト */
	@Autowired
	BookmarkRepository bookmarks;

	/** 機種取得オブジェクト */
	@Autowired
	SnmpService snmp;

	/** 送信処理*/
	@Autowired
	Transporter sender;

	/** ダイアログ表示クラス */
	@Autowired
	DialogUtils dialog;

	/** ファイル名生成クラス */
	FileNameCreator2APL filenameMaker = new FileNameCreator2APL();

	// logger
	private static AppLogger logger = new AppLogger(FileWatcher.class);

	// スレッド
	private List<WatchThread> threads;

	/** 停止要求を受け付けたことを示す。 */
	private volatile boolean isInterrupted = false;

	/**
	 * ログ出力先フォルダを確認するスレッド停止時間（ミリ秒指定）。
	 */
	private static final int FOLDER_EXIST_CHECK_INTERVAL = 100000;

	/**
	 * インスタンスを構築します。
	 */
	public FileWatcher() {
		// A copy-on-write list lets stop() and join() iterate from another thread while watch() is
		// still adding threads, without ConcurrentModificationException.
		this.threads = new CopyOnWriteArrayList<WatchThread>();
	}

	/**
	 * 全スレッドが停止するまで待機します。
	 * @throws InterruptedException
	 */
	public void join() throws InterruptedException {
		// Iterates a snapshot, so threads added after this loop begins are not joined.
		for (WatchThread t : this.threads) {
			t.join();
		}
	}

	/**
	 * 生成したすべてのスレッド停止させる。
	 */
	public void stop() {
		logger.debug("stop FileWatcher is recepted.");
		// The thread running watch() is not interrupted here; its wait loops see this flag at
		// their next check, which can be up to one sleep interval later.
		isInterrupted = true;
		for (WatchThread t : this.threads) {
			// setInterrupted records the stop on the thread, and interrupt() wakes it if it is
			// blocked in sleep or wait.
			t.setInterrupted(true);
			t.interrupt();
		}
	}

	/**
	 * スレッド開始。<br>
	 * HotFolderが設定されるまで待機した後、HotFolderごとに監視スレッドを開始する。<br>
	 */
	public void watch() {
		try {
			logger.debug("start thread at transport to Cloud.");

			//hotfolderが設定されるまで待機する
			boolean folderExist = watchForTargetLogFolderExist();

			// False means a stop arrived, so nothing is initialized or started.
			if (folderExist) {
				// Runs before any thread starts, so watchers never see bookmarks for files already
				// deleted.
				initialize();

				//対象プリンターごとに1つスレッドを生成
				for (HotFolderInfoModel target : this.appData.getHotFolderInfoList()) {
					WatchThread watcher = new WatchThread(this.bookmarks,
														  this.snmp,
														  this.sender,
														  this.filenameMaker,
														  target);
					threads.add(watcher);
					watcher.start();
				}

				//local hotfolderのスレッドは生成に際し、FileNameCreatorを指定しない。
				WatchThread watcher = new WatchThread(bookmarks, snmp, sender, null, appData.getLocalHotFolderInfo());
				threads.add(watcher);
				watcher.start();

				// 起動時に未送信BOOKMARKが残っている場合には、即時送信を実行する。
				if (this.bookmarks.findFirstByNeedSendFlgTrue() != null) {
					logger.info("Since there is untransmitted log data, it is sent.");
					this.sender.transportToCloudEvent();
				}
			}
		} catch (IllegalThreadStateException e) {
			logger.warn("IllegalThreadStateException. Already thread started.");
		}
	}

	/**
	 * 監視対象フォルダが正しく設定されていることを確認する。<br>
	 * 設定が空、または重複している場合は、停止要求が来るまで一定間隔で設定を読み直して確認を続ける。<br>
	 * また、ローカルログ格納先が存在しない場合は作成する。<br>
	 * 
	 * @return 確認が完了した場合true、停止要求により中断した場合false。
	 */
	private boolean watchForTargetLogFolderExist() {

		boolean notified = false;
		// An empty list passes isThePathSpecified and ends the wait at once; a list with the same
		// path twice keeps looping.
		while (!this.isInterrupted && !this.isThePathSpecified(this.appData.getHotFolderInfoList())) {
			// The error is logged and shown once per wait, not every 100 seconds.
			if (!notified) {
				logger.error("[E005-18] !!Fatal error!! Important parameters are not set. Please re-install the properties file.");
				this.dialog.showErrorMessageAsync(DialogUtils.LocalizedMessage.E005_NO_TARGET_FOLDER_SPECIFIED);
				notified = true;
			}

			try {
				// Sleeping before the reload means the first reread comes one full interval, 100
				// seconds, after the failed check.
				Thread.sleep(FOLDER_EXIST_CHECK_INTERVAL);
				PrinterInfoUtil printerInfo = new PrinterInfoUtil();
				List<HotFolderInfoModel> hotFolderInfoList = printerInfo.initialize(appData.getDataTopPath(), dialog, new StartupErrorCheck());

				// The replaced list is what the loop condition checks next.
				appData.setHotFolderInfoList(hotFolderInfoList);
			} catch (InterruptedException e) {
				logger.info("file watcher is interrupted stopping.");
				return false;
			}
		}

		// ローカルログ格納先が存在しない場合は作成する。作成できない場合は停止要求が来るまで再試行する。
		// この確認の失敗は、上の確認とは別に一度だけ通知する。
		notified = false;
		while (!this.isInterrupted) {
			File tgtPath = new File(this.appData.getLocalHotFolderInfo().getTargetlogFolderPath());
			try {
				if (!tgtPath.exists()) {
					// createDirectories also creates missing parent folders.
					Files.createDirectories(tgtPath.toPath());
				}
			} catch (Exception e) {
				if (!notified) {
					logger.debug("[E005-11] !!Fatal error!! local HotFolder[" + tgtPath.toString() + "] create error.", e);
					this.dialog.showErrorMessageAsync(DialogUtils.LocalizedMessage.E006_FALT_WORK_FOLDER_CREATE);
					notified = true;
				}

				try {
					Thread.sleep(FOLDER_EXIST_CHECK_INTERVAL);
				} catch (InterruptedException e1) {
					logger.info("file watcher is interrupted stopping.");
					return false;
				}
				// Retries the existence check after the sleep.
				continue;
			}
			// Reached when the folder exists or was just created.
			break;
		}

		// A stop that arrived during or between the loops returns false, so no thread is started.
		return !this.isInterrupted;
	}

	/**
	 * ログ出力対象のHotFolder設定の一意性を確認。
	 * 
	 * @param hotfolderlist プリンターごとのHotFolderリスト。
	 * @return 一意ならtrue、空または重複があればfalse。
	 */
	private boolean isThePathSpecified(List<HotFolderInfoModel> hotfolderlist) {

		// 設定されていない場合はログ出力のみ行い、処理を続行する。
		if (hotfolderlist.isEmpty()) {
			// An empty list counts as valid; only empty or repeated entries block startup.
			logger.debug("[E004-17] HotFolder for APP is no designation.");
			return true;
		}

		//重複チェック
		HashSet<String> checker = new HashSet<>();
		for (HotFolderInfoModel target : hotfolderlist) {
			// One null or empty path rejects the whole list.
			if (target.getTargetlogFolderPath() != null && !target.getTargetlogFolderPath().isEmpty()) {
				// HashSet.add returns false for a repeat: paths "A", "B", "A" fail on the third
				// entry. Paths are compared as exact strings.
				if (false == checker.add(target.getTargetlogFolderPath())) {
					logger.debug("[E004-17] Duplicate hot folder designation.");
					return false;
				}
			} else {
				logger.debug("[E004-17] HotFolder designation is empty.");
				return false;
			}
		}
		return true;
	}

	/**
	 * 初期設定を行う。<br>
	 * 	bookmarkが読み込めた場合、存在しないファイルの情報をbookmarkから削除する。
	 */
	private void initialize() {

		// bookmarkファイル読み込み
		if (this.bookmarks.load()) {
			// 監視フォルダファイル存在チェック
			List<BookmarkModel> bkmlist = this.bookmarks.findAll();

			if (bkmlist != null) {
				for (BookmarkModel bkm : bkmlist) {
					if (bkm != null) {
						// If load() returns false, no bookmarks are pruned.
						File file = new File(bkm.getFilePath());
						try {
							// ファイルが存在しなければ、bookmarksから削除
							if (!file.exists()) {
								logger.warn("delete bookmark. [" + file.getAbsolutePath() + "]");
								this.bookmarks.deleteByFilePathEquals(bkm.getFilePath());
							}
						} catch (SecurityException e2) {
							// File.exists() can throw SecurityException when access is denied; the
							// bookmark is kept and the loop moves to the next one.
							logger.error("[E009-12] can not delete file[" + bkm.getFilePath() + "].", e2);
						}
					}
				}
			}
		}
	}
}
