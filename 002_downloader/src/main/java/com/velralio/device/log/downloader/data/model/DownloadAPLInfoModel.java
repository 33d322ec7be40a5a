/*
 * Holds the update request for the downloader: S3 path forms to update, an update timing value, a
 * mail address, credential fields and proxy settings. Lombok @Data generates the accessors,
 * equals, hashCode and toString.
 */
package com.velralio.device.log.downloader.data.model;

import com.velralio.device.log.downloader.service.AuthService;

import java.util.List;

import lombok.Data;

@Data
public class DownloadAPLInfoModel {

    private List<AuthService.S3PathForm> updateFiles;
    private int updateTiming;
    private String mailAddress;
    private CredentialInfo credential;
    private ProxyInfoModel proxyInfo;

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
}
