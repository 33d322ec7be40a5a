/*
 * Manages the single stored proxy record and turns it into AWS SDK client settings. setProxyInfo
 * merges only the changed fields into the stored row, and setToClientConfiguration copies host,
 * port and optional credentials into a ClientConfiguration. The proxy authentication method is a
 * static field shared by all instances. It starts as DIGEST, and DownloadService flips it with
 * changeProxyMethod after an HTTP 407.
 */
package com.velralio.device.log.downloader.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.ProxyAuthenticationMethod;
import com.velralio.device.log.downloader.data.model.ProxyInfoModel;
import com.velralio.device.log.downloader.data.repository.ProxyInfoRepository;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxyInfoService {
	
	@Autowired ProxyInfoRepository repository;
	private static ProxyAuthenticationMethod method = ProxyAuthenticationMethod.DIGEST;
	
	public synchronized ProxyInfoModel getProxyInfo(){
		// Proxy settings live in the single row with id REC_NO.
		return repository.findOne(ProxyInfoRepository.REC_NO);
	}
	
	/**
	 * Fields that are null in the target keep their stored values, and so does an empty password.
	 * For example, target {useProxy=true, port=8080, others null} over stored {false, port 3128}
	 * turns on the proxy and sets the port while keeping the address. Returns false only when no
	 * record is stored; otherwise it returns true, even if nothing changed.
	 */
	public synchronized boolean setProxyInfo(ProxyInfoModel target){
		boolean isChanged = false;
		ProxyInfoModel current = getProxyInfo();
		if(current == null){
			return false;
		}
		boolean tIsUse = target.getUseProxy();
		boolean cIsUse = current.getUseProxy();
		if(cIsUse != tIsUse){
			current.setUseProxy(tIsUse);
			isChanged = true;
		}
		String tProxyAddress = target.getAddress();
		String cProxyAddress = current.getAddress();
		if(null != tProxyAddress && (null == cProxyAddress || !cProxyAddress.equals(tProxyAddress))){
			current.setAddress(tProxyAddress);
			isChanged = true;
		}
		Integer tProxyPortNo = target.getPort();
		Integer cProxyPortNo = current.getPort();
		if(null != tProxyPortNo && (null == cProxyPortNo || !cProxyPortNo.equals(tProxyPortNo))){
			current.setPort(tProxyPortNo);
			isChanged = true;
		}
		String tUserName = target.getUserName();
		String cUserName = current.getUserName();
		if(null != tUserName && (null == cUserName || !cUserName.equals(tUserName))){
			current.setUserName(tUserName);
			isChanged = true;
		}
		String tPass = target.getPassword();
		String cPass = current.getPassword();
		if(null != tPass && !"".equals(tPass) && (null == cPass || !cPass.equals(tPass))){
			current.setPassword(tPass);
			isChanged = true;
		}
		// The row is written only if at least one field actually changed.
		if(isChanged){
			repository.save(current);
		}
		return true;
	}
	
	/**
	 * Not synchronized: it changes the static method field and a JVM-wide system property that
	 * every HTTP tunnel in the process reads.
	 */
	public void changeProxyMethod(){
		if(method == ProxyAuthenticationMethod.DIGEST){
			method = ProxyAuthenticationMethod.BASIC;
			// Clearing the JDK's list of disabled tunneling schemes allows Basic authentication
			// for HTTPS through the proxy; the other branch disables Basic again.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		}else{
			method = ProxyAuthenticationMethod.DIGEST;
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "Basic");
		}
	}

	public void setToClientConfiguration(ClientConfiguration configuration){
		ProxyInfoModel pmodel = getProxyInfo();
		if(pmodel == null){return;}
		boolean isUse = pmodel.getUseProxy();
		// Without useProxy, an address and a port, the configuration is left without a proxy.
		if(!isUse || (pmodel.getAddress() == null || pmodel.getPort() == null)){return;}
		configuration.setProxyHost(pmodel.getAddress());
		configuration.setProxyPort(pmodel.getPort());
		// Credentials and the current method are set only when a user name is stored; the password
		// is passed as stored, even if it is null.
		if(pmodel.getUserName() == null){return;}
		configuration.setProxyAuthenticationMethods(Arrays.asList(method));
		configuration.setProxyUsername(pmodel.getUserName());
		configuration.setProxyPassword(pmodel.getPassword());
	}
	
	@Override
	public String toString(){
		ProxyInfoModel pmodel = getProxyInfo();
		return pmodel==null?"null":pmodel.toString();
	}
	
}
