/*
 * Holds the collector's shared configuration, combining Spring-injected settings, paths derived
 * from the application data folder and overrides read from a properties file in that folder.
 * initialize must run first: it records the data folder, creates the temporary folder and derives
 * the license, update.ini and temporary paths. loadAll then reads the properties file from that
 * folder, replaces the log file pattern and builds the local hot folder entry. It ends by calling
 * loadTransport, which accepts HTTP timeouts only within fixed ranges. Other components read this
 * mutable state through the accessors Lombok generates.
 */
package com.velralio.device.log.collector.data;

import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
@Data
public class AppData {

	/**
	 * Static, so all instances share one logger.
	 */
	private static AppLogger logger = new AppLogger(AppData.class);

	// アプリケーションのバージョン情報
	@Value("${system.version:}")
	private String version = null;

	// 装置UDP通信受信ポート番号
	@Value("${box.search.udp.recvport:}")
	private int udpReceiverPort;

	// ログ転送のFTP通信ポート番号
	@Value("${ftp.port:}")
	private int ftpSendPort = 55621;

	// ログ取得のFTP通信ユーザ名
	@Value("${ftp.userName:}")
	private String ftpUserName = null;

	// ログ取得のFTP通信パスワード
	@Value("${ftp.userPass:}")
	private String ftpUserPass = null;

	// FTP通信のコネクションタイムアウト（ミリ秒）
	@Value("${ftp.connect.timeout:}")
	private int ftpConncetionTimeout = 30000;

	// FTP通信のデータ転送タイムアウト（ミリ秒）
	@Value("${ftp.data.timeout:}")
	private int ftpDataTimeout = 1000;

	// HTTP通信のコネクションタイムアウト（秒）
	@Value("${http.timeout.connect:}")
	private int HttpConnectionTimeout = 20;

	// HTTP通信のソケットタイムアウト（秒）
	@Value("${http.timeout.socket:}")
	private int HttpSocketTimeout = 30;

	// デザインソフトジョブ解析処理までの待ち時間(ms)
	@Value("${log.sender.device.delay:5000}")
	private int designSoftwareJobDelay;

	// ルートのローカルダウンロードフォルダ
	@Value("${path.local.hot.folder:}")
	private String localHotFolderPath = "tmpData";

	// タイムアウト値チェックの正規表現
	private Pattern timeoutPattern = Pattern.compile("^[0-9]{1,3}$");

	// ログファイル判断の正規表現
	private Pattern logFilePattern = Pattern.compile(".");
	/**
	 * When this property is present, non-empty and a valid regex, it replaces logFilePattern;
	 * otherwise the "." default stays.
	 */
	private static final String PROP_NAME_TARGET_LOG_FILE_PATTERN = "target.log.file.pattern";

	/**
	 * Accepted only as 1 to 3 digits whose value lies from HTTP_MIN_TIMEOUT to
	 * HTTP_MAX_CONNECT_TIMEOUT, for example "15".
	 */
	private static final String PROP_NAME_HTTP_TIMEOUT_CONNECT = "http.timeout.connect";
	/**
	 * HTTP通信のタイムアウト最低値
	 */
	private static final int HTTP_MIN_TIMEOUT = 1;
	/**
	 * HTTP通信のコネクションタイムアウト最大値
	 */
	private static final int HTTP_MAX_CONNECT_TIMEOUT = 20;

	/**
	 * Accepted from HTTP_MIN_TIMEOUT to HTTP_MAX_SOCKET_TIMEOUT, so "45" is used here even though
	 * it would be rejected as a connect timeout.
	 */
	private static final String PROP_NAME_HTTP_TIMEOUT_SOCKET = "http.timeout.socket";
	/**
	 * HTTP通信のソケットタイムアウト最大値
	 */
	private static final int HTTP_MAX_SOCKET_TIMEOUT = 300;

	// ホストのコンピュータ名の環境変数名
	private static final String ENV_COMPUTER_NAME = "COMPUTERNAME";

	/**
	 * 以下のモジュールが所有するデータ ・ データファイルを置くフォルダの検討
	 */
	// [AppData] アプリ共通のデータ保管場所のパス
	private String dataTopPath = null;

	// [AppData] アプリ用の一時ファイルを保管するフォルダのパス
	private static final String FOLDER_NAME_TEMPORARY = "work_tmp";
	/**
	 * Stays null until initialize runs.
	 */
	private String tmpDataPath = null;

	// [AppData]モジュールごとのフォルダ配置
	public static String FOLDER_EXT_RELATIVE_PATH = ".\\main\\ext\\";

	// [AppData] OSSライセンス情報保存先のパス
	private static final String FILE_NAME_OSSINFO = "main\\OpenSourceLicenses.txt";
	/**
	 * Built in initialize by joining dataTopPath with the backslash-separated relative name above.
	 */
	private String ossInfoFilePath = null;

	// [AppData] ドライバフォルダ監視設定情報(Hot Folder)
	private List<HotFolderInfoModel> hotFolderInfoList = null;

	// [AppData] ルートのローカルダウンロースフォルダ(ローカルHotFolder)
	private HotFolderInfoModel localHotFolderInfo = null;

	// [AppData] CommonIniFile
	private String propertiesFileName = "logSender.properties";


	// [AppData]ProgramDataフォルダ
	private String programDataPath = null;


	// [AppData] update.iniのパス
	private Path updateIniPath = null;

