/*
 * Watches one hot-folder directory and keeps the bookmark records in step with the files in it,
 * asking the transporter to send after changes. run first waits until the folder exists, then adds
 * bookmarks for files not yet tracked, then registers a WatchService for modify and delete events
 * and passes each event through selectEvent to modifyEvent or deleteEvent. Stopping uses two
 * signals: setInterrupted sets a volatile flag that the loops check between waits, and a thread
 * interrupt ends a blocked take() or sleep(). Key names for new bookmarks come from
 * createKeynameforAWS, which can first run the file name through the FileNameCreator2APL given to
 * the constructor.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.data.model.BookmarkModel;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.data.repository.BookmarkRepository;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.transport.Transporter;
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
import java.text.SimpleDateFormat;

/**
 * ログファイルの監視を行います。
 *
 */
public class WatchThread extends Thread {

	/**
	 * Read and written both by the startup scan and by watch events; lookups use absolute file
	 * paths as keys.
	 */
	private BookmarkRepository bookmarks;
	private SnmpService snmp;
	private Transporter sender;
	
	private FileNameCreator2APL filenameMaker;

	/**
	 * Volatile so a stop request from another thread is seen by the loops in run and
	 * watchForTargetLogFolderExist; this is separate from the thread's own interrupt status.
	 */
	private volatile boolean isInterrupted = false;

	// 照らし合わせるログフォルダの存在チェック間隔(msec)
	private static final int FOLDER_EXIST_CHECK_INTERVAL = 100000;

	/** ロガー */
	private static AppLogger logger = new AppLogger(WatchThread.class);

	/**
	 * Supplies the folder path, the character code stored in each bookmark and the optional log
	 * type used for key names.
	 */
	HotFolderInfoModel target;

	public WatchThread(BookmarkRepository bookmarks,
			SnmpService snmp, Transporter sender, FileNameCreator2APL filenameMaker, HotFolderInfoModel target) {
		this.bookmarks = bookmarks;
		this.snmp = snmp;
		this.sender = sender;
		this.filenameMaker = filenameMaker;
		this.target = target;
	}

