/*
 * Runs a background thread that repeatedly probes the configured health-check device models and
 * reports power-state changes to the auth server. When run starts, it builds a model-to-definition
 * map once through selectDefs. On each pass it copies the matching devices from the repository and
 * probes each with an FTP login or an HTTP GET. The result is 1 for reachable, 0 for unreachable
 * or -1 for no definition, and it is compared with the last stored status. A report is posted only
 * for a changed or first-seen status, and the stored record changes only after a 200 answer, so a
 * failed post is retried on the next pass.
 */
package com.velralio.device.log.collector.service.health;

import com.amazonaws.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.data.FtpDeviceDef;
import com.velralio.device.log.collector.data.HttpDeviceDef;
import com.velralio.device.log.collector.data.model.HealthCheckInfoModel;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.AuthInfoRepository;
import com.velralio.device.log.collector.data.repository.HealthCheckInfoRepository;
import com.velralio.device.log.collector.data.repository.RipDeviceInfoRepository;
import com.velralio.device.log.collector.file.FtpWatcher;
import com.velralio.device.log.collector.file.HttpWatcher;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.transport.ftp.FTPDownloader;
import com.velralio.device.log.collector.transport.http.HttpClient;
import com.velralio.device.log.collector.transport.http.HttpResponse;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 *	機器のヘルスチェック状態を自動で管理、定期的にcloudに報告します。
 *	自動的に「機器の状態確認(ヘルスチェック)」⇒「確認状態を報告」⇒「次回状態変化まで待機」⇒「状態の変化を検出」というサイクルを実行します。
 */
@Service
public class HealthChecker implements Runnable {

	private final static AppLogger logger = new AppLogger(HealthChecker.class);

    /**
     * Created in the constructor with this instance as its Runnable, so it can be started only
     * once; a second watch call ends in the IllegalThreadStateException catch.
     */
    private final Thread thread;
    /**
     * Checked at the top of each loop pass; stop also interrupts the thread, so a pending sleep
     * ends at once instead of waiting out the interval.
     */
    private boolean isInterrupted = false;

	@Autowired
	private FtpWatcher ftpw;
	@Autowired
	private HttpWatcher httpw;
	@Autowired
	private RipDeviceInfoRepository repo;
    @Autowired
    private HealthCheckInfoRepository healthRepo;
    @Autowired
    private AuthInfoRepository authInfoRepo;
    @Autowired
    private ProxyInfoService proxy;

	/**
	 * Milliseconds, passed straight to Thread.sleep between passes.
	 */
	@Value("${dc.service.healthCheck.interval}")
	private int HEALTHCHECK_INTERVAL;
	/**
	 * A model listed here is probed only if it also appears in ftpModels or httpModels; FTP
	 * membership is checked first.
	 */
	@Value("${dc.networkdevice.model.healthcheck}")
	private List<String> targetModels;
	@Value("${dc.networkdevice.model.http}")
	private List<String> httpModels;
	@Value("${dc.networkdevice.model.ftp}")
	private List<String> ftpModels;

	@Value("${authServer.power.url}")
	private String authServerPowerUrl;
    private static final String POWER_ON_STR 	= "ON";
    private static final String POWER_OFF_STR = "OFF";

    private static final String JSON_KEY_SHOPID 			= "shopId";
    private static final String JSON_KEY_SERIAL 			= "serial";
    private static final String JSON_KEY_STATUS				= "status";
    private static final String JSON_KEY_DETECT_AT_UNIX  	= "detect_at_unix";

	private static final String REQ_HEADER_CONTENT_TYPE 	= "Content-Type";
    private static final String ERROR_MSG_PROXY_NOT_USED = "Proxy is not used.";

	public HealthChecker(){
        thread = new Thread(this);
	}

    /**
     * Supplies the detect_at_unix value, sent as epoch seconds read from a UTC clock.
     */
    private java.time.Clock clock = Clock.systemUTC();

    /**
     * Blocks until run returns, which happens after stop or an interrupt.
     */
    public void join () throws InterruptedException {
        thread.join();
    }

    /**
     * HealthCheckerの停止を行うメソッドです。
     */
    public void stop(){
        logger.debug("stop HealthChecker is recepted.");
        isInterrupted = true;
        //スレッドが活動状態の可能性があるのでinterruptしてあげる。
        thread.interrupt();
    }

