/*
 * Sign-up data keyed by a record number that starts at 0; Lombok @Data generates the accessors.
 */
package com.velralio.device.log.downloader.data.model;

import lombok.Data;

/**
 * サインアップ情報
 */
@Data
public class SignInfoModel implements ModelBase<Integer>{
    private Integer recNo = 0;
    private String mailAddress = null;
    private String shopID = null;
    private String updateToken = null;

    @Override
    public Integer getId() {
        return recNo;
    }

    /**
     * Signed up means only that a mail address is set, even an empty one.
     */
    public boolean isSignuped() {
        boolean ret = false;
        if(mailAddress != null) { ret = true;}
        return ret;
    }
}
