/*
 * Drives the notificator's state and its registration with a local server. setNotificatorState
 * acts only on a real change: entering DISCONNECTED or UPDATE_PERMISSION_NOTIFYING starts an
 * asynchronous registration through the self proxy, and DISABLED ends the process.
 * startRegistration posts this server's port, plus an optional permission result, with delayed
 * retries and feeds the outcome back as CONNECTED or DISABLED.
 */
package com.velralio.device.log.notification.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.notification.common.util.DataCollectorConfiguration;
import com.velralio.device.log.notification.transport.http.HttpResponse;
import com.velralio.device.log.notification.transport.http.HttpUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class RegistrationService {

	/**
	 * Relative path, resolved against the process working directory and reread on every state
	 * change.
	 */
	private final static String CONFIG_INI_PATH = ".\\config.ini";
	private static Logger logger = LoggerFactory.getLogger(RegistrationService.class);
	private static final String SERVER_ADDRESS = "localhost:"; 
	private static final String REGISTRATION_ENDPOINT = "/api/v1/notificator";

	@Autowired
	private HttpUtils http;

	@Value("${notificator.registration.retry}")
	private int retry;
	//action interval
	@Value("${notificator.registration.intervalSeconds}")
	private double intervalSeconds;
	@Value("${notificator.registration.intervalMultiplier}")
	private double intervalMultiplier;
	//firstDelay
	@Value("${notificator.registration.delaySeconds}")
	private double delaySeconds;

	/**
	 * Starts as DISABLED, so an initial setNotificatorState(DISABLED) is a no-op and does not
	 * exit.
	 */
	private NotificatorState currentState = NotificatorState.DISABLED;

	@Autowired
	Environment environment;

	/** This service through its proxy, so that startRegistration runs @Async apart from its caller. */
	@Autowired
	@Lazy
	private RegistrationService self;

	public void setNotificatorState(NotificatorState state){
		if(!state.equals(currentState)){
			currentState = state;

			// The port read from config.ini selects the server to register with; the rest of the
			// URL is fixed.
			DataCollectorConfiguration config = DataCollectorConfiguration.loadConfiguration(Paths.get(CONFIG_INI_PATH));

			switch(state){
			case DISCONNECTED:
				self.startRegistration(null, config.getSystemPort());
				break;
			case UPDATE_PERMISSION_NOTIFYING:
				// The permission result must already be stored on this constant before the state
				// is set, since it is read here.
				self.startRegistration(state.getUpdatePermissionResult(), config.getSystemPort());
				break;
			case DISABLED:
				// Exits with status 0 whether reached by a failed registration or a direct call.
				System.exit(0);
				break;
			default:
				break;
			}
		}
	}

	@Async
	public void startRegistration(String updatePermission, int serverPort) {
		String port = environment.getProperty("local.server.port");
		// SERVER_ADDRESS ends in a colon, so serverPort 8080 yields host localhost:8080 followed
		// by the endpoint path.
		String url = String.format("http://%s%d%s", SERVER_ADDRESS, serverPort, REGISTRATION_ENDPOINT);

		logger.info("registering me :" + port);

		Map<String, Object> content = new HashMap<>();
		content.put("port", Integer.parseInt(port));
		// When no permission result is given the key is left out entirely rather than sent as
		// null.
		if(updatePermission != null)
			content.put("updatePermission", updatePermission);

		try {
			Thread.sleep((long)(1000 * delaySeconds));
		} catch (InterruptedException e) {
			logger.info("interrupted");
			return;
		}

		double interval = intervalSeconds;
		for (int i = 0; i < retry; i++) {
			try {
				boolean ret = postJson(url, content);
				if (ret) {
					logger.info("register ok");
					// Called directly rather than through self; CONNECTED triggers no further
					// action.
					setNotificatorState(NotificatorState.CONNECTED);
					return;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			logger.info("register ng");

			// The last attempt skips the wait so failure is reported at once; each earlier failure
			// waits intervalSeconds times intervalMultiplier raised to the attempt index.
			if (i == retry - 1) {
				break;
			}
			try {
				Thread.sleep((long) (1000 * interval));
				interval *= intervalMultiplier;
			} catch (InterruptedException e) {
				logger.info("interrupted");
				return;
			}
		}

		logger.error("registration failed.");
		setNotificatorState(NotificatorState.DISABLED);
	}

	private boolean postJson(String endpoint, Map<String, Object> content) throws ClientProtocolException, IOException {
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/JSON");
		ObjectMapper json = new ObjectMapper();
		String jsonData;
		jsonData = json.writeValueAsString(content);
		HttpResponse response = http.nonProxyHTTPPost(endpoint, header, jsonData);
		// Only 200 counts; other 2xx codes or a thrown request error count as a failed attempt.
		if (response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}

	public NotificatorState getCurrentState(){
		return currentState;
	}
}