    /**
     * HealthCheckerの開始を行うメソッドです。
     */
    public void watch(){
        try {
            logger.debug("start thread at HealthCheck.");
            thread.start();
        } catch (IllegalThreadStateException e) {
            logger.warn("IllegalThreadStateException. Already thread started.");
        }
    }

    /**
     * 対象機器のヘルスチェックを行うスレッドです。
     */
    @Override
	public void run(){
		// Definitions are read once when the thread starts; later changes in the watchers are not
		// seen by this loop.
		Map<String, Object> protocolDefs = selectDefs();
		try {
			while(!isInterrupted) {
				RipDeviceInfoModel[] devices = repo.getCopyArray(targetModels);
				if(devices != null){
					for(RipDeviceInfoModel dev : devices){
						String address = dev.getAddress();
						String serialNo = dev.getSerialNo();
						// Both values are needed, the address to probe and the serial to key the
						// stored status, so devices lacking either are skipped.
						if(!StringUtils.hasValue(address) || !StringUtils.hasValue(serialNo)){
							logger.debug("this device dose not get the serialNo. "+dev.getId());
							continue;
						}
						// A model with no entry in protocolDefs passes null, which checkAndReport
						// turns into status -1.
						checkAndReport(dev,protocolDefs.get(dev.getDeviceType()));
					}
				}else{
					logger.debug("no devices. sleep to be next time...");
				}
				// The sleep happens even when no devices were found; an interrupt here jumps to
				// the catch and ends run.
				Thread.sleep(HEALTHCHECK_INTERVAL);
			}
		} catch (InterruptedException e) {
			logger.info("HealthChecker is interrupted stopping.");
		}
	}

	private void checkAndReport(RipDeviceInfoModel target,Object deviceDef){
		// Stays -1 when deviceDef is neither an FtpDeviceDef nor an HttpDeviceDef, including null.
		int checkResult = -1;
		boolean isNeedReport = false;

		if(deviceDef instanceof FtpDeviceDef){
			checkResult = doFtpCheck(target,(FtpDeviceDef)deviceDef);
			logger.debug("ftp check done. State="+checkResult);
		}else if(deviceDef instanceof HttpDeviceDef){
			checkResult = doHttpCheck(target,(HttpDeviceDef)deviceDef);
			logger.debug("http check done. State="+checkResult);
		}else{
			logger.debug("not found deviceDef. ");
		}

		final HealthCheckInfoModel last = healthRepo.findOneBySerialNo(target.getSerialNo());

		if(last != null){
			// Compared as ints: for example, stored 1 and new 0 trigger a report, while equal
			// values skip all network work.
			if(last.getStatus() != checkResult){
				logger.debug("record update [" + last.getStatus() + " to " + checkResult + "]");
				isNeedReport = true;
			}else{
				logger.debug("record update none.");
			}
		}else{
		    // This error appears only when a serial is first seen; afterwards the stored -1
		    // matches and no report path runs.
		    if(deviceDef == null) {
	            logger.error("[E009-17] not found DeviceDef for model[" + target.getDeviceType() + "]. do not check.");
		    }
			isNeedReport = true;
			logger.debug("new record create. state[" + checkResult + "]");
		}

		if(isNeedReport){
			HttpClient            httpClient  = new HttpClient();
			ObjectMapper          mapper      = new ObjectMapper();
			Map<String,Object>    bodyJsonMap = new HashMap<String, Object>();

            // Without a shop ID nothing is sent or saved, so the same change is detected again on
            // the next pass.
            String shopId = EncryptUtil.decrypt(authInfoRepo.getShopID());
            if (StringUtils.isNullOrEmpty(shopId)) {
                logger.info("checkAndReport: Failed to get ShopId.");
                return;
            }

            bodyJsonMap.put(JSON_KEY_SHOPID, shopId);
			bodyJsonMap.put(JSON_KEY_SERIAL, target.getSerialNo());
			// Only 1 maps to ON; both 0 and -1 are reported as OFF.
			bodyJsonMap.put(JSON_KEY_STATUS, checkResult == 1 ? POWER_ON_STR : POWER_OFF_STR);
			bodyJsonMap.put(JSON_KEY_DETECT_AT_UNIX, Instant.now(clock).getEpochSecond());

			Map<String,String> requestHeader = new HashMap<String, String>();
			requestHeader.put(REQ_HEADER_CONTENT_TYPE, "application/json");
			try {
				HttpResponse response;
				ProxyInfoModel pmodel = proxy.getProxyInfo();
                // A missing proxy record is treated as a direct connection.
                boolean isProxyUse = (pmodel == null) ? false : pmodel.getUseProxy();
				if (isProxyUse) {
					response = httpClient.withProxyHTTP(HttpMethod.POST, authServerPowerUrl, pmodel, requestHeader, mapper.writeValueAsString(bodyJsonMap));
				} else {
					response = httpClient.nonProxyHTTP(HttpMethod.POST, authServerPowerUrl, requestHeader, mapper.writeValueAsString(bodyJsonMap));
				}
                if (response == null) {
                    //http connection is failed.
                    logger.error("[E002-02] http connection error. request for [" + authServerPowerUrl + "] is failed.");
                } else if (response.getStatusCode() == HttpStatus.OK.value()) {
					// A known serial's record is updated in place by its record number. Because a
					// non-null last here always has a differing status, the else branch creates
					// records only for first-seen serials.
					if(last != null && last.getStatus() != checkResult){
						last.setStatus(checkResult);
						healthRepo.saveOne(last,last.getRecNo());
					}else{
						healthRepo.save(new HealthCheckInfoModel(target.getSerialNo(), checkResult));
					}
				} else {
					// On a non-200 answer nothing is saved, so the change is reported again on the
					// next pass.
					httpClient.errorLogging(HttpMethod.POST, authServerPowerUrl, ERROR_MSG_PROXY_NOT_USED, response.getStatusCode(), null);
				}
			} catch (Exception e) {
					// Any exception, including a JSON serialization failure, is logged with status
					// 0 and nothing is saved.
					httpClient.errorLogging(HttpMethod.POST, authServerPowerUrl, ERROR_MSG_PROXY_NOT_USED, 0, e);
			}
		}
	}

