/*
 * Talks over HTTP to local monitor apps, each reached at a localhost port held in notificators
 * with the newest first. showErrorDialog, updateState and getProxyInfo call every registered port,
 * and a port that throws or answers with anything but 200 is dropped, except that getProxyInfo
 * keeps a port whose 200 body cannot be parsed. Error dialogs that reached no port wait in
 * errorMessageQueue and are replayed when addNotificator registers a port. processUpdatePermission
 * acts on the user's answer to an update by editing or clearing update files. The public methods
 * that use notificators or the queue are synchronized, and broadcastRequest is called only from
 * them.
 */
package com.velralio.device.log.collector.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.CmdUtils;
import com.velralio.device.log.collector.common.util.LinesTextEditor;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.transport.http.HttpManager;
import com.velralio.device.log.collector.transport.http.HttpResponse;
import com.velralio.device.log.collector.update.util.InquilyCode;
import com.velralio.device.log.collector.update.util.LoggingUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;
import com.velralio.device.log.collector.webui.controller.StandardLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ClientProtocolException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

/**
 * 監視アプリとのやり取りを行うクラスです。
 * 
 */
@Service
@Component
public class NotificatorService {
	/**
	 * Run by updateState only for the DISABLED state.
	 */
	private static final String CMD_STOP_NOTIFICATOR = "cscript.exe " + AppData.FOLDER_EXT_RELATIVE_PATH + "stopnotificator.vbs";
	/**
	 * The localhost endpoint formats take the port through %d.
	 */
	private static final String API_V1_DIALOG = "http://localhost:%d/api/v1/dialog";
    private static final String API_V1_DIALOG_TITLE = "title";
	private static final String API_V1_DIALOG_MESSAGE = "message";
	private static final String API_V1_DIALOG_STYLE = "style";
	private static final String API_V1_DIALOG_STYLE_ERROR = "ERROR";
	private static final String API_V1_PROXY = "http://localhost:%d/api/v1/proxy";
	private static final String API_V1_STATE = "http://localhost:%d/api/v1/state";
	private static final String API_V1_STATE_NEW_STATE = "new_state";
	
	private static AppLogger logger = new AppLogger(NotificatorService.class);

	/**
	 * Registered ports with the most recently added first; addNotificator keeps each port listed
	 * at most once.
	 */
	private final LinkedList<Integer> notificators = new LinkedList<Integer>();

	@Autowired
	private HttpManager http;
	
	/**
	 * A LinkedHashSet keeps arrival order and merges equal maps, so the same title, message and
	 * style failing twice are queued once.
	 */
	private final LinkedHashSet<Map<String, String>> errorMessageQueue = new LinkedHashSet<Map<String, String>>();
	
	@Autowired
	private AppData appData;

	@Autowired
	private LoggingUtil updateLogger;

	@Value("${sysman.path.download}")
	private String downloadFragment;

	private static final String PACKAGE_FILE_UPDATE_INI = "update.ini";
	private static final String PACKAGE_FILE_UPDATE_INI_VERSION = "version";

	/**
	 * 通知先を追加します。
	 * @param port 通知先ポート番号
	 */
	public synchronized void addNotificator(int port) {
		StandardLog.info("add notificator: " + port);
		// 重複を避ける
		int index = notificators.indexOf(port);
		if (index != -1) {
		    notificators.remove(index);
		}
		notificators.addFirst(port);

		// The replay runs after the new port is added, so that port is tried too. A message stays
		// queued only if no port accepted it, and ports that fail during the replay are dropped.
		if (errorMessageQueue.size() > 0) {
			List<Map<String, String>> failed = new ArrayList<Map<String, String>>();
			for (Map<String, String> content : errorMessageQueue) {
				int successCount = broadcastRequest(API_V1_DIALOG, content);
				if (successCount == 0) {
					failed.add(content);
				}
			}
			errorMessageQueue.clear();
			errorMessageQueue.addAll(failed);
			if (failed.size() > 0) {
				StandardLog.warn("add notificator: queue broadcast failed for " + failed.size() + " message(s).");
			}
		}
	}

