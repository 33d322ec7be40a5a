/*
 * Runs one update pass when the Spring bean is initialised. run checks the four configured paths,
 * the nssm executable in the updater folder, the downloaded files and the version in update.ini,
 * and at the first missing item it stops the updater service and returns. Then it creates a lock
 * file, calls deploy, and in a finally block removes the lock, writes the result log and stops the
 * updater service. deploy stops the data collector, refills the backup folder, deploys the modules
 * and undoes them on failure, then restarts the collector and watches its status, restoring from
 * backup if it does not stay running. The version that run reads is stored in toBeVersion before
 * deploy runs, because deploy writes it to the registry.
 */
package com.velralio.device.log.sysman.service;

import com.velralio.device.log.sysman.common.util.AppLogger;
import com.velralio.device.log.sysman.common.util.RegUtils;
import com.velralio.device.log.sysman.common.util.RegistoryException;
import com.velralio.device.log.sysman.data.AppData;
import com.velralio.device.log.sysman.data.InquilyCode;
import com.velralio.device.log.sysman.updatelog.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**<h1>メイン処理クラス</h1><br>
 * <ul><li>レジストリキー・ファイル名など一部文字列がハードコーディングされているので注意が必要。</li>
 *     <li>アップデート実行ロックの取得・解放、各モジュールの配置・アップデート・リカバリ・ログなどの生成をコントロール</li></ul><br>
 * <p>アップデートシーケンス<br>
 * <ol><li>アップデート関連のパスの設定確認を行う</li>
 * <li>Nssmファイルの存在確認を行う。</li>
 * <li>アップデートモジュールの存在確認を行う</li>
 * <li>update.iniからアップデートパッケージバージョン情報を読み込む</li>
 * <li>アップデート実行ロックを取得する</li>
 * <li>アップデートシーケンス実行</li>
 * <li>アップデート実行ロックを解除する試行</li>
 * <li>アップデート結果ログを保存</li>
 * <li>システムマネージャー停止</li></ol></p>
 *
 */
@Service
public class SystemManagerService {

	/**Inno Setupのレジストリ値名　アイコングループ（表示名の元として使用する）*/
	private static final String REG_VALUE_NAME_INNO_SETUP_ICON_GROUP = "Inno Setup: Icon Group";
	/**データコレクター・表示バージョンのレジストリ値名　登録・更新*/
	private static final String REG_VALUE_NAME_DISPLAY_VERSION = "DisplayVersion";
	/**データコレクター・表示名のレジストリ値名　登録・更新*/
	private static final String REG_VALUE_NAME_DISPLAY_NAME = "DisplayName";
	/**アップデートパッケージのアップデートファイル名*/
	private static final String PACKAGE_FILE_UPDATE_INI = "update.ini";
	/**アップデートパッケージのバージョン情報*/
	private static final String PACKAGE_FILE_UPDATE_INI_VERSION = "version";
	/**データコレクター・アンインストール情報のレジストリキー*/
	private static String DC_INSTALL_REG_KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + "{CAB321FB-26BA-432E-AE61-671AEB7B309D}_is1";
	/**サービスマネージャー実行ファイル名 ハードコーディング*/
	private static final String DC_EXEC_PATH_NSSM ="nssm.exe";
	/**データコレクター・サービスフォルダー名　ハードコーディング*/
	private static final String FOLDER_DC_SERVICE = "service";

	/**ロガー */
	private static AppLogger logger = new AppLogger(SystemManagerService.class);

	/**アプリケーションデータ*/
	@Autowired
	private AppData appData;

	/**サービスハンドラー*/
	@Autowired
	private WindowsServiceOperationService windowsService;

	/**デプロイモジュール*/
	@Autowired
	private ModuleDeployService moduleDeployer;

	/**アップデートログ*/
	@Autowired
	private LoggingUtil updateLogger;

	/**アップデート対象モジュール*/
	@Value("${sysman.modules}")
	private String[] moduleNames;
	/**アップデートメインモジュール*/
	@Value("${sysman.main}")
	private String mainModuleName;

