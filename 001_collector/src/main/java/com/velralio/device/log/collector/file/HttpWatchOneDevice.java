/*
 * Fetches one device's log over HTTP, retrying a GET until it returns status 200 or the retries
 * run out. It then takes a serial number from the third quoted field at the start of the response
 * and writes the body to the local hot folder through HttpLogExporter. If the file name creator
 * reports a serial that differs from the stored one, the device record is updated in the
 * repository. The hot folder and repository are fixed per instance, and execHTTP is called once
 * per device on each pass of the watcher loop.
 */
package com.velralio.device.log.collector.file;

import com.amazonaws.util.StringUtils;
import com.velralio.device.log.collector.data.HttpDeviceDef;
import com.velralio.device.log.collector.data.LogFolderPathDef;
import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.RipDeviceInfoRepository;
import com.velralio.device.log.collector.transport.http.HttpClient;
import com.velralio.device.log.collector.transport.http.HttpResponse;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpMethod;

/**
 * HTTP log collect for one device. domain: component;
 * <p>
 * 任意の機器に対するHTTPログ取得を行う。
 * <br>
 * <p>
 * </p>
 * <br>
 *
 * @see HttpWatcher
 *
 */
public class HttpWatchOneDevice {
	
	/**
	 * Logger object.
	 */
	private static AppLogger logger = new AppLogger(HttpWatchOneDevice.class);	

	/**
	 *　ローカルのホットフォルダパスは保持している
	 */
	private String localHotFolder;
	
	/**
	 * get device model information impl.
	 */
	private RipDeviceInfoRepository deviceInfoRepo;

	/**
	 * 応答HTTPログ内のシリアルNo抽出パターン
	 */
	private static final Pattern serialGetPattern = Pattern.compile("^\"[^\"]+\",\"[^\"]+\",\"([^\"]+)\"");
	

	/**
	 * The hot folder becomes the output directory of every export, and the repository is used only
	 * to store updated serial numbers.
	 */
	public HttpWatchOneDevice(String localHotFolder, RipDeviceInfoRepository repo) {
		this.localHotFolder = localHotFolder;
		this.deviceInfoRepo = repo;
	}
	
	public void execHTTP(RipDeviceInfoModel target, HttpDeviceDef def) {
		
		LogFolderPathDef folderPathDef = def.getPaths();
		if (folderPathDef == null) {
			logger.debug("HTTP device log folder path definition not found: " + def.getModelname());
			return;
		}		
		
		// A null or empty body, whether from failed retries, an unusable request type or an
		// interrupt, ends the call with nothing exported.
		String httpbody = getHttpLog(target.getAddress(), def);
		if(StringUtils.isNullOrEmpty(httpbody)) return;
		
		// HTTPのレスポンスデータからシリアルNoを取得
		String serialNo = getSerialNo(httpbody);
		// A missing serial is only logged; the body is still exported with a null serial.
		if(StringUtils.isNullOrEmpty(serialNo)) {
			logger.error("[E002-17] not found serialNo from HTTP Response. model[" + def.getModelname() + "]");
		}
		
		// A new creator is made on each call because its serial state, set during export, is read
		// back afterwards.
		FileNameCreator2HTTP filenameMaker = new FileNameCreator2HTTP();
		HttpLogExporter.export(filenameMaker,this.localHotFolder,serialNo,folderPathDef.getLogtype(),httpbody);
		
		// シリアルNoが取得できる場合は、保存済みのシリアルNoを新シリアルNoで上書きする。
		if(filenameMaker.isOrigin() && !filenameMaker.getSerialNo().equals(target.getSerialNo()))
		{
			target.setSerialNo(filenameMaker.getSerialNo());
			// The record is saved at its own record number so that it replaces the existing entry.
			deviceInfoRepo.saveOneWithFlush(target, target.getRecNo());
		}
		
	}
	
	/**
	 * Makes retryCount + 1 attempts in total; with retryCount 2, tryCount runs 0, 1, 2. A null
	 * response returns null at once, and any non-200 outcome after the last attempt is logged with
	 * the last IOException and yields null.
	 */
	private String getHttpLog(String addr, HttpDeviceDef def) {
		HttpClient http = new HttpClient();

		String url = HttpWatcher.createURL(addr, def, def.getPaths());
		
		Map<String, String> heads = new HashMap<>();
		int tryCount = 0;
		String responseBody = null;
		IOException lastError = null;	

		try {
			// The status -1 means that if every attempt throws IOException, the 200 check below
			// fails and the error branch runs.
			HttpResponse response = new HttpResponse(-1, null);

			for (tryCount = 0 ; tryCount <= def.getRetryCount() ; tryCount++) {
				try {
					response = http.nonProxyHTTP(HttpMethod.GET, url, heads, null);
					if (response == null) {
						logger.debug("error HTTP REQUSET TYPE.");
						return null;
					}
						
					if (response.getStatusCode() == 200) break;
					logger.debug("connection error to [" + url + "]");
				} catch(IOException ie) {
					logger.debug("connection error to [" + url + "]", ie);
					lastError = ie;
				}
				
				// No sleep follows the final attempt, so a failure is reported without an extra
				// wait.
				if(tryCount < def.getRetryCount()) {
					Thread.sleep(def.getRetryInterval());
				}
			}

			if(response.getStatusCode() == 200) {
				responseBody = response.getEntity();
				if(StringUtils.isNullOrEmpty(responseBody)) {
					logger.error("[E002-03] http response 0byte. http log correct error. modelname[" + def.getModelname() + "]");
				}					
				return responseBody;
			} else {
				// リトライオーバー
				http.errorLogging(HttpMethod.GET, def.getModelname(), "not use", response.getStatusCode() , lastError);
			}
		} catch(InterruptedException ie) {
			// Interrupt ends the device poll and returns null; the interrupt is kept for the
			// watcher loop.
			logger.debug("HTTP watcher to One device[" + url + "] is interrupted stopping.");
			// The interrupt flag is restored so the watcher's own sleep sees it and ends its loop.
			Thread.currentThread().interrupt();
		}
		
		return responseBody;
	}
	
	/**
	 * The pattern is anchored at the start of the input. For "A","B","C123",... it returns C123,
	 * and anything else returns null.
	 */
	private String getSerialNo(String targetLog)
	{
		Matcher matcher = serialGetPattern.matcher(targetLog);
		if(matcher.find()) {
			return new String(matcher.group(1));
		} else {
			return null;
		}
	}
	
}
