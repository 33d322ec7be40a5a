package com.velralio.device.log.collector.file;

import com.amazonaws.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.HttpDeviceDef;
import com.velralio.device.log.collector.data.LogFolderPathDef;
import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.RipDeviceInfoRepository;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * HTTP watcher. domain: component;
 * <p>
 * HTTPを利用したFileWatcherです。<br>
 * <br>
 * <p>
 * </p>
 * <br>
 *
 */
@Component
public class HttpWatcher implements Runnable {

	/**
	 * Logger object.
	 */
	private static AppLogger logger = new AppLogger(HttpWatcher.class);	

	/**
	 * HTTPスレッド.<br>
	 */
	private final Thread thread;
	
	/**
	 * get device model information impl.
	 */
	@Autowired
	private RipDeviceInfoRepository repo;
	
	/**
	 * Supplies the local hot folder that every exported HTTP log is written to.
	 */
	@Autowired
	private AppData appData;
	
	/**
	 * HTTP threads termination flag.
	 */
	private boolean isInterrupted = false;
	
	/**
	 * HTTP wakeup interval.
	 */
	@Value("${dc.service.httpWatcher.interval}")
	private int HTTP_INTERVAL;
	
	/**
	 * model string end with and port no for http log downlaod. 
	 */
	private final HashMap<String, HttpDeviceDef> deviceDef = new HashMap<>();

	/**
	 * HTTP compatibility model reading for load model definition information.<br>
	 */
	@Value("${dc.networkdevice.model.http}")
	private List<String> httpModel;
	
	/**
	 * Application configuration information.<br>
	 * See application.yml for the information format.<br>
	 * アプリケーションの設定情報.<br>
	 * 　　：情報のフォーマットはapplication.ymlを参照の事<br>
	 */
	@Value("${dc.networkdevice.devicedef.http}")
	private String httpDeviceDefStr;
	
	/**
	 * Keeps the generic list type for Jackson, which would otherwise read the elements as maps.
	 */
	protected TypeReference<List<HttpDeviceDef>> mTypeRef = new TypeReference<List<HttpDeviceDef>>(){};
	
	/**
	 *  This method is used as the initialize method.
	 *  <pre>
	 *  Create model definition map.
	 *  </pre>
	 */
	@PostConstruct
	public void initialilze() {
		// Parses the JSON device definition list once at start-up; a parse error leaves the map
		// empty, so no device gets a definition.
		ObjectMapper mapper = new ObjectMapper();
		List<HttpDeviceDef> props = null;
		try {
			props = mapper.readValue(httpDeviceDefStr, mTypeRef);
		} catch (JsonProcessingException e) {
			logger.error("[E009-13] cannot convert from httpDeviceDefStr.", e);
			return;
		}
		if(props != null) {
			for(HttpDeviceDef item : props) {
				// Keyed by model name; a duplicate name keeps the last entry in the list.
				this.deviceDef.put(item.getModelname(), item);
			}
		}
	}	
	
	/**
	 * The thread is created once, so watch can start it only once; a second call lands in the
	 * IllegalThreadStateException branch.
	 */
	public HttpWatcher(){
		this.thread = new Thread(this);
	}
	
	/**
	 * Thread#joinのラッパー。
	 * @throws InterruptedException Thread#join() のthrows。そのまま伝播して構わない
	 */
	public void join() throws InterruptedException {
		this.thread.join();
	}
	
	/**
	 * スレッドのis_interruptedを明示的に設定します。<br>
	 */
	public void stop(){
		logger.debug("stop HttpWatcher is recepted.");
		// The flag is set before the interrupt, so the loop also ends if the interrupt lands while
		// a device is being polled rather than during the sleep.
		this.isInterrupted = true;
		this.thread.interrupt();
	}

	/**
	 * HTTP watch start.
	 */
	public void watch() {
		try {
			logger.debug("start thread at watch for HTTP.");
			this.thread.start();
		} catch(IllegalThreadStateException e){
			logger.warn("IllegalThreadStateException. Already thread started.");
		}
	}
	
	@Override
	public void run() {
		// One worker is reused for every device and pass, all writing to the same hot folder.
		HttpWatchOneDevice impl = new HttpWatchOneDevice(appData.getLocalHotFolderInfo().getTargetlogFolderPath(), repo);
		
		try {
			while(!this.isInterrupted){
				// 登録されている機器情報内のHTTP対象の機器毎へのHTTPログ取得
				// 必要があれば、deepcopyを検討する
				RipDeviceInfoModel[]deviceList = repo.getCopyArray(this.httpModel);
				if(deviceList != null)
				{
					for(RipDeviceInfoModel targetDev: deviceList) {
						HttpDeviceDef def = selectDef(targetDev);
						if (def == null) {
							logger.debug("HTTP device definition not found: " + targetDev.getDeviceType());
						} else {
							impl.execHTTP(targetDev,  def);
						}
					}
				}

				Thread.sleep(HTTP_INTERVAL);			
			}
		}
		catch (InterruptedException e) {
			logger.info("HTTP watcher is interrupted stopping.");
		}
	}
	
	/**
	 *　ターゲット機器に対する定義を取得する
	 * <pre>
	 *  ターゲット機器に対する定義を取得する
	 *  帰り値予定値：httpDeviceDefStr内の数パターンのいずれか
	 * </pre>
	 * 
	 * @param target - 探索元のRipDeviceInfoModel<br>
	 * 
	 * @return HttpDeviceDef - 検索されたDef情報。見つからない場合はnull
	 */
	private HttpDeviceDef selectDef(@NonNull RipDeviceInfoModel target) {
		// アドレスが空の機器はスキップ、検索する意味はない
		String address = target.getAddress();
		// Devices with no address, such as the empty padding slots, get no definition and are
		// skipped.
		if(!StringUtils.isNullOrEmpty(address)) {
			return this.deviceDef.get(target.getDeviceType());
		} else {
			return null;
		}
		
	}
	
	/**
	 * HTTP ログダウンロード処理を実行するクラスにターゲット機器に対する定義を提供する
	 * 
	 * @param model 定義を取得する対象のモデル
	 * 
	 * @return HttpDeviceDef 
	 */
	public HttpDeviceDef getDef(String model)
	{
		return this.deviceDef.get(model);
	}
	/**
	 * http で HTTPのURLを生成します。
	 * @param addr  hostname or ip address.
	 *  <pre>
	 * paramに記された通りのURL形式で生成される
	 * 例）http://hostname:port/directoryPath
	 * 例）http://ipaddress/directoryPath
	 *  </pre>
	 * @return url - 生成されたURL
	 */
	public static String createURL(String addr, @NonNull HttpDeviceDef def, @NonNull LogFolderPathDef folderPathDef) {
		
		// 既定ポート(80)以外の場合のみポート番号を付与する
		String portStr = def.getPort()!=80?":"+def.getPort():"";
		
		String url = "http://" + addr + portStr + "/" + folderPathDef.getDirectoryPath();
		
		return url;

	}
	
}