	@Override
	public void run() {
		// フォルダ存在待ちの間に停止された場合は終了
		if (watchForTargetLogFolderExist() == false) {
			// Reached when a stop request or interrupt comes before the folder appears, so no
			// watcher is opened and no scan is done.
			return;
		}
		
		//送信ログの再立ち上げ
		this.addNewFiles();
		
		//ログ監視開始、FileWatcherインスタンスの取得
		WatchService watcher = null;
		try {
            // The same folder string that was checked for existence is turned into the path to
            // register.
            Path dirPath = new File(target.getTargetlogFolderPath()).toPath();
            logger.info("watch target: " + target.getTargetlogFolderPath());
    		//ログ監視開始
            watcher = FileSystems.getDefault().newWatchService();
            // Creation is not registered, so a new file reaches modifyEvent only through a modify
            // event, where a missing bookmark is then created.
            WatchEvent.Kind<?>[] events = {StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE};
            // Kept so that only keys for this directory have their events handled below.
            WatchKey targetkey = dirPath.register(watcher,events);

			//監視ループ
			boolean valid;
		        // A flag set while take() is blocking is seen only after the next key arrives; an
		        // interrupt ends the wait at once through InterruptedException.
		        do {
		            //interrupted フラグチェック
		            if (isInterrupted == true) {
		                break;
		            }
		            //Watchキーの取得
		            WatchKey lookupkey = watcher.take();
		            // Keys that do not match still fall through to the reset below.
		            if (lookupkey.equals(targetkey)) {
		                for (WatchEvent<?> event : lookupkey.pollEvents()) {
		                	selectEvent(dirPath, event);
		                }
		            }
		            //マッチキーのリセット
		            valid = lookupkey.reset();
		        } while(valid);

		        // A failed reset means the key is no longer valid (for example, the folder was
		        // removed); watching stops and the thread ends. A stop request is no failure.
		        if (!isInterrupted) {
		        	logger.error("[E005-18] !!Fatal error!! path[" + dirPath.toString() + "]"
		        			+ "lookupkey.reset() failed.");
		        }

		}catch (IOException e) {
			// Reached when the watch service cannot be created or registration fails, for example
			// if the folder is removed after the existence check.
			logger.error("[E005-01] !!Fatal error!! file watcher is can't starting.", e);
		}catch (InterruptedException x) {
			//割り込みは許可する
			logger.info("file watcher is interrupted stopping.");
		}		
		finally{
			// Runs on every exit path, so the watch service is closed whether the loop ends,
			// registration fails or the thread is interrupted; errors from close are ignored.
			try {
				if(watcher!=null){
					watcher.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Startup scan: each regular file without a bookmark gets a new one, and transportToCloudEvent
	 * is called once after the loop if at least one was added. Files that already have bookmarks
	 * keep their stored state.
	 */
	private void addNewFiles() {
		boolean needToSend = false;
		File appDataFolder = new File(target.getTargetlogFolderPath());
		File[] files = appDataFolder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and then the
		// scan is skipped.
		if (files == null) {
			return;
		}

		for (File file : files) {
			// Subdirectories and other non-regular entries are not tracked.
			if (!file.isFile() || file.getName() == null) {
				continue;
			}
			// Paths must have the same absolute form as the ones modifyEvent and deleteEvent use,
			// or the same file would get a second bookmark.
			BookmarkModel foundBookmark = bookmarks.findByFilePathEquals(file.getAbsolutePath());
			if (foundBookmark == null) {
				// bookmark not found, need to add bookmark
				BookmarkModel bkm = new BookmarkModel(
						file.getAbsolutePath(),
						target.getHotFolderCharcode(),
						createKeynameforAWS(file),
						true,
						false);
				bookmarks.save(bkm);
				needToSend = true;
			}
		}

		// One send request covers all files added in this scan.
		if (needToSend) {
			sender.transportToCloudEvent();
		}
	}
	
	/**
	 * With no filenameMaker, or when the target has no log type, the bare file name goes straight
	 * to FileNameCreator; otherwise the maker gets the timestamp, log type and name first and its
	 * output is used.
	 */
	public String createKeynameforAWS(File file) {
	
		// 変換前のファイル名
        String filename = file.getName();
        
		if (filenameMaker == null) {
			//オプションで指定が無い場合
			return FileNameCreator.createS3KeynameFromUnifiedFilename(filename);
		}
		
		// A null or empty log type skips renaming even when a maker is set.
		if(target.getHotFolderLogType() != null && target.getHotFolderLogType().length() > 0) {
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    		// Formats the last-modified time as a 17-digit string from year down to milliseconds;
    		// lastModified returns 0 for a missing file, which still yields a formatted value.
    		String timestamp = sdf.format(file.lastModified());
    		
    		String[] args = new String[] {timestamp, target.getHotFolderLogType(), filename};
    		// The maker keeps these parameters for the createFileName call that follows, so the
    		// two calls must stay in this order.
    		filenameMaker.settingParams(args);
    		
    		filename = filenameMaker.createFileName(file.getName());
		}
		
		return FileNameCreator.createS3KeynameFromUnifiedFilename(filename);
	}

	/**
	 * ログが格納されているフォルダの存在をチェックします。
	 * 存在しない場合は定期的に監視し、存在が確認出来た時点で true を返します。
	 * @return true:ファイル監視を行う false:ファイル監視を行わない（スレッド停止する）
	 */
	private boolean watchForTargetLogFolderExist(){
		// Checked again on each pass, so a folder created later is noticed within one interval.
		File tgtPath = new File(target.getTargetlogFolderPath());
		// show error message 1st time
		boolean isFirst = true;
		// Exits with false once setInterrupted(true) has been called.
		while (isInterrupted == false) {
			try {
				if (tgtPath.exists() == true) {
					return true;
				}
			} catch (SecurityException e) {
				// The access error is logged only once so that a folder that stays unreadable does
				// not log an error on every pass.
				if (isFirst == true) {
					logger.error("[E005-01] can not access target path[" + tgtPath.toString() + "].", e);
					isFirst = false;
				}
			}
			logger.debug("watch target path[" + tgtPath.toString() + "] is not exists. wait create...");

			try {
				// Waits 100000 ms, that is 100 seconds, between checks.
				Thread.sleep(FOLDER_EXIST_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				//割り込みは許可する
				logger.info("file watcher is interrupted stopping.");
				// An interrupt ends the wait at once and tells run not to start watching.
				return false;
			}
		}
		return false;
	}

	/**
	 * Drops events that cannot be read as path events or that resolve outside the watched folder,
	 * then sends modify events for regular files to modifyEvent and delete events to deleteEvent.
	 */
	private void selectEvent(Path dirPath, WatchEvent<?> event) {
		WatchEvent<Path> ev = null;
		try {
			@SuppressWarnings("unchecked")
			WatchEvent<Path> e = (WatchEvent<Path>) event;
			ev = e;
			// 引数にnullが返されることが有る
			if (ev == null || ev.context() == null || ev.kind() == null) {
				// An OVERFLOW event has a null context, so it is dropped here along with any other
				// incomplete event.
				return;
			}
		} catch (ClassCastException e) {
			return;
		}
		logger.debug(ev.kind().toString() + ": path=" + ev.context());
		// The event context is a name relative to the watched folder, so it is joined to dirPath
		// to get the full file.
		File evFile = new File(dirPath.toFile(), ev.context().toString());
		try {
			// ↓ 相対ファイルだと null が返る
			File parent = evFile.getParentFile();
			// ↓ 親ディレクトリが監視対象ディレクトリと一致するか確認
			if (parent != null && Files.isSameFile(parent.toPath(), dirPath)) {
			} else {
				// 対象のfileが対象のログパスと異なる
				logger.error("[E006-08] [" + ev.context().toString() + "] is not logfile.");
				// An entry whose parent does not resolve to the watched folder is logged and
				// ignored.
				return;
			}
		} catch (Exception e) {
			// isSameFile can throw if a path no longer exists; such an event is dropped without a
			// log entry.
			return;
		}
		// Modify events are handled only for regular files, so changes to subdirectories are
		// ignored; delete events cannot check this because the file is already gone.
		if (ev.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY)){
			// updateを検知
			if (evFile.isFile()) {
	            modifyEvent(evFile.getAbsolutePath());
			}
		} else if (ev.kind().equals(StandardWatchEventKinds.ENTRY_DELETE)){
			// removeを検知
			deleteEvent(evFile.getAbsolutePath());
		}
	}

	/**
	 * 監視ログファイルで直接更新された場合は、当該ファイルのブックマークを更新し、
	 * CloudEventにファイルが更新された旨のイベントを発信します。
	 */
	private void modifyEvent(String filePath) {
		// 更新イベントの場合
        BookmarkModel bkm = bookmarks.findByFilePathEquals(filePath);
		// Locks the instance returned by the repository, which only orders this code against other
		// code that locks that same instance.
		if (bkm != null) {
            //ブックマーク登録されているものの場合
            //所定の排他ブロックでSynchronized
            synchronized(bkm) {
                // Bookmarks already marked done are not flagged again.
                if (bkm.isDone() == false) {
                    //ログ送信完了状態ではない場合
                    logger.info("sendflg on bookmark. [" + filePath + "]");
                    bkm.setNeedSendFlg(true);
                    try {
						// Writes the changed flag to storage; a failure is logged and the
						// in-memory flag stays set.
						bookmarks.flush();
					} catch (IOException e) {
						logger.error("[E009-10] bookmarks flush error.", e);
					}
                }
			}
		} else {
			// Reached for a file that appeared after the startup scan.
			logger.info("create new bookmark. [" + filePath + "]");
            bkm = new BookmarkModel(filePath,
                    target.getHotFolderCharcode(),
                    createKeynameforAWS(new File(filePath)),
                    true,
                    false);
            bookmarks.save(bkm);
            // Only new bookmarks whose read file name starts with this prefix trigger a one-time
            // MIB collection.
            if (bkm.getReadFileName().startsWith("DesignSoftware")) {
            	snmp.collectMibOnetime();
            }
		}
        // Called on every handled modify event, including when the bookmark was already done and
        // nothing changed.
        sender.transportToCloudEvent(); //CloudEventの発生
	}

	/**
	 * ログファイルディレクトリからのファイルの削除を行った場合に、ブックマークからの削除処理を行います。
	 * @param filePath 削除されたファイルのパス
	 */
	private void deleteEvent(String filePath) {
		logger.info("delete bookmark. [" + filePath + "]");
		// Only the bookmark is removed; no send is requested for a deletion.
		bookmarks.deleteByFilePathEquals(filePath);
	}

	/**
	 * Only sets the flag; a take() or sleep() that is already blocking keeps waiting until an
	 * event arrives or the thread is interrupted.
	 */
	public void setInterrupted(final boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}
}