	/**
	 * アプリ用データフォルダの情報設定
	 * 
	 * @param myAppDataPath
	 * @throws IOException
	 */
	public void initialize(String myAppDataPath, List<HotFolderInfoModel> hotFolderInfoList) throws IOException {
		// アプリ用のデータフォルダのパスを保管
		this.dataTopPath = myAppDataPath;

		// アプリ用の一時ファイル保存場所の確保
		this.tmpDataPath = this.dataTopPath + File.separator + FOLDER_NAME_TEMPORARY;

		// createDirectories also creates missing parent folders and does not fail when the folder
		// already exists, so repeated initialization is harmless.
		File tmpDataFolder = new File(this.tmpDataPath);
		Files.createDirectories(tmpDataFolder.toPath());

		// ドライバフォルダ監視情報（Hot Folder)の保管
		this.hotFolderInfoList = hotFolderInfoList;

		// OSSライセンス情報保存先のパスの保存
		this.ossInfoFilePath = this.dataTopPath + File.separator + FILE_NAME_OSSINFO;

		// update.iniパスの保存
		this.updateIniPath = Paths.get(this.dataTopPath, "download", "DC", "update.ini");
	}

	/**
	 * コンピュータ名の取得 (ファイル名として用いるので使用できない文字を除去)
	 * 
	 */
	public static String getComputerNameForFilename() {
		// getenv returns null when the variable is not defined, which the next check turns into an
		// empty string.
		String computerName = System.getenv().get(ENV_COMPUTER_NAME);
		if (computerName == null) {
			return "";
		}

		// Strips characters that cannot appear in file names, so "PC:01" becomes "PC01".
		return computerName.replaceAll("[\\\\/:,;*?\"<>|]", "");
	}

	/**
	 * logSender.propertiesからのプロパティ読み込み
	 * 
	 * @return
	 */
	private Properties fileRead() {
		Properties properties = new Properties();
		// Resolves the file against dataTopPath, so initialize must have run first.
		try (InputStream inputStream = new FileInputStream(new File(this.dataTopPath, this.propertiesFileName))) {
			logger.debug("read properties file.");
			properties.load(inputStream);
		} catch (IOException e) {
			// An unreadable or missing file yields empty Properties, so every lookup returns null
			// and all defaults are kept.
			logger.warn("cannot load properties file. Using default value.");
		}
		return properties;
	}

	/**
	 * プロパティ情報の設定
	 */
	public void loadAll() {
		Properties properties = fileRead();
		String targetLogFilePattern = properties.getProperty(PROP_NAME_TARGET_LOG_FILE_PATTERN);
		// An invalid regex only logs a warning, leaving the previous pattern in place.
		if (targetLogFilePattern != null && targetLogFilePattern.length() > 0) {
			try {
				logFilePattern = Pattern.compile(targetLogFilePattern);
			} catch (PatternSyntaxException e) {
				logger.warn("properties pattern syntax is invalid. not use. [" + e.getMessage() + "]");
			}
		}
		// The local hot folder path is resolved under the data folder; the two remaining
		// constructor arguments are passed as null.
		localHotFolderInfo = new HotFolderInfoModel(this.dataTopPath + File.separator + this.localHotFolderPath, null,
				null);

		// Passes the already loaded Properties so the file is not read a second time.
		loadTransport(properties);

	}

	/**
	 * プロパティ情報の設定のうち通信設定に関する情報のみを設定します。
	 * 
	 * @param properties
	 */
	public void loadTransport(Properties properties) {
		// A null argument makes the method reload the file itself, so callers can refresh only the
		// transport settings.
		if (properties == null) {
			properties = fileRead();
		}

		// connect timeout
		String httpTimeoutConnect = properties.getProperty(PROP_NAME_HTTP_TIMEOUT_CONNECT);
		// The regex allows at most three digits, so parseInt cannot overflow. An invalid value
		// keeps the current timeout, either the injected value or one loaded earlier.
		if (isTimeoutParam(httpTimeoutConnect) && HTTP_MIN_TIMEOUT <= Integer.parseInt(httpTimeoutConnect)
				&& Integer.parseInt(httpTimeoutConnect) <= HTTP_MAX_CONNECT_TIMEOUT) {
			this.HttpConnectionTimeout = Integer.parseInt(httpTimeoutConnect);
		} else {
			logger.warn("properties HTTP connect timeout[" + httpTimeoutConnect + "] is invalid. this param not use. ");
		}

		// socket timeout
		String httpTimeoutSocket = properties.getProperty(PROP_NAME_HTTP_TIMEOUT_SOCKET);
		if (isTimeoutParam(httpTimeoutSocket) && HTTP_MIN_TIMEOUT <= Integer.parseInt(httpTimeoutSocket)
				&& Integer.parseInt(httpTimeoutSocket) <= HTTP_MAX_SOCKET_TIMEOUT) {
			this.HttpSocketTimeout = Integer.parseInt(httpTimeoutSocket);
		} else {
			logger.warn("properties HTTP socket timeout[" + httpTimeoutSocket + "] is invalid. this param not use. ");
		}

	}

	/**
	 * 時間のパラメータに含まれる正規表現チェック
	 * 
	 * @param val
	 * @return
	 */
	private boolean isTimeoutParam(String val) {
		// A missing property counts as invalid, so the caller logs a warning and keeps the
		// existing value.
		if (val == null) {
			return false;
		}
		// The pattern is anchored, so find matches only whole strings of 1 to 3 digits; "-5" and
		// "1000" fail.
		return this.timeoutPattern.matcher(val).find();
	}
}
