/*
 * Sends single HTTP requests, either directly or through the configured proxy, and uploads pending
 * log files to S3 on a worker thread. Both request methods build a fresh Apache client for each
 * call and share execute, which returns the status and body instead of throwing on error statuses.
 * For uploads, sendLog starts a thread whose run calls sendAll to upload pending bookmarks one at
 * a time and mark each one done. join waits for that thread and returns its result, and stop sets
 * a shared flag and interrupts the thread.
 */
package com.velralio.device.log.collector.transport.http;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cognitoidentity.model.Credentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.BookmarkModel;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.data.model.SignInfoModel;
import com.velralio.device.log.collector.data.repository.BookmarkRepository;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.file.FileNameCreator;
import com.velralio.device.log.collector.file.FileUtil;
import com.velralio.device.log.collector.service.AuthResult;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * HTTP通信(プロキシあり/なし)と、ブックマークで送信要となったログファイルのAmazon S3への送信
 */
@Component
public class HttpManager implements Runnable {
	private static AppLogger logger = new AppLogger(HttpManager.class);

	/**
	 * Outcome of one sendLog run. RESULT_INITIAL stays in place until run stores a value, so join
	 * returns it when nothing was started or when the thread ended with an uncaught exception.
	 */
	public static enum ThreadResult {
		RESULT_INITIAL,
		RESULT_SUCCESS,
		RESULT_CONNECTION_ERROR,
		RESULT_ISINTERRUPT,
		RESULT_ILLEGAL_SERIALNO,
		RESULT_ILLEGAL_LOGDATA,
		RESULT_LOST_DEVICENO,
		RESULT_OTHER_ERROR
	}

	/** 接続エラー時、再送の前に待つ時間(ミリ秒) */
	private static final long RETRY_DELAY_MILLIS = 10000;

	@Autowired
	private AppData appData;
	@Autowired
	private ProxyInfoService proxy;
	@Autowired
	private BookmarkRepository bookmarks;
	@Autowired
	@Lazy
	private AuthService authService;

	@Value("${aws.region}")
	private String region;
	@Value("${aws.s3.endpoint}")
	private String endpoint;
	@Value("${aws.s3.device.bucket}")
	private String bucketname;

	private Thread thread;
	/**
	 * Both are volatile: sendLog and stop write them on the caller's thread, the worker reads the
	 * flag and writes the result, and join reads the result afterwards.
	 */
	private volatile boolean isInterrupted = false;
	private volatile ThreadResult result = ThreadResult.RESULT_INITIAL;

	/**
	 * プロキシを使わずにリクエストを送る
	 * @return ステータスコードと本文(本文がなければnull)
	 */
	public HttpResponse nonProxyHTTP(HttpMethod method, String url, Map<String, String> headers, String body)
			throws IOException {
		return execute(HttpClients.custom(), null, method, url, headers, body);
	}

