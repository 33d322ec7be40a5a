/*
 * Builds Spring MVC redirect view names: "/error/500" becomes "redirect:/error/500".
 */
package com.velralio.device.log.collector.webui.controller;

/**
 * 遷移先生成時のユーティリティ.
 */
public class Location {
	
	public static String createRedirectURL(String path) {
		return "redirect:" + path;
	}

}
