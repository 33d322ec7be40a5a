/*
 * Groups three strings that describe a watched folder on the device: the log folder path, its log
 * type and its character code. The single constructor supplies all three, and setters can replace
 * them. It does not implement ModelBase, so it has no id and no counter.
 */
package com.velralio.device.log.collector.data.model;

/**
 * 機器本体HOTFolder管理テーブル
 */
public class HotFolderInfoModel {
	private String targetlogFolderPath = null;
	private String hotFolderLogType    = null;
	private String hotFolderCharcode   = null;

	public HotFolderInfoModel(String targetlogFolderPath,String hotFolderLogType,String hotFolderCharcode)
	{
		this.targetlogFolderPath = targetlogFolderPath;
		this.hotFolderLogType = hotFolderLogType;
		this.hotFolderCharcode = hotFolderCharcode;
	}


	public String getTargetlogFolderPath() {
		return this.targetlogFolderPath;
	}
	public void setTargetlogFolderPath(final String targetlogFolderPath) {
		this.targetlogFolderPath = targetlogFolderPath;
	}
	public String getHotFolderLogType() {
		return this.hotFolderLogType;
	}
	public void setHotFolderLogType(final String hotFolderLogType) {
		this.hotFolderLogType = hotFolderLogType;
	}
	public String getHotFolderCharcode() {
		return this.hotFolderCharcode;
	}
	public void setHotFolderCharcode(final String hotFolderCharcode) {
		this.hotFolderCharcode = hotFolderCharcode;
	}


}
