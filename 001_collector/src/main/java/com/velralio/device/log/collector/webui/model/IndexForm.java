/*
 * Holds the values entered on an index form as Lombok-generated bean properties: proxy use,
 * address and port, credentials, a monitored device address with its SNMP community name, ten
 * TypeF device addresses, a DC-ID and a mail address. Every constraint here belongs to the Signup
 * or ProxyInfo group, so validating without naming a group checks none of them. Signup checks only
 * mailAddress, and ProxyInfo checks only proxyAddress and proxyPortNo; all other fields accept any
 * value, null included.
 */
package com.velralio.device.log.collector.webui.model;

import com.velralio.device.log.collector.validator.ByteSize;
import com.velralio.device.log.collector.validator.NotBlankAfterTrim;

import java.io.Serializable;

import javax.validation.constraints.Digits;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class IndexForm implements Serializable {
    
    /**
     * プロキシの適用有無
     * */
    private boolean isUseProxy = false;
    
    /**
     * プロキシサーバーのアドレス
     */
    @NotEmpty(groups = {ProxyInfo.class}, message = "proxyAddress.empty")
    @NotBlankAfterTrim(groups = {ProxyInfo.class}, message="proxyAddress.empty")
    private String proxyAddress = null;
    
    /**
     * プロキシサーバーのポート
     */
    @NotEmpty(groups = {ProxyInfo.class}, message = "proxyPort.empty")
    @NotBlankAfterTrim(groups = {ProxyInfo.class}, message="proxyPort.empty")
    @Digits(groups = {ProxyInfo.class}, integer=5, fraction=0, message="proxyPort.invalid")
    private String proxyPortNo = null;
    
    /**
     * ユーザ名
     */
    private String userName = null; 
    
    /**
     * パスワード
     */
    private String password = null;
    
    /**
     * 監視対象装置アドレス
     */
    private String deviceaddress = null;
    
    /**
     * SNMPコミュニティ名
     */
    private String snmpCommunityname = null;
    
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress01 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress02 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress03 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress04 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress05 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress06 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress07 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress08 = null;
    /**
     * TypeF装置アドレス
     */
    private String typeFdeviceaddress09 = null;
    /**
     * TypeF装置アドレス
     */  
    private String typeFdeviceaddress10 = null;
    
    /**
     * DC-ID
     */
    private String dcId = null;
    
    /**
     * メールアドレス
     */
    @NotEmpty(groups = {Signup.class}, message = "mailAddress.empty")
    @ByteSize(groups = {Signup.class}, max = 256, message = "mailAddress.toolong")
    @Email(groups = {Signup.class}, message = "mailAddress.invalid")
    @NotBlankAfterTrim(groups = {Signup.class}, message = "mailAddress.empty")
    private String mailAddress = null;
    
    /**
     * メールアドレスのValidationタイプ
     */
    public static interface Signup {
      //mailAddressだけのValidate
    }
    /**
     * Validation group for the proxy settings: both fields must be non-empty, and the port string
     * must be an integer of at most five digits with no fraction, so "8080" passes while "123456"
     * or "80.5" fail with proxyPort.invalid.
     */
    public static interface ProxyInfo {
    // ProxyInfoだけのValidate
  }

}
