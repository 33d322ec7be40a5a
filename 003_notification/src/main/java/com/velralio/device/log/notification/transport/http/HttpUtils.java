/*
 * Sends an HTTP POST with caller-supplied headers and a text body through Apache HttpClient, and
 * returns the status code and decoded body as an HttpResponse. nonProxyHTTPPost builds a new
 * client for each call, turns the URL into a target host and passes everything to implHttpPost.
 * implHttpPost adds the headers and body, runs the request and reads the body through
 * readResponseEntity. readResponseEntity picks the charset and hands the stream to
 * convertInputStreamToString. The response and the client are both closed in finally blocks, so
 * nothing is pooled or reused between calls.
 */
package com.velralio.device.log.notification.transport.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HttpUtils {

    public static enum ThreadResult
    {
        RESULT_INITIAL,
        RESULT_SUCCESS,
        RESULT_CONNECTION_ERROR,
        RESULT_ISINTERRUPT,
        RESULT_ILLEGAL_SERIALNO,
        RESULT_ILLEGAL_LOGDATA,
        RESULT_LOST_DEVICENO,
        RESULT_OTHER_ERROR
    }

    private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);

    public HttpResponse nonProxyHTTPPost(String url, Map<String, String> headers, String text)
            throws ClientProtocolException, IOException {
        // Each call gets its own client and closes it below, so connections are never shared
        // across calls.
        CloseableHttpClient httpclient = HttpClients.custom()
                .build();

        URL targeturl = new URL(url);
        // URL.getPort gives -1 when the URL names no port, and HttpHost then uses the scheme's
        // default port (for example 443 for https).
        HttpHost target = new HttpHost(targeturl.getHost(), targeturl.getPort(), targeturl.getProtocol());
        // An empty builder leaves every setting at the client's defaults; no timeouts are set
        // here.
        RequestConfig config = RequestConfig.custom().build();
        HttpPost httppost = new HttpPost(url);
        httppost.setConfig(config);
        logger.debug("Executing request " + httppost.getRequestLine() + " to " + target);
        try {
            return implHttpPost(headers, text, httpclient, target, httppost);
        } finally {
            if (httpclient != null) {
                httpclient.close();
            }
        }
    }

    private HttpResponse implHttpPost(Map<String, String> headers, String text, CloseableHttpClient httpclient,
            HttpHost target, HttpPost httppost) throws IOException, ClientProtocolException {
        // ヘッダーを設定
        for (Map.Entry<String, String> item : headers.entrySet()) {
            // Each map key is unique, so each header name is added once; a null map throws
            // NullPointerException here.
            httppost.addHeader(item.getKey(), item.getValue());
        }
        // body Entity
        httppost.setEntity(EntityBuilder.create().setText(text).build());
        // The request is sent to the explicit target host, which was parsed from the same URL as
        // the request line.
        CloseableHttpResponse response = httpclient.execute(target, httppost);
        try {
            logger.debug("----------------------------------------");
            if (response.getStatusLine() != null) {
                logger.debug(response.getStatusLine().toString());
            }
            // The whole body is read into a String before the finally block closes the response,
            // because closing releases the content stream.
            return new HttpResponse(response.getStatusLine().getStatusCode(),
                    this.readResponseEntity(response.getEntity()));
        } finally {
            response.close();
        }
    }

    /**
     * @return 非gzipのレスポンスメッセージ
     */
    private String readResponseEntity(HttpEntity entity) {
        // レスポンスエンティティーがない場合
        if (entity == null) {
            logger.error("non response entity.");
            // A response without an entity yields a null body, not an empty string.
            return null;
        }

        // 文字コードを判断
        // The charset comes from the Content-Type header, with UTF-8 when it names none (or one
        // this JVM does not know).
        ContentType contentType = ContentType.getLenient(entity);
        String encoding = "UTF-8";
        if (contentType != null && contentType.getCharset() != null) {
            encoding = contentType.getCharset().name();
        }

        String responseBody = null;
        try {
            responseBody = convertInputStreamToString(entity.getContent(), encoding);
        } catch (IOException e) {
            // A read failure is logged and gives a null body instead of propagating, so callers
            // cannot tell it apart from a missing entity.
            logger.info("invalid http response.", e);
        }
        logger.debug(responseBody);
        return responseBody;
    }

    private String convertInputStreamToString(InputStream is, String encoding) throws IOException {
        // Reads up to 2048 chars at a time; read returns -1 at end of stream, which ends the loop.
        char[] buffer = new char[2048];
        // The encoding comes from a Charset name or is UTF-8, so the reader is not expected to
        // reject it; try-with-resources also closes the entity stream.
        try (InputStreamReader r = new InputStreamReader(is, encoding);) {
            Writer writer = new StringWriter();
            int n;
            while (0 <= (n = r.read(buffer)))  writer.write(buffer, 0, n);
            return writer.toString();
        }
    }

}
