package com.velralio.device.log.collector.foranajet.rest.entity;

/**
 * BOX情報に関する情報
 *
 */
public class BoxInfoEntity implements BasicEntity {

    /** シリアル番号 */
    private String serialNo;

    /** BOXのバージョン */
    private String version;

    /**
     * コンストラクタ
     */
    public BoxInfoEntity() {
    }

    /**
     * コンストラクタ
     *
     * @param serialNo シリアル番号
     * @param version  BOXのバージョン
     */
    public BoxInfoEntity(final String serialNo, final String version) {
        // Both fields are stored as given; no null or format check is made here, so callers own
        // validation.
        this.serialNo = serialNo;
        this.version = version;
    }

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

    /**
     * BOXのバージョンを取得する。
     *
     * @return BOXのバージョン
     */
    public String getVersion() {
        // Returns whatever was last set, which is null after the no-argument constructor.
        return version;
    }

    /**
     * BOXのバージョンを設定する。
     *
     * @param version BOXのバージョン
     */
    public void setVersion(final String version) {
        this.version = version;
    }
}
