package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * SNMP向けのファイル名作成クラスです。<br>
 * 引数として与えられたシリアル番号と装置情報、実行種別からログタイプ情報を決め、<br>
 * S3にアップするファイル名を生成します。<br>
 *
 */
public class FileNameCreator2SNMP extends FileNameCreator {
    private static AppLogger logger = new AppLogger(FileNameCreator2SNMP.class);

    /** ログファイル名組立てで必要なログタイプ(実行種別 live) */
    private static final String LOGTYPE_MIBA = "MIBA";
    /** ログファイル名組立てで必要なログタイプ(実行種別 live 以外) */
    private static final String LOGTYPE_MIBS = "MIBS";

    /** デバイス情報不明のデフォルト値 */
    public static final String DEVICETYPE_UNKNOWN="snmpUNKNOWN";

    /** 実行種別(印刷ジョブのみ) */
    public static final String EXEC_TYPE_PRINT="print";
    /** 実行種別(LIVE INFO対象装置) */
    public static final String EXEC_TYPE_LIVE="live";

    /**
     * コンストラクタ
     */
    public FileNameCreator2SNMP() {
        super();
    }

    /**
     * SNMPログのファイル名組み立てに必要なパラメータを各メンバー変数に設定します。<br>
     * 設定するメンバー変数は下記の通りです。<br>
     * <ul>
     *  <li>ログタイプ</li>
     *  <li>デバイスタイプ</li>
     *  <li>デバイスシリアル番号(装置ID)</li>
     *  <li>日時(現在の日時)</li>
     * </ul>
     * <br>
     * 宣言は可変引数で受け付けます<br>
     * すべての引数は文字列で渡されること<br>
     * <ul>
     * <li> serialNo      String シリアル番号(nullの場合はdevtype, devidを使用)</li>
     * <li> devtype       String デバイスタイプ(optional)</li>
     * <li> devid         String 装置ID(optional)</li>
     * <li> execType      String SNMPログ取得の種別(print:印刷ジョブ, live:LIVEINFO)(optional)</li>
     * </ul>
     */
    @Override
    public void settingParams(String...args) {
        // args[0] is read without a length check, so an empty call throws
        // ArrayIndexOutOfBoundsException; a null serial number is allowed and switches to devtype
        // and devid.
        String serialNo = args[0];
        // Missing or null trailing arguments fall back to defaults, so a call with only a serial
        // number yields device type snmpUNKNOWN, id UNKNOWN and exec type print.
        String devtype  = (args.length>=2 && args[1]!=null)?args[1]:DEVICETYPE_UNKNOWN;
        String devid    = (args.length>=3 && args[2]!=null)?args[2]:"UNKNOWN";
        String execType = (args.length>=4 && args[3]!=null)?args[3]:EXEC_TYPE_PRINT;

        // Only the exact string "live" selects MIBA; any other value, including a different case,
        // gives MIBS.
        if (EXEC_TYPE_LIVE.equals(execType)) {
            super.setLogtype(LOGTYPE_MIBA);
        } else {
            super.setLogtype(LOGTYPE_MIBS);
        }
        // シリアル番号から推測するデバイスタイプ設定
        if (serialNo!=null) {
            // When a serial number is present it wins over devtype and devid, which are then
            // ignored.
            super.setDevicetype(FileNameCreator.getHeader(serialNo));
            super.setSerialNo(serialNo);
        } else {
            super.setDevicetype(devtype);
            super.setSerialNo(devid);
        }

        // 日時は現在の日時
        super.setDatetime(FileNameCreator.getTimestamp());
    }
}
