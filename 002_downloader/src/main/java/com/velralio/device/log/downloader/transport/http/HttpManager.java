/*
 * Sends one HTTP request through Apache HttpClient, either directly or through the proxy from
 * ProxyInfoService, and returns the status code and body. Both public send methods build a fresh
 * client and pass it to execute. execute applies the timeouts from AppData in seconds, adds the
 * headers and a UTF-8 body, and closes the client and response before returning. Error statuses
 * come back as values rather than exceptions. The two errorLogging overloads log a one-line error
 * and return the same text to the caller.
 */
package com.velralio.device.log.downloader.transport.http;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.data.AppData;
import com.velralio.device.log.downloader.data.model.ProxyInfoModel;
import com.velralio.device.log.downloader.service.ProxyInfoService;

import java.io.IOException;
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
import org.springframework.stereotype.Component;

/**
 * HTTP通信(プロキシあり/なし)とエラーログ文字列の生成
 */
@Component
public class HttpManager {
	private static AppLogger logger = new AppLogger(HttpManager.class);

	@Autowired
	private AppData appData;

	@Autowired
	private ProxyInfoService proxy;

	/**
	 * プロキシを使わずにリクエストを送る
	 * @return ステータスコードと本文(本文がなければnull)
	 */
	public HttpResponse nonProxyHTTP(HttpMethod method, String url, Map<String, String> headers, String body)
			throws IOException {
		// A null proxy host leaves RequestConfig without a proxy, so the request goes direct.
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
		// Credentials are set only when a user name exists; AuthScope(proxyHost) limits them to
		// the proxy host.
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
		// AppData gives seconds, and RequestConfig takes milliseconds, for example 30 becomes
		// 30000.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(appData.getHttpConnectionTimeout() * 1000)
				.setSocketTimeout(appData.getHttpSocketTimeout() * 1000)
				.setProxy(proxyHost).build();
		RequestBuilder request = RequestBuilder.create(method.name()).setUri(url).setConfig(config);
		// headers must not be null; each entry is added, so an empty map adds none.
		for (Map.Entry<String, String> item : headers.entrySet()) {
			request.addHeader(item.getKey(), item.getValue());
		}
		if (body != null) {
			request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}
		logger.debug("Executing request " + method + " " + url + (proxyHost == null ? "" : " via " + proxyHost));
		// One client for each call, closed with the response; the body is read inside the block,
		// before the stream closes.
		try (CloseableHttpClient client = builder.build();
				CloseableHttpResponse response = client.execute(request.build())) {
			// 文字コードはContent-Typeから(なければUTF-8)
			String entity = response.getEntity() == null ? null
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Any status, 4xx and 5xx included, is returned rather than thrown; only I/O failures
			// raise.
			return new HttpResponse(response.getStatusLine().getStatusCode(), entity);
		}
	}

	/**
	 * AWSのサービスエラーをログに出力する
	 * @return ログに出力した文字列
	 */
	public String errorLogging(AmazonServiceException ase) {
		// The text starts with a blank and joins the exception's message, status, error code, type
		// and request ID.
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
		// status is logged as given; exception text is added only when e is not null.
		String message = " request " + method + " [" + url + "] failed. status[" + status + "]"
				+ (e == null ? "" : " exception: " + e);
		logger.error(message);
		return message;
	}
}
