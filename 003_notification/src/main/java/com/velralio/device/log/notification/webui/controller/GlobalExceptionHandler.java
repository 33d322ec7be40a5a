/*
 * Catches exceptions that escape Spring MVC handlers, sets the MDC result to FAILED and logs the
 * exception through StandardLog at error level.
 */
package com.velralio.device.log.notification.webui.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class GlobalExceptionHandler implements HandlerExceptionResolver {

    /**
     * 未キャッチ例外を共通ログにログ出力する.
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
            Exception ex) {

        MDC.put("result", StandardLog.RESULT_FAILED);
        StandardLog.error("Uncaught Exception: ", ex);
        // Returning null tells Spring that no view was chosen, so other resolvers or the default
        // error handling still process the exception.
        return null;
    }

}
