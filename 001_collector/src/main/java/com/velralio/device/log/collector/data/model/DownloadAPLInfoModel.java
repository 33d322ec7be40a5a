/*
 * Carries the settings for a download: a list of S3 path forms for update files, an update timing,
 * a mail address, proxy settings and a nested credential block, with Lombok @Data generating the
 * accessors. setCredential fills that block from one AWS credentials object and the matching
 * AuthService values.
 */
package com.velralio.device.log.collector.data.model;

import com.amazonaws.auth.AWSCredentials;
import com.velralio.device.log.collector.service.AuthService;

import java.util.List;

import lombok.Data;

@Data
public class DownloadAPLInfoModel {

    @Data
    public class CredentialInfo {
        private String accessKey;
        private String secretAccessKey;
        private String userPoolId;
        private String clientId;
        private String idProviderName;
        private String idPoolId;
        private String pingUrl;
        private String authUrl;
    }

    /**
     * Builds a new CredentialInfo only when credentials is non-null; otherwise the earlier
     * credential, or null, stays. auth is dereferenced on that path, so it must be non-null
     * whenever credentials is. idProviderName is filled from getIdentityToken().
     */
    public void setCredential(AWSCredentials credentials, AuthService auth) {
        if (credentials != null) {
            this.credential = new CredentialInfo();
            this.credential.accessKey = credentials.getAWSAccessKeyId();
            this.credential.secretAccessKey = credentials.getAWSSecretKey();
            this.credential.userPoolId = auth.getUserPoolId();
            this.credential.clientId = auth.getClientId();
            this.credential.idProviderName = auth.getIdentityToken();
            this.credential.idPoolId = auth.getIdentityPoolId();
            this.credential.pingUrl = auth.getAuthServerPingUrl();
            this.credential.authUrl = auth.getAuthServerUrl();
        }
    }
    private List<AuthService.S3PathForm> updateFiles;
    private int updateTiming;
    private String mailAddress;
    private CredentialInfo credential;
    private ProxyInfoModel proxyInfo;
}
