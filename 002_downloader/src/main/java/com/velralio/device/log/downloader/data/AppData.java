/*
 * Holds settings injected from Spring properties with built-in defaults, plus paths derived at run
 * time, with Lombok generating the accessors. loadAll, through loadTransport, resets any HTTP
 * connect or socket timeout outside its allowed range back to its default. initialize sets the
 * data root and derives the download and download_tmp folders beneath it. It must be called before
 * those paths are read, since they start null.
 */
package com.velralio.device.log.downloader.data;

import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.service.AuthService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * プロパティファイルから読み込んだ設定情報を保持するクラス.
 *
 */
@Repository
@Data
public class AppData {
  /** ロガー */
  private static AppLogger logger = new AppLogger(AppData.class);

  /** HTTP Connect デフォルトタイムアウト値(秒) */
  private static final int DEFAULT_CONNECT_TIMEOUT = 20;

  /** HTTP Socket デフォルトタイムアウト値(秒) */
  private static final int DEFAULT_SOCKET_TIMEOUT = 30;

  /** HTTP Connect タイムアウト設定値(秒) */
  @Value("${http.timeout.connect:" + DEFAULT_CONNECT_TIMEOUT + "}")
  private int HttpConnectionTimeout = DEFAULT_CONNECT_TIMEOUT;

  /** HTTP Socket タイムアウト設定値 (秒) */
  @Value("${http.timeout.socket:" + DEFAULT_SOCKET_TIMEOUT + "}")
  private int HttpSocketTimeout = DEFAULT_SOCKET_TIMEOUT;

  /** 多重起動防止用indicator生成ポート. 設定値は10000の桁 */
  @Value("${lock.port:52371}")
  private int preventDuplicateStartPortNo = 52371;

  /** ローカルのホットフォルダのパス */
  @Value("${path.local.hot.folder:tmpData}")
  private String localHotFolderPath = "tmpData";

  /** 数値文字列チェック用正規表現pattern 3桁以内の数値文字列にマッチする */
  private Pattern timeoutPattern = Pattern.compile("^[0-9]{1,3}$");

  /** HTTP 最小タイムアウト設定値 */
  private static final int HTTP_MIN_TIMEOUT = 1;

  /** HTTP (Connect)最大タイムアウト設定値 */
  private static final int HTTP_MAX_CONNECT_TIMEOUT = DEFAULT_CONNECT_TIMEOUT;

  /** HTTP (Socket)最大タイムアウト設定値 300秒 */
  private static final int HTTP_MAX_SOCKET_TIMEOUT = 300;

  /** Dataを置くトップフォルダのパス */
  private String dataTopPath = null;

  /** DownloadData格納場所と作業フォルダ */
  private static final String DOWNLOAD_FOLDER = "download";
  private Path downloadPath = null;
  private static final String DOWNLOAD_TMP_FOLDER = "download_tmp";
  private Path downloadTmpPath = null;

  /** DeviceConnectorのID */
  private String dcId = null;

  /** 更新ファイル */
  private List<AuthService.S3PathForm> updateFiles = null;
  /** 更新タイミング */
  private int updateTiming = 0;

  /**
   * Takes the data root as given; no folder is created or checked here.
   */
  public void initialize(String myAppDataPath) throws IOException {

    // DATAディレクトリの場所
    dataTopPath = myAppDataPath;

    // 作業フォルダの設定
    downloadTmpPath = Paths.get(dataTopPath + File.separator + DOWNLOAD_TMP_FOLDER);
    // Built by string concatenation, so a null myAppDataPath gives paths starting with "null".
    downloadPath = Paths.get(dataTopPath + File.separator + DOWNLOAD_FOLDER);

  }

  /**
   * Only range-checks values already injected; it reads no properties itself.
   */
  public void loadAll() {
    // タイムアウト値
    loadTransport();
  }

  /**
   * 通信関連のタイムアウト値
   */
  public void loadTransport() {

    // Accepts 1 to 20 seconds, so 0 or 25 falls back to 20. The debug message is logged before the
    // reset, so it shows the rejected value.
    if (HTTP_MIN_TIMEOUT > HttpConnectionTimeout
            || HTTP_MAX_CONNECT_TIMEOUT < HttpConnectionTimeout) {
      // デフォルト値にする 0<timeout<=20s
      logger.debug("properties HTTP connect timeout[" + HttpConnectionTimeout
              + "] is invalid. this param not use. ");
      HttpConnectionTimeout = DEFAULT_CONNECT_TIMEOUT;
    }

    // The socket range is 1 to 300 seconds, so 300 is kept while 301 becomes the default 30.
    if (HTTP_MIN_TIMEOUT > HttpSocketTimeout || HTTP_MAX_SOCKET_TIMEOUT < HttpSocketTimeout) {
      // デフォルト値にする
      logger.debug("properties HTTP socket timeout[" + HttpSocketTimeout
              + "] is invalid. this param not use. ");
      HttpSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
    }

  }

}
