/*
 * Detects AnaRIP through its uninstall registry entries and, when it is found, reports one fixed
 * hot folder under the all-users profile. Device records come from an XML file read in each folder
 * that sits beside the public user folder. Every Ethernet connection in that file becomes a
 * RipDeviceInfo. checkInstalled fills the list that getHotFolders returns. getDeviceInfo does not
 * depend on it and reads the files again on each call.
 */
package com.velralio.device.log.collector.service.rips;

import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.data.model.HotFolderInfoModel;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
@Order(2)
public class RipSoftAnaRIP implements ConnectableRIP {

	private static final String CHARCODE = "US-ASCII";

	private static final String LOGTYPE = "ANARIP";

	private static final String REGKEY_ANA_RIP = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\AnaRIP";

	private static final String REGKEY_ANA_RIP_WOW6432 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\AnaRIP";

	private static final String DISPLAY_VERSION = "DisplayVersion";

	private static final String HOTFOLDER_PATH_FRAGMENT = "AnaRIP\\Logs";

	@Value("${public:}")
	private String envPublic;

	@Value("${AllUsersProfile}")
	private String envAllUsersProfile;

	/**
	 * Joined to each user folder by plain string concatenation, so any separator has to be part of
	 * this value.
	 */
	@Value("${dc.networkdevice.target.import.userfolder.subpath}")
	private String deviceInfoFolderPath;

	private boolean isInstalled = false;

	/**
	 * Null until a check finds AnaRIP. Each successful check replaces it with a new one-element
	 * list.
	 */
	private List<HotFolderInfoModel> hotFolders = null;

	@Override
	public void checkInstalled() {

		// A DisplayVersion value under either the native key or the 32-bit WOW6432Node key counts
		// as installed.
		this.isInstalled = RegUtils.isExist(DISPLAY_VERSION, REGKEY_ANA_RIP)
				|| RegUtils.isExist(DISPLAY_VERSION, REGKEY_ANA_RIP_WOW6432);

		if (this.isInstalled) {
			this.hotFolders = new ArrayList<>();
			// Paths.get adds the separator, e.g. a profile of C:\ProgramData gives
			// C:\ProgramData\AnaRIP\Logs.
			String path = Paths.get(this.envAllUsersProfile, HOTFOLDER_PATH_FRAGMENT).toString();
			this.hotFolders.add(new HotFolderInfoModel(path, LOGTYPE, CHARCODE));
		}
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
		List<String> userDirList = getUserDirList();
		// All user folders feed one set, so an IP address found under several users keeps the
		// first record read.
		if (!userDirList.isEmpty()) {
			HashSet<RipDeviceInfo> importAddrs = new HashSet<>();
			for (String userDir : userDirList) {
				addRipDeviceIpAddrs(userDir + this.deviceInfoFolderPath, importAddrs);
			}
			return importAddrs;
		} else {
			return new HashSet<>();
		}
	}

	private void addRipDeviceIpAddrs(final String printerInfoPath, HashSet<RipDeviceInfo> importAddrs) {
		SAXReader reader = new SAXReader();
		Document doc = null;
		try {
			// Do not resolve external entities or DTDs from user-writable files
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If the parser rejects a feature, this user folder contributes nothing and the others
			// are still read.
			return;
		}
		try {
			doc = reader.read(printerInfoPath);
		} catch (DocumentException e) {
			// A missing or malformed file is skipped without logging.
			return;
		}

		Element rootE = doc.getRootElement();

		// The trailing /.. selects each second element whose ConnectionType child reads kEthernet.
		// Its Type and Connection children are read below.
		List<?> etherConnections = rootE.selectNodes(".//item/second/ConnectionType[text()='kEthernet']/..");
		if (etherConnections == null) {
			return;
		}

		for (Object obj : etherConnections) {
			if (!(obj instanceof Element)) {
				continue;
			}

			Element elem = (Element) obj;
			// Type is stored as the model and the Connection text is taken as the IP address.
			String type = elem.element("Type").getStringValue();
			String ipaddr = elem.element("Connection").getStringValue();

			RipDeviceInfo info = new RipDeviceInfo(ipaddr, type);
			importAddrs.add(info);
		}
	}

	@NotNull
	private List<String> getUserDirList() {
		// Gets the public folder
		List<String> userDirList = new ArrayList<String>();
		// User folders are the directories inside the public folder's parent, e.g. a public folder
		// of C:\Users\Public yields every subdirectory of C:\Users, Public included.
		File publicDir = new File(this.envPublic);
		// Gets the parent folder
		File parentDir = publicDir.getParentFile();
		// With no parent, or a listing that returns null, the result is an empty list rather than
		// null.
		if (parentDir != null) {
			// Gets the user folder
			File[] userDirectories = parentDir.listFiles();
			if (userDirectories != null) {
				for (File userDir : userDirectories) {
					if (userDir.isDirectory()) {
						userDirList.add(userDir.getAbsolutePath());
					}
				}
			}
		}
		return userDirList;
	}

	public void test() {

	}
}