	/**
	 * ProxyInfoServiceのプロキシ設定(ホスト, ポート, ユーザー, パスワード)でリクエストを送る
	 * @return ステータスコードと本文(407も例外にせず返す)
	 */
	public HttpResponse withProxyHTTP(HttpMethod method, String url, Map<String, String> headers, String body)
			throws IOException {
		ProxyInfoModel pmodel = proxy.getProxyInfo();
		HttpHost proxyHost = new HttpHost(pmodel.getAddress(), pmodel.getPort());
		HttpClientBuilder builder = HttpClients.custom();
		// Credentials are set only when a user name is configured, and AuthScope ties them to this
		// proxy's host and port.
		if (pmodel.getUserName() != null) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(proxyHost),
					new UsernamePasswordCredentials(pmodel.getUserName(), pmodel.getPassword()));
			builder.setDefaultCredentialsProvider(credentials);
		}
		return execute(builder, proxyHost, method, url, headers, body);
	}

	private HttpResponse execute(HttpClientBuilder builder, HttpHost proxyHost, HttpMethod method, String url,
			Map<String, String> headers, String body) throws IOException {
		// AppData gives the timeouts in seconds, so a value of 30 becomes 30000 ms here.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(appData.getHttpConnectionTimeout() * 1000)
				.setSocketTimeout(appData.getHttpSocketTimeout() * 1000)
				.setProxy(proxyHost).build();
		RequestBuilder request = RequestBuilder.create(method.name()).setUri(url).setConfig(config);
		for (Map.Entry<String, String> item : headers.entrySet()) {
			request.addHeader(item.getKey(), item.getValue());
		}
		if (body != null && !body.isEmpty()) {
			request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}
		logger.debug("Executing request " + method + " " + url + (proxyHost == null ? "" : " via " + proxyHost));
		// The client is built for this one request and closed together with the response, so
		// nothing is pooled across calls.
		try (CloseableHttpClient client = builder.build();
				CloseableHttpResponse response = client.execute(request.build())) {
			// 文字コードはContent-Typeから(なければUTF-8)
			String entity = response.getEntity() == null ? null
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Any status, 4xx and 5xx included, is returned rather than thrown, so callers must
			// check getStatusCode.
			return new HttpResponse(response.getStatusLine().getStatusCode(), entity);
		}
	}

	/**
	 * AWSのサービスエラーをログに出力する
	 * @return ログに出力した文字列
	 */
	public String errorLogging(AmazonServiceException ase) {
		String message = " Error Message: " + ase.getMessage() + ", HTTP Status Code: " + ase.getStatusCode()
				+ ", AWS Error Code: " + ase.getErrorCode() + ", Error Type: " + ase.getErrorType()
				+ ", Request ID: " + ase.getRequestId();
		logger.error(message);
		return message;
	}

	/**
	 * HTTP通信のエラーをログに出力する
	 * @return ログに出力した文字列
	 */
	public String errorLogging(HttpMethod method, String url, int status, Exception e) {
		String message = " request " + method + " [" + url + "] failed. status[" + status + "]"
				+ (e == null ? "" : " exception: " + e);
		logger.error(message);
		return message;
	}

	/**
	 * 送信要のログファイルをすべて送信する処理を別スレッドで1回行う(結果はjoinで受け取る)
	 */
	public synchronized void sendLog() {
		// Clearing the flag and the result first keeps an earlier stop or outcome from leaking
		// into this run; each call starts a new thread.
		isInterrupted = false;
		result = ThreadResult.RESULT_INITIAL;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * sendLogの処理の終了を待つ
	 * @return 処理結果
	 */
	public ThreadResult join() throws InterruptedException {
		Thread current = thread;
		if (current != null) {
			current.join();
		}
		return result;
	}

	/**
	 * 送信処理を中断し、joinを戻す
	 */
	public void stop() {
		// The flag is set before the interrupt so that sendAll stops between files, and run
		// reports RESULT_ISINTERRUPT even if the upload in progress finishes.
		isInterrupted = true;
		Thread current = thread;
		if (current != null) {
			current.interrupt();
		}
	}

	@Override
	public void run() {
		try {
			// AmazonServiceException extends AmazonClientException, so S3 service errors are also
			// caught below and counted as a connection error; any other runtime exception escapes
			// and leaves the result at RESULT_INITIAL.
			result = sendAll();
		} catch (AmazonClientException | IOException e) {
			logger.warn("log upload failed. " + e.getMessage());
			result = ThreadResult.RESULT_CONNECTION_ERROR;
		}
		// After a connection error the thread sleeps for 10 s before it ends, so join returns only
		// after that delay; an interrupt from stop cuts the sleep short and turns the result into
		// RESULT_ISINTERRUPT.
		if (result == ThreadResult.RESULT_CONNECTION_ERROR) {
			try {
				Thread.sleep(RETRY_DELAY_MILLIS);
			} catch (InterruptedException e) {
				result = ThreadResult.RESULT_ISINTERRUPT;
			}
		}
		// This check comes last so that a stop overrides any result, SUCCESS included.
		if (isInterrupted) {
			result = ThreadResult.RESULT_ISINTERRUPT;
		}
	}

	/**
	 * ブックマークの送信要フラグが立っているファイルを、ShopIDを入れたキー名でUTF-8に変換して送信し、
	 * 送信済みにする
	 */
	private ThreadResult sendAll() throws IOException {
		AmazonS3 client = null;
		BookmarkModel bookmark;
		// Each pass asks the repository again for the first pending bookmark, so the loop ends
		// only when none is pending, when stop is called, or when a return fires.
		while (!isInterrupted && (bookmark = bookmarks.findFirstByNeedSendFlgTrue()) != null) {
			File file = new File(bookmark.getFilePath());
			String key = FileNameCreator.updateShopID(bookmark.getKeynameForAWS());
			// A null key is treated as a missing ShopID; returning here leaves this bookmark
			// pending for a later run.
			if (key == null) {
				logger.warn("no ShopID. log is not sent.");
				return ThreadResult.RESULT_OTHER_ERROR;
			}
			// When the path is not a regular file nothing is uploaded, but the bookmark is still
			// marked done below; without that, the same bookmark would be found again on every
			// pass.
			if (file.isFile()) {
				// The S3 client is created once per run, on the first file that needs it, so a run
				// with nothing to upload never authenticates; a null client ends the run with the
				// bookmark still pending.
				if (client == null && (client = getClient()) == null) {
					return ThreadResult.RESULT_CONNECTION_ERROR;
				}
				byte[] data;
				// The file is converted to UTF-8 from the bookmark's charset and read fully into
				// memory, so its exact length can be set in the metadata.
				try (InputStream is = FileUtil.convertCharsetToUTF8(file.getName(), file, bookmark.getCharCode())) {
					data = is.readAllBytes();
				}
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(data.length);
				// If putObject throws, the flags below stay unchanged and the bookmark remains
				// pending.
				client.putObject(bucketname, key, new java.io.ByteArrayInputStream(data), metadata);
				logger.info("log sent. [" + key + "]");
			}
			synchronized (bookmark) {
				bookmark.setNeedSendFlg(false);
				bookmark.setDone(true);
			}
			bookmarks.flush();
		}
		return ThreadResult.RESULT_SUCCESS;
	}

	/**
	 * 登録済みのメールアドレスで認証し、Cognitoの一時認証情報でS3クライアントを作る
	 */
	private AmazonS3 getClient() {
		// The mail address is read from the registry store and used to sign in. A failed sign-in
		// or missing credentials returns null, which sendAll reports as a connection error.
		SignInfoModel sign = new SignInfoModel();
		SignInfoRepository.readFromReg(sign);
		AuthResult authResult = authService.auth(sign.getMailAddress(), true);
		if (!authResult.isSuccess()) {
			logger.warn("Authentication error.");
			return null;
		}
		Credentials cred = authService.getCredentials(authResult.getToken(), true);
		if (cred == null) {
			logger.warn("Invalid refresh token.");
			return null;
		}
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setProtocol(Protocol.HTTPS);
		clientConfig.setConnectionTimeout(10000);
		proxy.setToClientConfiguration(clientConfig);
		return AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicSessionCredentials(
						cred.getAccessKeyId(), cred.getSecretKey(), cred.getSessionToken())))
				.withClientConfiguration(clientConfig)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
				.build();
	}
}
