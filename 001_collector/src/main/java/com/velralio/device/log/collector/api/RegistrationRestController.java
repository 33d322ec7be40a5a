/*
 * Exposes two HTTP endpoints under /api/v1/: one for a client to register its listening port, and
 * one to ask the collector to change state or stop. The registration handler flushes and closes
 * the response before doing its work, so the caller is answered before the port and permission
 * reach NotificatorService. The terminate handler maps a type string to a NotificatorState and
 * then either updates the service state or clears the notificators and exits the process.
 */
package com.velralio.device.log.collector.api;

import com.velralio.device.log.collector.service.NotificatorService;
import com.velralio.device.log.collector.service.NotificatorState;
import com.velralio.device.log.collector.webui.controller.StandardLog;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * ALSになるべく早く結果を返すための登録APIです.
 */
@RestController
@RequestMapping("/api/v1/")
public class RegistrationRestController {
	
	/**
	 * Holds the same value as the class-level mapping path.
	 */
	public static final String BASE_URL = "/api/v1/";
	
	@Autowired
	private NotificatorService notificationService;
	
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	public static class Request {

		/** ALSの待ち受けポート */
		private int port;

		/** 【省略可】プリンタ情報更新通知権限 */
		private String updatePermission;

	}
	
	/**
	 * Accepts both POST and PUT with a JSON body bound to Request; the method returns nothing, so
	 * the response body stays empty.
	 */
	@RequestMapping(
		method = { RequestMethod.POST, RequestMethod.PUT },
		value = "notificator",
		consumes = { "application/json" }
	)
    public void addNotificator(HttpServletResponse res, @RequestBody Request request) {
		StandardLog.info("api:v1:PUT notificator");
		
		try {
			// Flushing and closing the writer commits the empty response now, so the caller gets
			// its reply before registration runs; an IO failure here is only logged, and
			// registration still goes ahead.
			res.getWriter().flush();
			res.getWriter().close();
		} catch (IOException ex) {
			StandardLog.warn("api:v1:PUT notificator Ignoring IO error", ex);
		}
		
		notificationService.addNotificator(request.port);
		StandardLog.info("api:v1:PUT updatePermission : " + ((request.updatePermission == null) ? "null" : request.updatePermission));
		// updatePermission is optional, so it may be null here, and it is passed on unchanged.
		notificationService.processUpdatePermission(request.updatePermission);
	}
	
	@RequestMapping(
			method = RequestMethod.POST,
			value = "terminate")
	public void terminate(String type) {
		StandardLog.info("api:v1:POST terminate " + type);
		// An unknown type gives null, and the request is then ignored.
		NotificatorState notificatorState = NotificatorState.fromString(type);
		
		if (notificatorState == null) {
			return;
		}
		
		switch (notificatorState) {
			case DISABLED:
				notificationService.updateState(notificatorState);
				break;
			case DISCONNECTED:
				notificationService.clearNotificators();
				// Exiting runs the shutdown hooks, which close the Spring context and so call
				// MainApplication.exit to stop the other components.
				System.exit(0);
				break;
			// Any other state is accepted but does nothing.
			default:
				break;
		}
	}
}
