/*
 * A servlet filter that fills the logging MDC for each request before passing it on. It stores the
 * client IP, a fixed app name, the User-Agent, the HTTP method, the URI, a SUCCESS result and the
 * start time. AccessLog and StandardLog later read these values, and updateRuntime derives elapsed
 * time from the start time. It writes an ACCESS line for each request except static resources.
 */
package com.velralio.device.log.notification.webui.controller;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;

public class HttptRequestFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes HTTP requests; any other ServletRequest would throw ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // http リクエストに関連するフィールド値を共通ログ出力対象に設定する。
        MDC.put(StandardLog.IP_ADDRESS, httpRequest.getRemoteAddr());
        MDC.put(StandardLog.APP_NAME, "service");
        // getHeader returns null when the client sends no User-Agent.
        MDC.put(StandardLog.AGENT, httpRequest.getHeader("User-Agent"));
        MDC.put(StandardLog.METHOD, httpRequest.getMethod());
        MDC.put(StandardLog.ACTION, httpRequest.getRequestURI());
        // 処理結果の初期値として SUCCESS を設定する。
        MDC.put(StandardLog.RESULT, StandardLog.RESULT_SUCCESS);
        // start_timeを設定しアクセスログ使い共通ログにも設定しておく。
        MDC.put(StandardLog.START_TIME, Long.toString(System.currentTimeMillis()));

        // 静的リソースのリクエストはログの出力対象としない。
        String url = httpRequest.getRequestURI();
        // This is a substring match anywhere in the URI, so both "/app/js/main.js" and
        // "/api/css/x" count as static and are not logged.
        boolean isStaticResource = url.contains("/js/") || url.contains("/css/") || url.contains("/images/");
        if (!isStaticResource) {
            AccessLog.info("ACCESS");
        }

        // The chain runs for every request, static or not; only the ACCESS line is skipped.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {}

}
