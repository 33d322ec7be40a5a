/*
 * Merges the hot folders reported by each installed RIP integration into the application's stored
 * hot folder list. It also pushes the union of the RIPs' device records to the file watchers.
 * initialize runs checkInstalled on every RIP, so it has to come before updatePrinterInfo, which
 * only reads isInstalled. Both loops visit the injected RIPs in Spring's @Order sequence, lowest
 * first.
 */
package com.velralio.device.log.collector.service.rips;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.file.WatcherGroup;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectedRIPService {

	private static AppLogger logger = new AppLogger(ConnectedRIPService.class);

	@Autowired
	private List<ConnectableRIP> connectableRip;

	@Autowired
	private AppData appData;

	@Autowired
	private WatcherGroup watchers;

	public void initialize() {
		List<HotFolderInfoModel> hotfolders = this.appData.getHotFolderInfoList();
		if (hotfolders == null) {
			// Assertion. Did not read appdata properly
			logger.error("Assert error: hotfolder should be loaded from registry before this function call");
			hotfolders = new ArrayList<HotFolderInfoModel>();
		}

		// Keyed by target log folder path. If the stored list holds duplicate paths, the first
		// entry wins.
		Map<String, HotFolderInfoModel> hotfolderMap = hotfolders.stream().collect(
				Collectors.toMap(HotFolderInfoModel::getTargetlogFolderPath, item -> item, (x, y) -> x));

		boolean isHotFolderUpdated = false;
		for (ConnectableRIP rip : this.connectableRip) {
			rip.checkInstalled();
			if (!rip.isInstalled()) {
				continue;
			}

			List<HotFolderInfoModel> ripHotFolders = rip.getHotFolders();

			if (ripHotFolders == null || ripHotFolders.isEmpty()) {
				continue;
			}

			// Set only when an installed RIP reports a non-empty list. Otherwise the stored list
			// is not rewritten.
			isHotFolderUpdated = true;
			// Add the hot folders reported by the RIP
			Map<String, HotFolderInfoModel> ripHotfolderMap = ripHotFolders.stream().map(hf -> {
				// Override ripname from other existing setting
				hf.setRipName(rip.getClass().getSimpleName());
				return hf;
			}).collect(Collectors.toMap(HotFolderInfoModel::getTargetlogFolderPath, item -> item, (x, y) -> x));

			// A RIP's entry replaces a stored one with the same path, and a later RIP replaces an
			// earlier RIP's entry.
			hotfolderMap.putAll(ripHotfolderMap);

		}

		if (isHotFolderUpdated) {
			// Merge hotfolderlist
			List<HotFolderInfoModel> updatedList = hotfolderMap.values().stream().collect(Collectors.toList());
			this.appData.setHotFolderInfoList(updatedList);
		}
	}

	public void updatePrinterInfo() {
		// Deduplicates by IP address across RIPs. addAll does not replace elements already
		// present, so for a shared address the earlier RIP's record is kept.
		HashSet<ConnectableRIP.RipDeviceInfo> devices = new HashSet<>();
		for (ConnectableRIP rip : this.connectableRip) {
			if (!rip.isInstalled()) {
				continue;
			}
			Collection<ConnectableRIP.RipDeviceInfo> deviceInfo = rip.getDeviceInfo();
			devices.addAll(deviceInfo);
		}
		// An empty result leaves the watchers' previous device info in place.
		if (!devices.isEmpty()) {
			this.watchers.setRipDeviceInfo(devices);
		}
	}

	/**
	 * Runs detection and merging first, then the device update that depends on the installed
	 * flags.
	 */
	public void test() {

		this.initialize();

		this.updatePrinterInfo();
	}
}