	/**起動時のアプリ監視インターバル*/
	@Value("${sysman.observe.intervalmsec:1000}")
	private long observationIntervalMillis;
	/**起動時のアプリ監視カウント*/
	@Value("${sysman.observe.count:20}")
	private int observationCount;

	/**
	 * Stays empty until run has read update.ini; deploy uses it for the DisplayVersion and
	 * DisplayName registry values.
	 */
	private String toBeVersion ="";

	/**
	 * システム・アップデート・流れ・実行関数
	 **/
	@PostConstruct
	public void run() {
		logger.info("start");

		//0.アップデート環境の確認
		//各種パスの設定有無を確認する。
		// データダウンロードフォルダ、バックアップフォルダ、システムマネージャーフォルダ、アップデート実行ロックファイル
		Path downloadPath = appData.getDownloadPath();
		Path backupPath = appData.getBackupPath();
		Path sysmanPath=appData.getSysmanPath();
		Path updatingFilePath=appData.getUpdatingFilePath();

		// If any path is unset, nothing has been touched yet, so no lock is created and no result
		// log is written before the updater stops itself.
		if ((downloadPath == null) || (backupPath == null) || (sysmanPath == null) || (updatingFilePath == null)){
			logger.info("no args");
			windowsService.stopSysmanService();
			return;
		}

		//nssmの存在確認
		Path nssmPath = sysmanPath.resolve(DC_EXEC_PATH_NSSM);
		// windowsService builds its start and status commands from this path, so setNssmPath must
		// be called before deploy.
		if (false == Files.exists(nssmPath)){
			logger.info("no nssm found");
			windowsService.stopSysmanService();
			return;
		}
		//nssmのパスを設定する
		windowsService.setNssmPath(nssmPath);

		//ダウンロードフォルダにファイルが存在することの確認
		Collection<File> files=null;
		if( Files.exists(downloadPath) && Files.isDirectory(downloadPath) ){
			// A null directory filter means only regular files directly inside the download folder
			// are listed, not files in subfolders; update.ini counts as one of them.
			files = FileUtils.listFiles(downloadPath.toFile(), FileFilterUtils.fileFileFilter(), null);
		}
		// files stays null when the download folder is missing or is not a directory, and both
		// cases are handled here like an empty folder.
		if ((files == null) || files.size()== 0){
			logger.info("no files");
			windowsService.stopSysmanService();
			return;
		}

		//1.外部からのバージョン情報設定
		String version = null;
		Path iniPath = Paths.get(downloadPath.toString(), PACKAGE_FILE_UPDATE_INI);
		// update.ini is parsed as a Java properties file, so a line such as version=1.2 gives
		// "1.2"; a missing or unreadable file is only logged and leaves version null for the check
		// below.
		try (InputStream is = FileUtils.openInputStream(iniPath.toFile())){
			final Properties properties = new Properties();
			properties.load(is);
			version = properties.getProperty(PACKAGE_FILE_UPDATE_INI_VERSION);
		}catch(IOException ex) {
			logger.info("update.ini error", ex);
		}
		if ( version == null){
			logger.info("no version");
			windowsService.stopSysmanService();
			return;
		}
		logger.info(version);
		updateLogger.setToBeVersion(version);
		toBeVersion = version;

		//2.アップデート実行ロックファイルの作成
		//作成エラーの場合は処理を中止する
		try{
			// createFile fails if the file already exists; that case is logged and the update goes
			// on, while any other I/O error aborts before any module is changed.
			Files.createFile(updatingFilePath); //アップデート実行ロック取得のためロックファイルを作成できない場合は処理を失敗とする
			logger.info("lock-start");
		} catch (FileAlreadyExistsException ex) {
			logger.info("lock-start-already");
		} catch (IOException ex) {
			logger.error("lock-error");
			windowsService.stopSysmanService();
			return;
		}

		//3.アップデートプロセス実行
		try{
			deploy(downloadPath, backupPath, files, nssmPath);
		}catch (Exception e) {
			// This return still passes through the finally block, so the lock is removed, the
			// result log is saved and the updater is stopped even after an unexpected exception.
			logger.fatal("[SMERR-99]PROGRAM ERROR: unhandled exception", e);
			return;
		}
		finally{ //4.成功・失敗にかかわらず最終的に結果ログを保存しサービスを停止する。

			//5.アップデート実行ロックの解除
			try{
				// A missing lock file is not an error here; a delete failure is only warned about
				// and leaves the file behind.
				Files.deleteIfExists(updatingFilePath); //このファイルが残っていたらいずれにしても失敗の可能性あり
				logger.info("lock-finish");
			}catch(IOException ex) {
				logger.warn("lock-remain");
			}

			logger.info("save result log");
			// Reached on every path after the lock step; it records whatever reason and message
			// were set on updateLogger up to this point.
			updateLogger.logging();

			logger.info("stop service");
			windowsService.stopSysmanService();
		}
		return;
	}


