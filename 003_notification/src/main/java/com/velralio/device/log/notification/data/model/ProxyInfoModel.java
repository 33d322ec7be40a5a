/*
 * Holds one record of proxy settings: whether a proxy is used, its host and port, and optional
 * credentials, keyed by recNo. getId returns recNo, which satisfies ModelBase. The three-argument
 * constructor sets only the connection part and leaves recNo, userName and password null. toString
 * gives a one-line summary for logs. When the proxy is on, the summary includes the host, port and
 * user but never the password.
 */
package com.velralio.device.log.notification.data.model;

/**
 * Proxy設定情報テーブル
 */
public class ProxyInfoModel implements ModelBase<Integer> {
    /**
     * The record number doubles as the model id; it stays null until setRecNo is called.
     */
    private Integer recNo = null;

    /**
     * Defaults to false, so a model built with the no-argument constructor prints as proxy_not_use
     * until setUseProxy(true) is called.
     */
    private Boolean useProxy = false;
    private String address = null;
    private Integer port = null;
    private String userName = null;
    private String password = null;

    public ProxyInfoModel() {
    }

    /**
     * Leaves userName and password null; set them separately when the proxy needs authentication.
     */
    public ProxyInfoModel(Boolean useProxy, String address, Integer port) {
        this.useProxy = useProxy;
        this.address = address;
        this.port = port;
    }

    @Override
    public Integer getId() {
        return this.recNo;
    }

    public Integer getRecNo() {
		return recNo;
	}

	public void setRecNo(Integer recNo) {
		this.recNo = recNo;
	}

	public Boolean getUseProxy() {
		return useProxy;
	}

	public void setUseProxy(Boolean useProxy) {
		this.useProxy = useProxy;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
    public String toString(){
        StringBuffer result = new StringBuffer();

        // Unboxes useProxy. For example, true, proxy.local, 3128 with no user gives
        // proxy_host[proxy.local],proxy_port[3128],proxy_user[null], and every branch ends with a
        // trailing comma.
        if(useProxy){
            result.append("proxy_host[");
            result.append(address);
            result.append("],");
            result.append("proxy_port[");
            result.append(port);
            result.append("],");
            result.append("proxy_user[");
            result.append(userName);
            result.append("],");
        }
        else{
            result.append("proxy_not_use,");
        }

        return result.toString();
    }
}
