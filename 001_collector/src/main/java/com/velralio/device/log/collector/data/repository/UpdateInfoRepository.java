/*
 * Derives a device identifier from the first network interface that reports a hardware address.
 * The value is computed once at bean initialization and then returned unchanged by getDcId. If
 * listing the interfaces fails, or no interface has an address, it stays the empty string.
 */
package com.velralio.device.log.collector.data.repository;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Repository;

@Repository
public class UpdateInfoRepository {

	/** ログクラス */
	private static AppLogger logger = new AppLogger(UpdateInfoRepository.class);

	/** MACアドレス */
	private String dcId = "";


	/**
	 * コンストラクタ
	 */
	private UpdateInfoRepository() {
	}


	/**
	 * 初期化処理
	 */
	@PostConstruct
	public void initialize() {
		Enumeration<NetworkInterface> nics;
		try {
			nics = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			logger.debug("get NetworkInterfaces error. [" + e.getMessage() + "]", e);
			dcId = "";
			return;
		}

		// Interfaces are taken in enumeration order. One whose address lookup throws is skipped,
		// and the first non-null address ends the search.
		while (nics.hasMoreElements()) {
			NetworkInterface nic = nics.nextElement();
			StringBuffer s = new StringBuffer();
			byte[] hardwareAddress = null;
			try {
				hardwareAddress = nic.getHardwareAddress();
			} catch (SocketException e) {
				logger.debug("get MacAddress error. [" + e.getMessage() + "]", e);
				continue;
			}
			if (hardwareAddress != null) {
				for (byte b: hardwareAddress) {
					// 区切り文字なしの大文字16進2桁で連結する
					s.append(String.format("%02X", b));
				}
				// For example, the bytes 0x0A and 0x1B give "0A1B".
				dcId = s.toString();
				logger.debug("get dcId. [" + dcId + "]");
				return;
			}
		}
		logger.debug("not found dcId. [" + dcId + "]");
	}


	/**
	 * MACアドレスを取得する
	 * @return MACアドレス
	 */
	public String getDcId() {
		return dcId;
	}
}