	/**
	 * <h1>アップデート・実行プロセス</h1>
	 * <p>引数で渡された対象すべてのバックアップ・デプロイを処理する</p>
	 * @param downloadPath ダウンロードパス
	 * @param backupPath バックアップパス
	 * @param downloadFiles ダウンロードパスで取得したファイルコレクション
	 * @param nssmPath サービスマネージャー(nssm)のパス
	 */
	private void deploy(Path downloadPath, Path backupPath, Collection<File> downloadFiles, Path nssmPath){

		//データ収集モジュールをすべて保持しておくディレクトリ
		String dataTopDirectory = appData.getDataTopDirectory();

		//1.0.サービス・プログラムの停止
		windowsService.stopDataCollectorService();

		//1.5.バックアップフォルダを初期化
		boolean cleared = moduleDeployer.clearBackupFolder(backupPath, updateLogger);
		// Nothing has been deployed yet, so restarting the collector on the current modules is
		// enough.
		if (!cleared) { //バックアップフォルダの空洗いに失敗したらロールバック処理は行わずデータコレクターの起動
			windowsService.startDataCollectorService();
			return;
		}

		//2.バックアップ //アップデート対象全フォルダをバックアップする
		boolean backupDone = moduleDeployer.backupAllCurrentModules(dataTopDirectory, moduleNames, backupPath, updateLogger);
		if (!backupDone) { //バックアップの一部に失敗したらロールバック処理は行わずデータコレクターの起動
			windowsService.startDataCollectorService();
			return;
		}

		//3.作成
		// アップデート（APPフォルダの存在確認、バージョン確認、デプロイを行う
		Collection<ModuleDeployService.UndoOperation> rollbacks
					= moduleDeployer.deployModules(dataTopDirectory, moduleNames, backupPath, downloadFiles, updateLogger);
		// A non-empty result means deployment failed; each undo runs in the order returned and
		// null entries are skipped.
		if (!rollbacks.isEmpty()) {
			logger.info("rollback start");
			for (ModuleDeployService.UndoOperation rollbackOp : rollbacks) {
				if (rollbackOp != null) {
					rollbackOp.undo(updateLogger);
				}
			}
			//ロールバック終了
			//ダウンロードフォルダの後片付け
			moduleDeployer.clearDownloadFolder(downloadPath);
			//サービス開始
			windowsService.startDataCollectorService();
			logger.info("rollback done");
			return;
		}

		// データコレクター・サービス関連のデプロイを行う
		// データコレクターMainModuleのサービスフォルダにnssmファイルをコピー
		Path dcServicePath = Paths.get(dataTopDirectory, mainModuleName, FOLDER_DC_SERVICE);
		// The copy only happens when the main module's service folder exists after deployment; a
		// copy failure is logged but does not make the update fail.
		if ((dcServicePath != null) && (Files.exists(dcServicePath)) ) {
				try {
					FileUtils.copyFileToDirectory(nssmPath.toFile(), dcServicePath.toFile());
				} catch (IOException e1) {
					logger.warn("copy failed (nssm) " + e1.getMessage());
				}
		}

		//全処理終了
		//ダウンロードフォルダの後片付け
		moduleDeployer.clearDownloadFolder(downloadPath);
		//サービス開始
		windowsService.startDataCollectorService();
		// The status moves from NOT_YET_STARTED to RUNNING on the first running reading, and from
		// RUNNING to FAILED on a later reading that is not running; FAILED has no case, so it
		// sticks. For example, the readings stopped, running, running, stopped give FAILED.
		ServiceStartupStatus status = ServiceStartupStatus.NOT_YET_STARTED; // 起動開始状態フラグセット
		for(int sec = 0; sec < observationCount; sec++ ) {
			// Only output equal to CURRENT_STATE_RUNNING counts as running; the empty string
			// returned on a command error counts as not running.
			boolean isRunning = WindowsServiceOperationService.CURRENT_STATE_RUNNING.equals(windowsService.getDataCollectorServiceStatus());
			switch (status) {
			case NOT_YET_STARTED:
				if (isRunning) {
					status = ServiceStartupStatus.RUNNING;
				}
				break;
			case RUNNING:
				if (!isRunning) {
					status = ServiceStartupStatus.FAILED; // 起動検知状態後にサービスが停止した
				}
				break;
			}
			logger.info(status.toString()); // 監視ごとの状態を出力
			try {
				// With the defaults of 20 checks and 1000 ms, the watch lasts about 20 s plus the
				// time each status command takes.
				Thread.sleep(observationIntervalMillis); //監視インターバル分待機
			} catch (InterruptedException e) {
				// An interrupt ends the watch early with whatever status has been reached so far.
				break;
			}
		}

		// サービスで指定した期間内に正常起動できたか、判定
		if (status != ServiceStartupStatus.RUNNING) {
			//処理ロールバック
			windowsService.stopDataCollectorService();
			updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_APPBOOT);
			updateLogger.setMessage(String.format("Data collector not started. %s", status.toString()));
			updateLogger.setReasonException(null);

			logger.info("rollback start");
			// deployModules returned no undo operations on this path, so restore operations are
			// built from the backup folder for every module.
			rollbacks = moduleDeployer.createRollbacksForAppBoot(dataTopDirectory, moduleNames, backupPath);
			for (ModuleDeployService.UndoOperation rollbackOp : rollbacks) {
				if(rollbackOp != null) {
					rollbackOp.undo(updateLogger);
				}
			}
			//サービス開始
			//TODO ロールバック後の検知は未実装
			windowsService.startDataCollectorService();
			logger.info("rollback done");
			return;
		}
		logger.info("service start up! updating version...");

		String name = "";
		try {
			// For an icon group "X" and version "1.2", the display name becomes "X 1.2"; if
			// reading the group throws, neither value is written, and a registry failure only logs
			// a warning without undoing the update.
			name = RegUtils.get(DC_INSTALL_REG_KEY, REG_VALUE_NAME_INNO_SETUP_ICON_GROUP);
			RegUtils.updateWithString(DC_INSTALL_REG_KEY, REG_VALUE_NAME_DISPLAY_VERSION, toBeVersion);
			RegUtils.updateWithString(DC_INSTALL_REG_KEY, REG_VALUE_NAME_DISPLAY_NAME, name + " " + toBeVersion);
		} catch (RegistoryException ex) {
			logger.warn("update version failed.", ex);
		}

		// 終了処理
		// ログ出力用必要データセット
		updateLogger.setReason(InquilyCode.UPDATE_SUCCESS_SYSMAN_SUCCESS);			//調査用コードの設定：アップデートOK
		updateLogger.setMessage("OK");
		return;
	}

	/** アプリケーション起動ステータス */
	private enum ServiceStartupStatus {
		NOT_YET_STARTED, RUNNING, FAILED;
	}
}
