/*
 * Servlet filter, registered as a Spring component, that logs each request's remote address,
 * servlet path and content length at info level, then passes the request down the chain unchanged;
 * init and destroy do nothing.
 */
package com.velralio.device.log.collector.foranajet.rest;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class RequestFilter implements Filter {

	/** logger */
	private static AppLogger logger = new AppLogger(RequestFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
		try {
			// This is -1 when the length is unknown, so such requests log Len:-1.
			int length = servletRequest.getContentLength();
			String src = servletRequest.getRemoteAddr();

			// Assumes an HTTP request.
			HttpServletRequest r = (javax.servlet.http.HttpServletRequest)servletRequest;

			String path = r.getServletPath();

			logger.info("Src:" + src + " Req:" + path + " Len:" + length);

			// Logging comes first, so a request is logged even when the rest of the chain fails.
			filterChain.doFilter(servletRequest, servletResponse);

		} catch (Exception ex) {
			// Passed on, so that the container logs it and answers with an error status.
			throw ex;
		}
	}
	
	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {

		return;
	}

}
