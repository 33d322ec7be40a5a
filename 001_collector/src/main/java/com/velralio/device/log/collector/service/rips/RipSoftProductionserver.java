/*
 * Detects the Productionserver RIP from a properties file under the all-users profile. That file
 * names a device info JSON file and lists hot folders. A successful checkInstalled stores both the
 * JSON path, which getDeviceInfo reads, and the filtered hot folder list. Device records come from
 * the JSON's printers entries, each keyed by ip_address and model.
 */
package com.velralio.device.log.collector.service.rips;

import com.amazonaws.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.PrinterInfoUtil;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.data.model.PrinterInfoForColorGATEModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

//Priority is highest
@Component
@Order(1)
public class RipSoftProductionserver implements ConnectableRIP {
	private static AppLogger logger = new AppLogger(RipSoftProductionserver.class);

	@Value("${AllUsersProfile}")
	private String envAllUsersProfile;

	/**
	 * Resolved against the all-users profile. Whether this file exists and can be read is the
	 * first install test.
	 */
	private static final String PRINTER_INFO_LOCATION = "ColorGATE Software\\DataCollector\\printer_info.properties";

	private boolean isInstalled = false;
	private String deviceInfoFilePath;
	private List<HotFolderInfoModel> hotFolders;

	@Override
	public void checkInstalled() {
		Path path = Paths.get(this.envAllUsersProfile, PRINTER_INFO_LOCATION);
		// Each check starts as not installed, so an early return leaves no stale result behind.
		this.isInstalled = false;
		if (!Files.exists(path) || !Files.isReadable(path)) {
			// Productionserver is not installed.
			return;
		}
		PrinterInfoUtil.PrinterInfoProperties prop = null;
		try {
			// A read failure is logged and the RIP stays marked not installed.
			prop = PrinterInfoUtil.PrinterInfoProperties.readPrinterInfoPropertiesFile(path.toString());
		} catch (IOException e) {
			logger.error("[E008-09] Failed to read Productionserver properties from file.", e);
			return;
		}

		this.deviceInfoFilePath = prop.getPrinterInfoFilePath();

		// Both null and empty paths fail. deviceInfoFilePath keeps that value, but isInstalled
		// stays false.
		if (StringUtils.isNullOrEmpty(this.deviceInfoFilePath)) {
			logger.warn("[E008-09] Invalid Productionserver properties. Mandatory device info file path not specified.");
			// Cannot initialize this rip
			return;
		}

		// Reported as installed even if filtering below removes every hot folder.
		// ConnectedRIPService then skips the empty list.
		this.isInstalled = true;

		// Remove hot folder whose path is empty
		this.hotFolders = prop.getHotFolders().stream().filter(hf -> !hf.getTargetlogFolderPath().isEmpty())
				.collect(Collectors.toList());

	}

	@Override
	public boolean isInstalled() {
		return this.isInstalled;
	}

	@Override
	public List<HotFolderInfoModel> getHotFolders() {
		return this.hotFolders;
	}

	@Override
	public Collection<RipDeviceInfo> getDeviceInfo() {
		return getRipDeviceAddrForColorGATE();
	}

	private HashSet<RipDeviceInfo> getRipDeviceAddrForColorGATE() {
		HashSet<RipDeviceInfo> importAddrs = new HashSet<>();

		// Uses the path stored by checkInstalled. ConnectedRIPService only calls getDeviceInfo on
		// RIPs whose isInstalled is true.
		Path file = Paths.get(deviceInfoFilePath);

		// isReadable is also false for a missing file, so both cases log and return an empty set.
		if (!Files.isReadable(file)) {
			logger.error("[E006-09]not exist ColorGATE printer info file.");
			return importAddrs;
		}
		try {
			byte[] bytes = Files.readAllBytes(file);
			String printerInfos = new String(bytes, StandardCharsets.UTF_8);
			// An empty file yields an empty set without invoking Jackson.
			if (!printerInfos.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				PrinterInfoForColorGATEModel printerInfoModel = mapper.readValue(printerInfos,
						PrinterInfoForColorGATEModel.class);
				List<HashMap<String, String>> printerInfoList = printerInfoModel.getPrinters();
				for (HashMap<String, String> printerInfo : printerInfoList) {
					if (printerInfo != null) {
						String ipAddr = printerInfo.get("ip_address");
						String model = printerInfo.get("model");
						if (ipAddr != null && !ipAddr.isEmpty()) {
							importAddrs.add(new RipDeviceInfo(ipAddr, model));
						}
					}
				}
			}
		} catch (IOException e) {
			// Reading and parsing both finish before the loop starts, so on either failure the set
			// is returned empty.
			logger.error("[E006-13]ColorGATE printer info file is illegal.", e);
		}

		return importAddrs;
	}

	public void test() {

	}
}