	/**
	 * 通知先をすべて削除します。
	 */
	public synchronized void clearNotificators() {
		StandardLog.info("clear notificators");
		// The state is broadcast before the list is cleared so that the current ports still
		// receive DISCONNECTED.
		updateState(NotificatorState.DISCONNECTED);
		notificators.clear();
	}
	
	/**
	 * Title and message are sent Base64-encoded from UTF-8. The return value is the number of
	 * ports that answered 200, and 0 puts the content in the replay queue.
	 */
	public synchronized int showErrorDialog(String title, String message) {
		StandardLog.info("showing dialog for " + notificators.size() + " user(s).");
		Map<String, String> content = new HashMap<String, String>();
		content.put(API_V1_DIALOG_TITLE, Base64Utils.encodeToString(title.getBytes(StandardCharsets.UTF_8)));
		content.put(API_V1_DIALOG_MESSAGE, Base64Utils.encodeToString(message.getBytes(StandardCharsets.UTF_8)));
		content.put(API_V1_DIALOG_STYLE, API_V1_DIALOG_STYLE_ERROR);
		int successCount = broadcastRequest(API_V1_DIALOG, content);
		if (successCount == 0) {
			errorMessageQueue.add(content);
		}
		return successCount;
	}

	@Async
	public void showErrorDialogAsync(String title, String message) {
		showErrorDialog(title, message);
	}

	public synchronized ProxyInfoModel getProxyInfo() {
		StandardLog.info("ask proxy info from " + notificators.size() + " user(s).");
		// A snapshot array is used so that removing ports inside the loop does not disturb the
		// iteration.
		Integer[] fixedNotificators = notificators.toArray(new Integer[notificators.size()]);
		for (Integer port : fixedNotificators) {
			String url = String.format(API_V1_PROXY, port);
			HttpResponse response = null;
			try {
				response = http.nonProxyHTTP(HttpMethod.GET, url, new HashMap<String, String>(), "");
			} catch (ClientProtocolException e) {
				StandardLog.info("registered port no longer used.", e);
			} catch (IOException e) {
				StandardLog.info("registered port no longer used.", e);
			}
			// Ports are asked newest first, and the first readable 200 answer is returned. An
			// unreadable 200 body is logged, keeps its port and moves on to the next one, while an
			// exception or any other status removes the port. The result is null when no port
			// gives a readable answer.
			if (response != null && response.getStatusCode() == 200) {
				StandardLog.info("answered: " + port);
				String responseBody = response.getEntity();
				StandardLog.debug(responseBody);
				ObjectMapper json = new ObjectMapper();
				try {
					return json.readValue(responseBody, ProxyInfoModel.class);
				} catch (JsonParseException e) {
					StandardLog.info("invalid response.", e);
				} catch (JsonMappingException e) {
					StandardLog.info("invalid response.", e);
				} catch (IOException e) {
					StandardLog.info("invalid response.", e);
				}
			} else {
				StandardLog.info("remove port: " + port);
				notificators.remove(port);
			}
		}
		StandardLog.info("no notificator answered.");
		return null;
	}

	public synchronized void updateState(NotificatorState state) {
		StandardLog.info("update state for " + notificators.size() + " user(s).");
		Map<String, String> content = new HashMap<String, String>();
		content.put(API_V1_STATE_NEW_STATE, state.toString());
		broadcastRequest(API_V1_STATE, content);

		// DISABLED is broadcast first and the stop script runs afterwards; a script failure is
		// only logged.
		if (state == NotificatorState.DISABLED) {
			try {
			    String ret = CmdUtils.cmdExecString(CMD_STOP_NOTIFICATOR, true);
			    StandardLog.info("run stopnotificator: " + ret);
			} catch (IOException e) {
			    StandardLog.info("run stopnotificator failed: "+e.toString());
			}
		}
	}

