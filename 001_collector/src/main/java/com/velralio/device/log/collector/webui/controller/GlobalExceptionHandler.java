/*
 * Spring MVC resolver for exceptions that no handler caught: it marks the MDC "result" as FAILED,
 * then passes the exception to StandardLog.error under code E015-01.
 */
package com.velralio.device.log.collector.webui.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class GlobalExceptionHandler implements HandlerExceptionResolver{

	public ModelAndView resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		ModelAndView model = new ModelAndView();
		
		// Set before logging so the error entry carries the FAILED result.
		MDC.put("result", "FAILED");
		StandardLog.error("[E015-01] Uncaught Exception: ", ex);
		model.setViewName(Location.createRedirectURL("/error/500"));

		return null;
	}
	
}
