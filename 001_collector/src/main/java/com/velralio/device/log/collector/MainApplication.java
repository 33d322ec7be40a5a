/*
 * Boots the collector: it reads the data folder from the myAppData system property, starts Spring
 * Boot, then initializes application data and each repository in a fixed order, because AppData
 * takes the hot-folder list read from printer_info and the later repositories take
 * appdata.getDataTopPath(). Startup failures do not stop the program; they set flags on a
 * StartupErrorCheck and show dialogs asynchronously, and a set flag makes main process the app log
 * once and clear one sign-info record. Main then starts SystemMain and the file, log and FTP
 * watchers, sends update results, and blocks on the file watcher before exiting. exit() runs when
 * the context closes and stops the components, and the static getters let code outside Spring
 * reach beans through the shared context field.
 */
package com.velralio.device.log.collector;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.common.util.PrinterInfoUtil;
import com.velralio.device.log.collector.common.util.RegistoryException;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.ModuleCode;
import com.velralio.device.log.collector.data.StartupErrorCheck;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.data.repository.BookmarkRepository;
import com.velralio.device.log.collector.data.repository.DeviceInfoRepository;
import com.velralio.device.log.collector.data.repository.FtpDeviceInfoRepository;
import com.velralio.device.log.collector.data.repository.ProxyInfoRepository;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.data.repository.SnmpInfoRepository;
import com.velralio.device.log.collector.data.repository.TimestampConvertInfoRepository;
import com.velralio.device.log.collector.file.FileWatcher;
import com.velralio.device.log.collector.file.FtpWatcher;
import com.velralio.device.log.collector.file.LogWatcher;
import com.velralio.device.log.collector.foranajet.system.SystemMain;
import com.velralio.device.log.collector.service.NotificatorService;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.transport.LogTransporter;
import com.velralio.device.log.collector.transport.Transporter;
import com.velralio.device.log.collector.transport.UpdateTransporter;
import com.velralio.device.log.collector.webui.controller.AppLogger;
import com.velralio.device.log.collector.webui.controller.UncaughtExceptionLoggingHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * application エントリポイント クラスです.
 */
@SpringBootApplication
@EnableScheduling
public class MainApplication {

	/**
	 * Static so that the static main and exit methods can log both before and after the Spring
	 * context exists.
	 */
	private static AppLogger logger = new AppLogger(MainApplication.class);

	/** application context. */
	private static ConfigurableApplicationContext context;

	/** システムクラス. */
	private static SystemMain main = null;

	/** 起動時引数のキー */
	private static final String ARG_KEY_MYAPP = "myAppData";

	/**
	 * アプリケーション開始エントリポイントです.
	 * 
	 * @param args コマンドライン引数
	 */
	public static void main(String[] args) {

		// Stays null when the property is missing, and it is still passed on to the initializers
		// below.
		String myappDataPath = null;

		/*エラー情報管理*/
		StartupErrorCheck checker = new StartupErrorCheck();

		// 起動時引数よりドライブパスを取得します。
		myappDataPath = System.getProperty(ARG_KEY_MYAPP);
		// A missing path only sets the initialize flag; startup goes on rather than returning
		// here.
		if (myappDataPath == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for myWorkspace. file watcher is can't starting.");

			/*
			 * エラーフラグを設定します
			 */
			checker.setInitializeError(true);
		}

		// デフォルトの未捕捉例外ハンドラを設定
		UncaughtExceptionLoggingHandler handler = new UncaughtExceptionLoggingHandler(Thread.getDefaultUncaughtExceptionHandler());
		// Installed before Spring starts, so exceptions thrown on any thread during context
		// startup are logged too; the previous default handler is handed to the new one.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// initialize spring boot
		context = new SpringApplicationBuilder(MainApplication.class).headless(false).run(args);

		// ファイル不正時のポップアップ表示をするためユーティリティクラスを生成
		DialogUtils dialogUtils = context.getBean(DialogUtils.class);

		// printer_info.propertiesから取得したhotfolderパスリストを保持します
		PrinterInfoUtil printerInfo = new PrinterInfoUtil();
		// Starts as an empty list, so AppData still gets a non-null list when reading
		// printer_info.properties throws.
		List<HotFolderInfoModel> hotfolderInfoList = new ArrayList<HotFolderInfoModel>();

		// printer_info.propertiesから対象パスを取得します
		try {
			hotfolderInfoList = printerInfo.initialize(myappDataPath, dialogUtils, checker);
		} catch (SecurityException e) {
			logger.error("[E006-09] can not access printer_info.properties. file watcher is can't starting.");

			/*
			 * エラーフラグを設定します
			 */
			checker.setInitializeError(true);

			// Element 0 of a freshly built Throwable's stack trace is this line in main, so its
			// line number becomes the suffix of the error code, for example module code +
			// "E006-09-" + that line number.
			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E009_ACCESS_DENIED,
					ModuleCode.M00_STARTUP_WOKKFOLDER_INITIALI.getCode() + "E006-09-" + throwableStackTraceElement.getLineNumber());
		}

