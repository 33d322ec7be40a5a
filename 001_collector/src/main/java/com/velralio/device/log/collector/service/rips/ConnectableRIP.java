/*
 * Declares what each RIP integration provides: a detection step, the installed flag and hot
 * folders that step finds, and the devices the RIP knows, as RipDeviceInfo values.
 */
package com.velralio.device.log.collector.service.rips;

import com.velralio.device.log.collector.data.model.HotFolderInfoModel;

import java.util.Collection;
import java.util.List;

public interface ConnectableRIP {

	void checkInstalled();

	boolean isInstalled();

	List<HotFolderInfoModel> getHotFolders();

	Collection<RipDeviceInfo> getDeviceInfo();

	/**
	 * Device record whose identity is its IP address alone. Two records with the same address but
	 * different models are equal, so a HashSet keeps whichever was added first.
	 */
	public static class RipDeviceInfo {

		private String ipAddress;
		private String model;

		@Override
		public int hashCode() {
			return this.ipAddress.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			// A record with no address equals nothing but itself.
			if (this.ipAddress == null || !(obj instanceof RipDeviceInfo)) {
				return false;
			}
			RipDeviceInfo target = (RipDeviceInfo) obj;
			return this.ipAddress.equals(target.getIpAddress());
		}

		public String getIpAddress() {
			return this.ipAddress;
		}

		public String getModel() {
			return this.model;
		}

		public void setIpAddress(final String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public void setModel(final String model) {
			this.model = model;
		}

		public RipDeviceInfo() {

		}

		public RipDeviceInfo(final String ipAddress, final String model) {
			this.ipAddress = ipAddress;
			this.model = model;
		}
	}

}