	@Async
	public void updateStateAsync(NotificatorState state) {
		updateState(state);
	}

	/**
	 * This method is not synchronized. Only "updateOk" and "updateNg" act, and null or any other
	 * value does nothing.
	 */
	public void processUpdatePermission(String updatePermission) {
	  if(updatePermission != null){
	    if("updateOk".equals(updatePermission)) {
          StandardLog.info("updatePermission : ok");

          //usercheck.enabledを0にする
          Path iniPath = appData.getUpdateIniPath();

		  try {
            // A read or write failure ends the method with only a log line, leaving the file as it
            // was before the failing step.
            List<String> lines = Files.readAllLines(iniPath);
            String newIniText = new LinesTextEditor(lines).find(".usercheck.").find("enabled.*").replace("=.*", "=0").toString();
            Files.write(iniPath, newIniText.getBytes(StandardCharsets.UTF_8));
          } catch (IOException e) {
            StandardLog.info("updatePermission ini IO error.");
            return;
          }
        } else if("updateNg".equals(updatePermission)) {
          StandardLog.info("updatePermission : ng");
			
		  String dataTopPath = appData.getDataTopPath();
		  
		  //バージョン
		  String version = null;
		  
		  // The ini file lives under dataTopPath plus the folder from the sysman.path.download
		  // property.
		  Path iniPath = Paths.get(dataTopPath, downloadFragment, PACKAGE_FILE_UPDATE_INI);
		  
		  try (InputStream is = FileUtils.openInputStream(iniPath.toFile())) {
 	        Properties properties = new Properties();

 	        properties.load(is);
 	        
 	        // If the file cannot be read or has no version key, version stays null and is still
 	        // passed to setToBeVersion.
 	        version = properties.getProperty(PACKAGE_FILE_UPDATE_INI_VERSION);
		  } catch (IOException e) {
		    logger.info("update.ini error", e);
          }
          
	      updateLogger.setToBeVersion(version);
		  try {
            // The folder cleared is the literal "download" under dataTopPath. A failure here is
            // only logged, and the reason is still recorded below.
            FileUtils.cleanDirectory(Paths.get(dataTopPath, "download").toFile());
          } catch (IOException e) {
            StandardLog.info("updatePermission clear folder IO error.");
          }
          // The reason must be set before logging() so that it is included in the entry.
          updateLogger.setReason(InquilyCode.UPDATE_ERROR_USERCHECK_NOTACCEPTED);
          updateLogger.logging();
        }
	  }
	}
	
	private int broadcastRequest(String endpointFormat, Map<String, String> content) {
		// The caller holds the instance lock, which guards the removals below.
		Integer[] fixedNotificators = notificators.toArray(new Integer[notificators.size()]);
		int succeeded = 0;
		for (Integer port : fixedNotificators) {
			String endpoint = String.format(endpointFormat, port);
			HttpResponse response = null;
			try {
				Map<String, String> header = new HashMap<String, String>();
				// content is sent as a JSON object of string values, for example
				// {"title":"…","message":"…","style":"ERROR"} for a dialog.
				header.put("Content-Type","application/JSON");
		      ObjectMapper json = new ObjectMapper();
		      String jsonData = json.writeValueAsString(content);
				response = http.nonProxyHTTP(HttpMethod.POST, endpoint, header, jsonData);
			} catch (ClientProtocolException e) {
				logger.error("[E014-01] registered port no longer used.", e);
			} catch (IOException e) {
				logger.error("[E014-01] registered port no longer used.", e);
			}
			// Only 200 answers count. A port is removed whenever response stays null, including
			// when JSON serialization fails, because Jackson's processing exception is an
			// IOException.
			if (response != null && response.getStatusCode() == 200) {
				succeeded++;
			} else {
				StandardLog.info("remove port: " + port);
				notificators.remove(port);
			}
		}
		return succeeded;
	}

}