		/*アプリケーションデータの初期化*/
		AppData appdata = context.getBean(AppData.class);
		try {
			// Needs the hot-folder list read above; on IOException only the flag is set, and
			// loadAll still runs.
			appdata.initialize(myappDataPath, hotfolderInfoList);
		} catch (IOException e) {

			/*エラーフラグを設定します*/
			checker.setInitializeError(true);
			logger.error("[E005-11] !!Fatal error!! cannot create folder for myWorkspace. file watcher is can't starting.");
		}
		appdata.loadAll();

		/*ブックマークファイルの初期化*/
		BookmarkRepository bookmarks = context.getBean(BookmarkRepository.class);
		try {
			// Each repository below is rooted at the data top path set up by appdata.initialize,
			// so all of them must come after it.
			bookmarks.initialize(appdata.getDataTopPath());
		} catch (SecurityException e) {
			logger.error("[E009-11] can not access printer_info.properties. file watcher is can't starting.");

			/*
			 * エラーフラグを設定します
			 */
			checker.setInitializeError(true);

			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E009_ACCESS_DENIED,
					ModuleCode.M00_STARTUP_WOKKFOLDER_INITIALI.getCode() + "E009-11-" + throwableStackTraceElement.getLineNumber());
		}

		/*デバイス情報初期化*/
		DeviceInfoRepository devinfo = context.getBean(DeviceInfoRepository.class);
		devinfo.initialize(appdata.getDataTopPath());
		/*プロキシー情報初期化*/
		ProxyInfoRepository proxyinfo = context.getBean(ProxyInfoRepository.class);
		try {
			// Proxy and sign-in read failures set their own flags rather than the initialize flag,
			// and the exception message is built into the code shown to the user.
			proxyinfo.initialize(appdata.getDataTopPath());
		} catch (RegistoryException e) {
			/* エラーフラグを設定します */
			checker.setProxyInfoError(true);

			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(
					DialogUtils.LocalizedMessage.E007_REGISTRY_READ_FAILED,
					ModuleCode.M03_STARTUP_PROXY_INPORT_FROM_REG.getCode() + e.getMessage() + '-'
							+ throwableStackTraceElement.getLineNumber());
		}

		/*サインイン情報初期化*/
		SignInfoRepository signinfo = context.getBean(SignInfoRepository.class);
		try {
			signinfo.initialize(appdata.getDataTopPath());
		} catch (RegistoryException e) {
			/* エラーフラグを設定します */
			checker.setSignInfoError(true);

			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(
					DialogUtils.LocalizedMessage.E007_REGISTRY_READ_FAILED,
					ModuleCode.M04_STARTUP_SIGN_INPORT_FROM_REG.getCode() + e.getMessage() + '-' + throwableStackTraceElement.getLineNumber());
		}

		/*SNMP情報初期化*/
		SnmpInfoRepository snmpinfo = context.getBean(SnmpInfoRepository.class);
		snmpinfo.initialize(appdata.getDataTopPath());

		/*FTP情報初期化*/
		FtpDeviceInfoRepository ftpdevinfo = context.getBean(FtpDeviceInfoRepository.class);
		ftpdevinfo.initialize(appdata.getDataTopPath());

		// Main Processing
		logger.info("start up...");

		// SystemMainの開始
		main = context.getBean(SystemMain.class);

		// SystemMain receives the context before the startup-error check and before any watcher
		// starts.
		main.start(context);

		// 起動時エラーがあったとき
		if (checker.isStartupError()) {

			// アプリログを処理し、サイン情報の先頭を消去します
			LogWatcher.modifyEvent(new File(myappDataPath + "\\logs\\app\\").toPath(), getLogTransporterInstance());
			signinfo.cleanOne(SignInfoRepository.REC_NO);
		}

		// file watcher
		FileWatcher fw = context.getBean(FileWatcher.class);
		// The watchers start in the order file, log, FTP; the file watcher is also the one main
		// joins below.
		fw.watch();

		// log watcher
		LogWatcher lw = context.getBean(LogWatcher.class);
		lw.watch();

		// ftp watcher
		FtpWatcher ftpw = context.getBean(FtpWatcher.class);
		ftpw.watch();

		// update result and update check
		UpdateTransporter ut = context.getBean(UpdateTransporter.class);
		// The update result is sent before the update check request.
		ut.sendUpdateResult();
		ut.sendUpdateCheck();

		try {
			// Blocks main until the file watcher finishes, so the process runs for as long as that
			// watcher does.
			fw.join();
		} catch (InterruptedException e) {
			logger.warn("DataCollector is interrupted stopping.");
		}
		logger.info("done.");

		// System.exit runs the JVM shutdown hooks; Spring Boot's default hook closes the context,
		// which publishes ContextClosedEvent and so calls exit().
		System.exit(0);
	}

	/**
	 * アプリケーション終了時処理です.
	 */
	@EventListener(ContextClosedEvent.class)
	public static void exit() {

		// context is still null if the context closes before run() returns in main, and in that
		// case nothing is stopped.
		if (context != null) {
			// get concrete instance
			Transporter transporter = context.getBean(Transporter.class);
			FileWatcher fw = context.getBean(FileWatcher.class);
			LogTransporter logtransporter = context.getBean(LogTransporter.class);
			LogWatcher lw = context.getBean(LogWatcher.class);
			NotificatorService notificatorService = context.getBean(NotificatorService.class);
			FtpWatcher ftpw = context.getBean(FtpWatcher.class);

			logger.debug("------------------- shutdown request start. -------------------");

			// web server first: no notificator registers after they are told disconnected below
			((WebServerApplicationContext) context).getWebServer().stop();

			// The FTP watcher stops right after the web server; after it come the notificators,
			// then the transporter, file watcher, log transporter and log watcher, so each
			// transporter stops before its watcher.
			ftpw.stop();

			// notificate service. unsubscribe clients.
			notificatorService.clearNotificators();

			// transporter.
			transporter.stop();

			// watcher.
			fw.stop();

			// transporter
			logtransporter.stop();

			// watcher.
			lw.stop();

			// system main
			try {
				// Called last, after all watchers and transporters have stopped.
				SystemMain.shutdown();
			} catch (Exception e) {
				// shutdownに失敗した場合は無視
			}

			logger.debug("------------------- shutdown request done. -------------------");

		}
	}

	/**
	 * AWSの認証情報(Cognitoユーザープールの認証に使うキー)
	 */
	@Bean
	public AWSCredentialsProvider awsCredentialsProvider(@Value("${aws.credentials.accessKey}") String accessKey,
			@Value("${aws.credentials.secretKey}") String secretKey) {
		// A static provider, so the same key pair from the aws.credentials properties is used for
		// every request and is never refreshed.
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
	}

	/**
	 * SignInfoRepositoryのインスタンスを取得します.
	 * 
	 * @return SignInfoRepositoryのインスタンス
	 */
	public static SignInfoRepository getSignInfoInstance() {

		// Like the other getters, this relies on main having set the static context first.
		return context.getBean(SignInfoRepository.class);
	}

	/**
	 * SnmpServiceのインスタンスを取得します.
	 * 
	 * @return SnmpServiceのインスタンス
	 */
	public static SnmpService getSnmpServiceInstance() {

		return context.getBean(SnmpService.class);
	}

	/**
	 * Used by main to pass the log transporter to LogWatcher.modifyEvent during startup-error
	 * handling.
	 */
	public static LogTransporter getLogTransporterInstance() {

		return context.getBean(LogTransporter.class);
	}


	/**
	 * TimestampConvertInfoRepositoryのインスタンスを取得します.
	 * 
	 * @return TimestampConvertInfoRepositoryのインスタンス
	 */
	public static TimestampConvertInfoRepository getTimestampConvertInfoInstance() {

		return context.getBean(TimestampConvertInfoRepository.class);
	}
}
