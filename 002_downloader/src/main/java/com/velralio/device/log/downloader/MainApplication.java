/*
 * Starts the downloader as a single-instance command-line process. It installs a logging default
 * exception handler, boots a headless Spring context and claims a loopback port as a run lock. It
 * then turns the three arguments into settings on Spring beans and runs DownloadService to
 * completion. The static context is shared by main, the argument step and the shutdown hook, so
 * main must assign it before either of those runs. The normal ways out of main end in System.exit:
 * 0 after a finished run or when a second instance is detected, 1 for bad arguments.
 */
package com.velralio.device.log.downloader;

import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.common.util.JsonUtil;
import com.velralio.device.log.downloader.common.util.UncaughtExceptionLoggingHandler;
import com.velralio.device.log.downloader.data.AppData;
import com.velralio.device.log.downloader.data.model.DownloadAPLInfoModel;
import com.velralio.device.log.downloader.data.model.SignInfoModel;
import com.velralio.device.log.downloader.data.repository.ProxyInfoRepository;
import com.velralio.device.log.downloader.data.repository.SignInfoRepository;
import com.velralio.device.log.downloader.service.AuthService;
import com.velralio.device.log.downloader.service.DownloadService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.annotation.PreDestroy;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class MainApplication {

	private static AppLogger logger = new AppLogger(MainApplication.class);
	/**
	 * Set once in main and read by the argument step and by exit(), which does nothing while this
	 * is still null.
	 */
	private static ConfigurableApplicationContext context;

	public static void main(String[] args) throws IOException {
		// UncaughtExceptionHandlerの設定
		UncaughtExceptionLoggingHandler  handler = new UncaughtExceptionLoggingHandler(
				Thread.getDefaultUncaughtExceptionHandler());
		// Installed before Spring starts, so exceptions thrown on any thread during startup are
		// logged too; the previous default handler becomes the parent and still runs afterwards.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// spring boot起動
		context = new SpringApplicationBuilder(MainApplication.class)
				.headless(true)
				.run();

		// AppData supplies the lock port number here and later receives the values taken from the
		// arguments.
		AppData appData = context.getBean(AppData.class);

		// 二重起動防止
		try (
			  ServerSocket serverSocket = isDuplicateStart(appData);
			) {
			// A null socket means another process already holds the port, so this one leaves with
			// status 0 without writing any settings.
			if(serverSocket == null){
				// second run
				logger.debug("this instance is secondary run. finish.");
				System.exit(0);
			}

			// 引数のバリデーションと設定
			if(!validataionAndSettingArgs(args)){
				// System.exit does not return, so the resource block's automatic close would never
				// run; closing here frees the port first.
				serverSocket.close();
				System.exit(1);
			}
			logger.info("start up...");

			// DownloadService is started and joined like a thread, so main blocks here until the
			// download work ends.
			DownloadService dl = context.getBean(DownloadService.class);
			dl.start();
			try {
				dl.join();
			}catch(InterruptedException e) {
				// An interrupt only ends the wait; the run is still reported as done and exits
				// with status 0.
				logger.warn("downloader is interrupted stopping.");
			}
			logger.info("done.");
			serverSocket.close();
			System.exit(0);
		}
	}

	/**
	 * Expects exactly three arguments in this order: dcId, a JSON object read into
	 * DownloadAPLInfoModel, and the data top path. Settings are written to the beans as each check
	 * passes, so a later failure such as a missing mailAddress leaves dcId, update files, the
	 * folder setup and the proxy already stored; main exits anyway.
	 */
	private static boolean validataionAndSettingArgs(String[] args) {
		String dataTopPath = null;
		DownloadAPLInfoModel params = new DownloadAPLInfoModel();
		String dcId = null;

		// 引数個数チェック
		if(args.length != 3) {
			logger.error("[E011-17] !!Fatal error!!  Missing arguments. Downloader is can't starting.");
			return false;
		}

		// 引数：dcId
		dcId = args[0];
		if(dcId == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for dcId. Downloader is can't starting.");
			return false;
		}

		// 引数：パラメータJSON
		JsonUtil jsonUtil = context.getBean(JsonUtil.class);
		try {
			// params only serves as a type sample: the parser returns a new object, and the null
			// check below catches a JSON literal null.
			params = jsonUtil.toObject(args[1], params);
		}catch(IOException e) {
			logger.error("[E011-17] !!Fatal error!! args json parse error. Downloader is can't starting.", e);
			return false;
		}
		if(params == null) {
			logger.error("[E011-17] !!Fatal error!! json params null. Downloader is can't starting.");
			return false;
		}

		// 引数：マイワークスペース
		dataTopPath = args[2];
		if(dataTopPath == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for myWorkspace. Downloader is can't starting.");
			return false;
		}
		AppData appData = context.getBean(AppData.class);

		// 設定項目セット
		appData.setDcId(dcId);
		if(params.getUpdateFiles() == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for updateFiles. Downloader is can't starting.");
			return false;
		}
		appData.setUpdateFiles(params.getUpdateFiles());
		appData.setUpdateTiming(params.getUpdateTiming());
		try {
			// The data top path is applied before the proxy, mail and credential steps, so those
			// run only once this succeeds.
			appData.initialize(dataTopPath);
		}catch(IOException e) {
			logger.error("[E011-17] !!Fatal error!! can not create download temp folder. Downloader is can't starting.", e);
			return false;
		}
		// プロキシ情報
		if(params.getProxyInfo() != null) {
			ProxyInfoRepository proxyinfoRepo = context.getBean(ProxyInfoRepository.class);
			proxyinfoRepo.save(params.getProxyInfo());
		}

		// メールアドレス
		String mailAddress = params.getMailAddress();
		if(mailAddress == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for mailAddress. Downloader is can't starting.");
			return false;
		}
		SignInfoRepository signInfoRepo = context.getBean(SignInfoRepository.class);
		SignInfoModel model = new SignInfoModel();
		model.setMailAddress(mailAddress);
		signInfoRepo.save(model);

		// 認証情報
		DownloadAPLInfoModel.CredentialInfo credential = params.getCredential();
		if(credential == null) {
			logger.error("[E011-17] !!Fatal error!! none instruction for credential info. Downloader is can't starting.");
			return false;
		}
		AuthService auth = context.getBean(AuthService.class);
		auth.initialize(credential);

		return true;
	}

	// 二重起動防止用ソケット生成（既に使用中ならnull）
	private static ServerSocket isDuplicateStart(AppData appData) {
		try {
			return new ServerSocket(
					appData.getPreventDuplicateStartPortNo(),
					0,
		            InetAddress.getByName(null));
		}catch(IOException e) {
			return null;
		}
	}


	/**
	 * Runs as a Spring destroy callback at shutdown, including the shutdown that System.exit
	 * triggers, and asks the download service to stop.
	 */
	@PreDestroy
	public static void exit() {
		if (context != null) {
			DownloadService downloader = context.getBean(DownloadService.class);

			logger.debug("------------------- shutdown request start. -------------------");
			downloader.stop();
			logger.debug("------------------- shutdown request done. -------------------");
		}
	}
}
