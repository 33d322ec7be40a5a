/*
 * Builds the startup list of hot-folder settings from one of two sources. When the folder is null
 * or holds no printer_info.properties, it reads up to ten indexed entries from the registry and
 * then loads the timestamp-conversion settings. When the file exists, it copies each entry and the
 * UTC flag into the registry, prefixes ANARIP folders with the install directory, reloads the
 * timestamp settings and deletes the file, so later starts take the registry branch. Most failures
 * show an async dialog, set a StartupErrorCheck flag and return an empty list.
 */
package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.MainApplication;
import com.velralio.device.log.collector.data.ModuleCode;
import com.velralio.device.log.collector.data.StartupErrorCheck;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;
import com.velralio.device.log.collector.data.repository.TimestampConvertInfoRepository;
import com.velralio.device.log.collector.file.FileUtil;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PrinterInfoUtil {
	private static AppLogger logger = new AppLogger(PrinterInfoUtil.class);
	private static final String FILE_NAME = "printer_info.properties";
	/**
	 * Slots 0 to 9 match the registry names HotFolder_0 to HotFolder_9 and the property keys
	 * i0_hot_folder to i9_hot_folder.
	 */
	private static final int MAX_HOT_FOLDER = 10;
	/**
	 * Registry value whose text becomes the prefix for ANARIP hot-folder paths.
	 */
	private static final String REG_DCM_VAL_INSTALLDIR = "installdir";
	private static final String PROP_NAME_UTC_DATETIME = "utc.datetime";
	/**
	 * 初期化
	 * 
	 * @return ホットフォルダ情報のリスト。
	 */
	public List<HotFolderInfoModel> initialize(String filePath, DialogUtils dialogUtils,
			StartupErrorCheck checker) {
		File propertyFile = null;
		if (filePath != null) {
			propertyFile = new File(filePath + File.separator + FILE_NAME);
		}
		String targetlogFolderPath = null;
		String hotFolderLogType = null;
		String hotFolderCharcode = null;
		List<HotFolderInfoModel> hotFolderList = new ArrayList<>();
		// Keyed by slot index so that specialOperation4ANARIP rewrites the same HotFolder_<i>
		// registry value. It is filled only in the file branch.
		Map<Integer, HotFolderInfoModel> anarips = new HashMap<>();
		if (propertyFile == null || !propertyFile.exists()) {
			// 初回起動でない場合、レジストリから読み込む
			int i;
			for (i = 0; i < MAX_HOT_FOLDER; i++) {
				try {
					// Silent mode: an absent value, or query output that cannot be split, comes
					// back as null without an error log. The check below then skips that slot.
					targetlogFolderPath = RegUtils.getHotFolder(true, i);
					hotFolderLogType = RegUtils.getLogType(true, i);
					hotFolderCharcode = RegUtils.getCharCode(true, i);
				} catch (RegistoryException e) {
					// The top frame is this method, so its position is appended to the module code
					// in the dialog detail.
					StackTraceElement throwableStackTraceElement = new Throwable()
							.getStackTrace()[0];
					dialogUtils.showErrorMessageAsync(
							DialogUtils.LocalizedMessage.E007_REGISTRY_READ_FAILED,
							ModuleCode.M02_STARTUP_HF_INPORT_FROM_REG.getCode() 
							+ e.getMessage() + "-" + throwableStackTraceElement.getLineNumber());
					// One unreadable slot discards the whole list, including slots already read.
					checker.setHotFolderInfoError(true);
					return new ArrayList<>();
				}
				if (targetlogFolderPath != null && !targetlogFolderPath.isEmpty()) {
					hotFolderList.add(new HotFolderInfoModel(targetlogFolderPath,
							hotFolderLogType, hotFolderCharcode));
					logger.debug("read from reg [" + targetlogFolderPath + ", " + hotFolderLogType
							+ ", " + hotFolderCharcode + "]");
				}
			}
			boolean isSuccess = loadTimestampConvertInfoFromRegistory(dialogUtils, checker);
			if (!isSuccess) {
				return new ArrayList<>();
			}
		} else {
			// 初回起動の場合、プロパティファイルから読み込んでレジストリへ書き込む
			Properties fileInfo = null;
			int i;
			try {
				fileInfo = FileUtil.readPropertiesFile(propertyFile.getPath());
				i = 0;
			} catch (IOException e) {
				logger.error("[E008-09] Failed to read properties from file.", e);
				checker.setHotFolderInfoError(true);
				return new ArrayList<>();
			}
			// For example, slot 3 reads i3_hot_folder, i3_hot_folder_log_type and
			// i3_hot_folder_charcode.
			for (i = 0; i < MAX_HOT_FOLDER; i++) {
				targetlogFolderPath = fileInfo.getProperty("i" + Integer.toString(i)
						+ "_hot_folder");
				hotFolderLogType = fileInfo.getProperty("i" + Integer.toString(i)
						+ "_hot_folder_log_type");
				hotFolderCharcode = fileInfo.getProperty("i" + Integer.toString(i)
						+ "_hot_folder_charcode");
				// Missing keys become empty strings, so all ten registry slots are written and
				// blank ones overwrite any older values.
				if (targetlogFolderPath == null) {
					targetlogFolderPath = "";
				}
				if (hotFolderLogType == null) {
					hotFolderLogType = "";
				}
				if (hotFolderCharcode == null) {
					hotFolderCharcode = "";
				}
				try {
					RegUtils.updHotFolder(i, targetlogFolderPath);
					RegUtils.updLogType(i, hotFolderLogType);
					RegUtils.updCharCode(i, hotFolderCharcode);
				} catch (RegistoryException e) {
					StackTraceElement throwableStackTraceElement = new Throwable()
							.getStackTrace()[0];
					dialogUtils.showErrorMessageAsync(
							DialogUtils.LocalizedMessage.E008_REGISTRY_WRITE_FAILED,
							ModuleCode.M01_STARTUP_HF_INPORT_FROM_PRP.getCode() 
							+ e.getMessage() + "-" + throwableStackTraceElement.getLineNumber());
					checker.setHotFolderInfoError(true);
					return new ArrayList<>();
				}
				if (targetlogFolderPath != null && !targetlogFolderPath.isEmpty()) {
					HotFolderInfoModel newitem = new HotFolderInfoModel(
					targetlogFolderPath, hotFolderLogType, hotFolderCharcode);
					hotFolderList.add(newitem);
					// The match is exact and case-sensitive. The same model object sits in both
					// the returned list and the map.
					if("ANARIP".equals(newitem.getHotFolderLogType())) {
						anarips.put(i, newitem);
					}
				}
				logger.debug("read from file [" + targetlogFolderPath + ", " + hotFolderLogType
						+ ", " + hotFolderCharcode + "]");
			}
			// Runs after the raw paths are written. It then overwrites those registry values, and
			// because the objects are shared, the returned list sees the prefixed paths too.
			if(!anarips.isEmpty()) {
				try {
					specialOperation4ANARIP(anarips);
				} catch (RegistoryException e ) {
					StackTraceElement throwableStackTraceElement = new Throwable()
							.getStackTrace()[0];
					dialogUtils.showErrorMessageAsync(
							DialogUtils.LocalizedMessage.E008_REGISTRY_WRITE_FAILED,
							ModuleCode.M01_STARTUP_HF_INPORT_FROM_PRP.getCode() 
							+ e.getMessage() + "-" + throwableStackTraceElement.getLineNumber());
					checker.setHotFolderInfoError(true);
					return new ArrayList<>();
				}
			}
			anarips = null;
			
			// On failure the property file is left in place, so the next start runs this import
			// again.
			boolean isSuccess = importTimestampConvertInfo(dialogUtils, checker, fileInfo);
			if (!isSuccess) {
				return new ArrayList<>();
			}
			try {
				// delete() reports a failure by its result, not by an exception.
				if (!propertyFile.delete()) {
					throw new IOException("cannot delete " + propertyFile);
				}
			} catch (Exception e) {
				logger.error("[E008-12] Failed to delete property file.", e);
				// Unlike the other failures, this one still returns the loaded list.
				checker.setHotFolderInfoError(true);
			}
		}
		return hotFolderList;
	}
	/**
	 * Requires the utc.datetime key. Its text is written to the registry unchanged, and the
	 * repository is then reloaded from the registry, so the file value takes effect only through
	 * the registry.
	 */
	private boolean importTimestampConvertInfo(DialogUtils dialogUtils,
			StartupErrorCheck checker, Properties fileInfo) {
		String useUtc = fileInfo.getProperty(PROP_NAME_UTC_DATETIME);
		if (useUtc == null) {
			logger.error("[E008-09] cannot found useUtc. [" + useUtc + "]");
			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(DialogUtils.LocalizedMessage.E012_NO_TIMESTAMP_SPECIFIED,
					ModuleCode.M18_STARTUP_TIMECONVERT_INPORT_FROM_PRP.getCode() + "E008-09-"
							+ throwableStackTraceElement.getLineNumber());
			// Timestamp failures set the initialize flag, not the hot-folder flag.
			checker.setInitializeError(true);
			return false;
		}

		try {
			RegUtils.updUtcDatetime(useUtc);
		} catch (RegistoryException e) {
			StackTraceElement throwableStackTraceElement = new Throwable()
					.getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(
							DialogUtils.LocalizedMessage.E008_REGISTRY_WRITE_FAILED,
					ModuleCode.M18_STARTUP_TIMECONVERT_INPORT_FROM_PRP.getCode() 
							+ e.getMessage() + "-" + throwableStackTraceElement.getLineNumber());
			checker.setInitializeError(true);
			return false;
		}
		return loadTimestampConvertInfoFromRegistory(dialogUtils,checker);
	}
	/**
	 * Initializes the shared repository held by MainApplication. A registry failure is reported as
	 * a read error; an IOException or NullPointerException is reported as a missing timestamp
	 * setting.
	 */
	private boolean loadTimestampConvertInfoFromRegistory(DialogUtils dialogUtils,
			StartupErrorCheck checker) {

		TimestampConvertInfoRepository timestampinfo = MainApplication
				.getTimestampConvertInfoInstance();
		try {
			timestampinfo.initialize();
			return true;
		} catch (RegistoryException e) {
			StackTraceElement throwableStackTraceElement = new Throwable()
					.getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(
							DialogUtils.LocalizedMessage.E007_REGISTRY_READ_FAILED,
					ModuleCode.M19_STARTUP_TIMECONVERT_INPORT_FROM_REG.getCode() 
							+ e.getMessage() + "-" + throwableStackTraceElement.getLineNumber());
			checker.setInitializeError(true);
			return false;
		} catch (IOException | NullPointerException e) {
			logger.error("[E009-13] cannot convert from useUtcFilename or useUtcLogline.", e);
			StackTraceElement throwableStackTraceElement = new Throwable()
					.getStackTrace()[0];
			dialogUtils.showErrorMessageAsync(
					DialogUtils.LocalizedMessage.E012_NO_TIMESTAMP_SPECIFIED,
					ModuleCode.M18_STARTUP_TIMECONVERT_INPORT_FROM_PRP.getCode() 
							+ "E008-09-" + throwableStackTraceElement.getLineNumber());
			checker.setInitializeError(true);
			return false;
		}
	}
	
	/**
	 * Prefixes each ANARIP path with the installdir registry value, for example install dir C:\App
	 * and folder logs become C:\App\logs, and writes the result back to the same slot. A null map
	 * value throws RegistoryException E008-08. A write failure partway through leaves earlier
	 * slots already prefixed.
	 */
	public void specialOperation4ANARIP(Map<Integer, HotFolderInfoModel> anarips) {
		String installPath = RegUtils.get(REG_DCM_VAL_INSTALLDIR, false);
		Set<Integer> keys = anarips.keySet();
		// A missing or empty install directory leaves the paths relative and raises no error.
		if(installPath == null || installPath.length()<=0) {
			return;
		}
		for (Integer key : keys) {
			HotFolderInfoModel item = anarips.get(key);
			if(item != null ) {
				item.setTargetlogFolderPath(installPath+File.separator+item.getTargetlogFolderPath());
				RegUtils.updHotFolder(key, item.getTargetlogFolderPath());
			} else {
				logger.error("[E008-08] not exist Anarips HotFolderInfoModel of key["
						+ key + "].");
				throw new RegistoryException("E008-08", null);
			}
		}
		return;
	}
}
