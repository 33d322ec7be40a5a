/*
 * Registers this server with a fixed local endpoint: after an initial delay it posts the server's
 * own port as JSON, retrying with growing waits, then reports the outcome to the calling
 * RegistrationService. Success sets CONNECTED, running out of attempts sets DISABLED, and an
 * interrupt during any wait returns without changing state.
 */
package com.velralio.device.log.notification.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.notification.transport.http.HttpResponse;
import com.velralio.device.log.notification.transport.http.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class RegistrationLogic implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(RegistrationLogic.class);

	private static final String SERVER_ADDRESS = "localhost:80";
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

	@Autowired
	private Environment environment;

	void startRegistration(RegistrationService caller) {
		// Spring Boot sets local.server.port once the embedded server starts; if it is absent,
		// parseInt below throws NumberFormatException.
		String port = environment.getProperty("local.server.port");
		String url = String.format("http://%s%s", SERVER_ADDRESS, REGISTRATION_ENDPOINT);

		logger.info("registering me :" + port);

		Map<String, Integer> content = new HashMap<>();
		content.put("port", Integer.parseInt(port));

		try {
			Thread.sleep((long)(1000 * delaySeconds));
		} catch (InterruptedException e) {
			logger.info("interrupted");
			return;
		}
	
		double interval = intervalSeconds;
		// Backoff trace with retry 3, intervalSeconds 2, multiplier 2: attempt, sleep 2 s,
		// attempt, sleep 4 s, attempt, then stop without a third sleep. A retry of 0 or less skips
		// posting and goes straight to DISABLED.
		for (int i = 0; i < retry; i++) {
			try {
				// A thrown request error is treated the same as a non-200 reply and counts as one
				// failed attempt.
				boolean ret = postJson(url, content);
				if (ret) {
					logger.info("register ok");
					caller.setNotificatorState(NotificatorState.CONNECTED);
					return;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			logger.info("register ng");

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
		caller.setNotificatorState(NotificatorState.DISABLED);
		return;
	}

	private boolean postJson(String endpoint, Map<String, Integer> content) throws ClientProtocolException, IOException {
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/JSON");
		ObjectMapper json = new ObjectMapper();
		String jsonData;
		jsonData = json.writeValueAsString(content);
		HttpResponse response = http.nonProxyHTTPPost(endpoint, header, jsonData);
		// Only status 200 counts as success; other 2xx codes are failures.
		if (response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}

	@Override
	public void run() {

	}

}
