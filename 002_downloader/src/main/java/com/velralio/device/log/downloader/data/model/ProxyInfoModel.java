/*
 * Holds proxy settings: a record number that serves as the identifier, a use flag that defaults to
 * false, host, port and login credentials. Plain getters and setters expose each field, and
 * toString renders a one-line summary.
 */
package com.velralio.device.log.downloader.data.model;

public class ProxyInfoModel implements ModelBase<Integer> {
	private Integer recNo = null;
	private Boolean useProxy = false;
	private String address = null;
	private Integer port = null;
	private String  userName = null;
	private String  password =null;
	/**
	 * The identifier required by ModelBase is the record number, which stays null until it is set.
	 */
	public Integer  getId() {
		return recNo;
	}
	public Integer getRecNo() {
		return recNo;
	}

	public void setRecNo(final Integer recNo) {
		this.recNo = recNo;
	}

	/**
	 * @return useProxy
	 */
	public Boolean getUseProxy() {
		return useProxy;
	}

	/**
	 * @param useProxy セットする useProxy
	 */
	public void setUseProxy(Boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * @return address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address セットする address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return port
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * @param port セットする port
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName セットする userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password セットする password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * 現在の設定情報を文字列にして返す
	 * @return 設定情報
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		// useProxy is unboxed here, so it must be non-null; with the default false the result is
		// just proxy_not_use,.
		if (useProxy) {
			// The password is never written. With address h, port 8080 and user u the text is
			// proxy_host[h],proxy_port[8080],proxy_user[u], and null fields print as null.
			result.append("proxy_host[");
			result.append(this.address);
			result.append("],");
			result.append("proxy_port[");
			result.append(this.port);
			result.append("],");
			result.append("proxy_user[");
			result.append(this.userName);
			result.append("],");
		} else {
			result.append("proxy_not_use,");
		}
		return result.toString();
	}

}
