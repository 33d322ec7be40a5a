/*
 * Spring service that reads and updates the single stored proxy record and applies it to an AWS
 * SDK client configuration. setProxyInfo merges the fields that differ into the stored record and
 * saves it. stop and saveToReg flush the repository. A static authentication method, shared by all
 * instances, toggles between DIGEST and BASIC and is used by setToClientConfiguration when a user
 * name is set.
 */
package com.velralio.device.log.collector.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.ProxyAuthenticationMethod;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.data.repository.ProxyInfoRepository;
import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.service.core.ServiceBase;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
/**
 * プロキシ設定を保持する。
 */
public class ProxyInfoService extends ServiceBase {

	@Autowired
	ProxyInfoRepository repository;
	/**
	 * Starts as DIGEST; changeProxyMethod flips it together with a JVM-wide system property.
	 */
	private static ProxyAuthenticationMethod method = ProxyAuthenticationMethod.DIGEST;

	@Override
	public void start() {

	}

	@Override
	public void stop() throws BoxException {
		try {
			repository.flush();
		}
		catch (IOException e) {
			throw new BoxException(BoxErrorType.FILE_WRITE_OR_SAVE_ERROR);
		}
	}
	
	@Override
	public void initialize() {
		// なにもしない
	}

	/**
	 * 現在のプロキシ情報を返す。
	 * @return プロキシ情報。見つからない場合はnull。
	 */
	public synchronized ProxyInfoModel getProxyInfo() {
		// Proxy settings are held in the single record with key REC_NO.
		return repository.findOne(ProxyInfoRepository.REC_NO);
	}

	/**
	 * 指定されたプロキシ情報のうち、現在の設定と異なる項目を更新する。
	 */
	public synchronized boolean setProxyInfo(ProxyInfoModel target) {
		boolean isChanged = false;
		ProxyInfoModel current = this.getProxyInfo();
		// Returns false only when no stored record exists. Otherwise it returns true even when
		// nothing changed, and saves only if some field differed.
		if ( current == null ) {
			return false;
		}
		
		// 使用設定
		boolean tIsUse = target.getUseProxy();
		boolean cIsUse = current.getUseProxy();
		if ( cIsUse != tIsUse ) {
			current.setUseProxy(tIsUse);
			isChanged = true;
		}
		
		// アドレス
		String tProxyAddress = target.getAddress();
		String cProxyAddress = current.getAddress();
		// A null address, port or user name in target means "leave unchanged", so these fields
		// cannot be cleared through this method.
		if ( null != tProxyAddress ) {
			if ( null == cProxyAddress || cProxyAddress.equals(tProxyAddress) == false ) {
				current.setAddress(tProxyAddress);
				isChanged = true;
			}
		}
		
		// ポート番号
		Integer tProxyPortNo = target.getPort();
		Integer cProxyPortNo = current.getPort();
		if ( null != tProxyPortNo ) {
			if ( null == cProxyPortNo || cProxyPortNo.equals(tProxyPortNo) == false ) {
				current.setPort(tProxyPortNo);
				isChanged = true;
			}
		}
		
		// ユーザー名
		String tUserName = target.getUserName();
		String cUserName = current.getUserName();
		if ( null != tUserName ) {
			if ( null == cUserName || cUserName.equals(tUserName) == false ) {
				current.setUserName(tUserName);
				isChanged = true;
			}
		}
		
		// パスワード
		String tPass = target.getPassword();
		String cPass = current.getPassword();
		// The password is also skipped when it is empty, so an empty string keeps the stored
		// password.
		if ( null != tPass && "".equals(tPass) == false ) {
			if ( null == cPass || cPass.equals(tPass) == false ) {
				current.setPassword(tPass);
				isChanged = true;
			}
		}
		
		if ( isChanged ) {
			repository.save(current);
		}
		return true;
	}
	
	/**
	 * プロキシ設定をレジストリ・ファイルに保存する。
	 * @throws Exception レジストリに書き込めない場合
	 */
	public void saveToReg() throws Exception {
		repository.flush();
	}
	
	/**
	 * プロキシ認証方式をDIGESTとBASICの間で切り替える。
	 */
	public void changeProxyMethod() {
		if ( method == ProxyAuthenticationMethod.DIGEST ) {
			method = ProxyAuthenticationMethod.BASIC;
			// An empty disabledSchemes lets the JDK use Basic for HTTPS proxy tunneling; setting
			// it to "Basic" disables Basic again.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		}
		else {
			method = ProxyAuthenticationMethod.DIGEST;
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "Basic");
		}

	}

	/**
	 * プロキシ設定をクライアント構成に適用する。
	 *
	 * 有効にする基準は使用設定がtrue、かつ、アドレス、ポートともに設定されていること。
	 * ユーザー名が設定されていれば認証設定が有効になる。
	 */
	public void setToClientConfiguration(ClientConfiguration configuration) {
		ProxyInfoModel pmodel = this.getProxyInfo();
		if ( pmodel == null ) {
			return ;
		}
		boolean isUse = pmodel.getUseProxy();
		// The proxy is applied only when it is enabled and both address and port are set;
		// otherwise configuration is left untouched. Credentials need only a user name, and the
		// password is passed as stored, possibly null.
		if( isUse && (pmodel.getAddress() != null) && (pmodel.getPort() != null) ){
			configuration.setProxyHost(pmodel.getAddress());
			configuration.setProxyPort(pmodel.getPort());

			if ( pmodel.getUserName() != null ) {
				configuration.setProxyAuthenticationMethods(Arrays.asList(method));
				configuration.setProxyUsername(pmodel.getUserName());
				configuration.setProxyPassword(pmodel.getPassword());
			}
		}
	}

	public String toString() {
		ProxyInfoModel pmodel = this.getProxyInfo();
		return pmodel == null ? "null" : pmodel.toString();
	}
}
