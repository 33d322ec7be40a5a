/*
 * Holds the serial number a device sends, as a bean checked by Bean Validation: it must be
 * non-blank and at most 32 characters, else the given message key is reported.
 */
package com.velralio.device.log.collector.foranajet.rest.entity;

import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.Length;

/**
 * デバイス方向 受信データに関する情報
 *
 */
public class DeviceInfoReqEntity implements BasicEntity {

	/**
	 * The two checks are independent, so a null or blank value fails NotBlank and a 33-character
	 * value fails only Length.
	 */
	@NotBlank(message = "error.serialno.blank")
	@Length(max = 32, message = "error.serialno.too_long")
	/** シリアル番号 */
    private String serialNo;

    /**
     * コンストラクタ
     */
    public DeviceInfoReqEntity() {}

    /**
     * シリアル番号を取得する。
     *
     * @return シリアル番号
     */
    public String getSerialNo() {
        return serialNo;
    }

    /**
     * シリアル番号を設定する。
     *
     * @param serialNo シリアル番号
     */
    public void setSerialNo(final String serialNo) {
        this.serialNo = serialNo;
    }
}