	/**
	 * Maps each model name to the definition its watcher returns. Models in neither protocol list,
	 * or without a definition, are left out, so lookups for them in run yield null.
	 */
	private Map<String, Object> selectDefs(){
		Map<String, Object> protocolDefs = new HashMap<>();

		for(String model : targetModels){
			Object def = null;
			if(ftpModels.contains(model)){
				def = ftpw.getDef(model);
			}else if(httpModels.contains(model)){
				def = httpw.getDef(model);
			}else{
				logger.debug("[" + model + "] is unsupported model. Exclude from health check.");
				continue;
			}

			if(def != null){
				protocolDefs.put(model, def);
			}else{
				logger.debug("No protocol is defined for accessing [" + model + "]. Exclude from health check.");
			}
		}
		return protocolDefs;
	}

	/**
	 * Returns 1 only when connecting with the stored, decrypted credentials succeeds and the close
	 * also succeeds. The return 0 inside finally makes any close IOException win over both paths.
	 */
	private int doFtpCheck(RipDeviceInfoModel target,FtpDeviceDef deviceDef){
		FTPDownloader ftpDownloader = new FTPDownloader();
		try {
			ftpDownloader.connect(target.getAddress(), deviceDef.getPort(),
	        		deviceDef.getUserName(), EncryptUtil.decrypt(deviceDef.getUserPass(), true),
	        		null,deviceDef.getConncetionTimeout(),deviceDef.getDataTimeout());
		} catch(Exception e) {
		    // fail to connect
			return 0;
		}finally{
			try {
				ftpDownloader.close();
			} catch (IOException e) {
				return 0;
			}
		}
		return 1;
	}

	private int doHttpCheck(RipDeviceInfoModel target,HttpDeviceDef deviceDef){
		HttpClient http                  = new HttpClient();
		// The probe URL comes from HttpWatcher.createURL, using the device address and the
		// definition's paths.
		String                url        = HttpWatcher.createURL(target.getAddress(),deviceDef,deviceDef.getPaths());
		//TODO authtypeはとりあえず無視してるよー
		Map<String,String>    heads      = new HashMap<String,String>();
		try{
			// Sent without a proxy and with empty headers; only an exact 200 counts as reachable,
			// while a null response or an IOException gives 0.
			HttpResponse request = http.nonProxyHTTP(HttpMethod.GET,url, heads,null);
			if(request == null || request.getStatusCode() != 200){
				//http connection is failed.
				return 0;
			} else {
				return 1;
			}
		} catch(IOException e){
			return 0;
		}
	}
}
