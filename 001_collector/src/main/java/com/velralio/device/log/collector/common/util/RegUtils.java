package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.webui.controller.AppLogger;

/**
 * レジストリ操作を行う共通クラス。
 * windows環境が前提
 * 使用コマンドは▼の通り・詳しくは▼参照。コマンド直接使うのはひどいかも
 * @see ﻿http://technet.microsoft.com/ja-jp/library/cc978012.aspx
 * @see ﻿http://ss64.com/nt/reg-add.html
 */
public class RegUtils {

	private static AppLogger logger = new AppLogger(RegUtils.class);

	private static String REGQUERY = "reg query ";
	private static String REGADD = "reg add ";

	/** DCMのレジストリキー */
	private static final String REG_KEY_DCM = "HKLM\\Software\\RICOH\\dcm";
	/** 01.基本設定：ts2サーバーへのユーザ登録で登録されたログイン情報を格納する */
	private static final String REG_DCM_VAL_SHOPID = "ShopID";
	/** 01.基本設定：ts2サーバーへのユーザ登録で登録されたログイン情報を格納する */
	private static final String REG_DCM_VAL_TOKEN = "Token";
	/** 01.基本設定：ユーザへ通知するにあたって、プリンタ管理者から通知されたメールアドレスを格納する */
	private static final String REG_DCM_VAL_MAILADDRESS = "MailAddress";
	/** 02.ホットフォルダ設定：HOTフォルダ */
	private static final String REG_DCM_VAL_HOTFOLDER = "HotFolder";
	/** 02.ホットフォルダ設定：ログ種別 */
	private static final String REG_DCM_VAL_HOTFOLDER_LOGTYPE = "HotFolderLogType";
	/** 02.ホットフォルダ設定：文字コード */
	private static final String REG_DCM_VAL_HOTFOLDER_CHARCODE = "HotFolderCharcode";
	/** 03.プロキシ設定：プロキシを使用する */
	private static final String REG_DCM_VAL_PROXY_ISUSE = "UseProxy";
	/** 03.プロキシ設定: プロキシサーバにアクセスするための情報 */
	private static final String REG_DCM_VAL_PROXY_HOST = "ProxyAddress";
	/** 03.プロキシ設定: プロキシサーバにアクセスするための情報 */
	private static final String REG_DCM_VAL_PROXY_PORT = "ProxyPort";
	/** 03.プロキシ設定: プロキシサーバにアクセスするための情報 */
	private static final String REG_DCM_VAL_PROXY_USER = "ProxyUser";
	/** 03.プロキシ設定: プロキシサーバにアクセスするための情報 */
	private static final String REG_DCM_VAL_PROXY_PASS = "ProxyPass";
	/** 19.タイムスタンプ収集機能：タイムスタンプを収集する */
	private static final String REG_DCM_VAL_UTC_DATETIME = "UseUTCDatetime";

	/**
	 * レジストリキー、値の存在チェック
	 *
	 * @param valuename
	 *            指定した値の存在チェック
	 * @return true:存在する、false：存在しない
	 */
	public static boolean isExist(String valuename) throws RegistoryException {
		String cmd = REGQUERY + REG_KEY_DCM + " /f " + valuename + " /e";
		String result = "1";
		try {
			result = CmdUtils.cmdExecString(cmd, false);
		} catch (Exception e) { // たぶんそんなシーン無いwindows固定
			logger.error("[E004-08] Failed isExist registory [" + cmd + "]. exception=", e);
			throw new RegistoryException("E004-08", e);
		}
		if (result.equals("1")) {
			// コマンドラインreg query は値が存在しない時にエラーキー
			return false;
		}
		return true;
	}

	/**
	 * 指定したキーのレジストリ値参照を行う
	 *
	 * @param valuename 指定キー
	 * @param isSilentMode 失敗時にエラーログを出すかどうか（true:エラーログ出さない）
	 */
	public static String get(String valuename, boolean isSilentMode) throws RegistoryException {
		// 存在チェックと結果に応じた値の処理
		boolean isExist = isExist(valuename);
		if (!isExist) {
			return null;
		}
		String cmd = REGQUERY + REG_KEY_DCM + " /v " + valuename;
		String result = null;
		try {
			result = CmdUtils.cmdExecString(cmd, false);
		} catch (Exception e) { // たぶんそんなシーン無いwindows固定
			logger.error("[E004-09] Failed get registory [" + cmd + "]. exception=", e);
			throw new RegistoryException("E004-09", e);
		}
		if (result == null || result.equals("1")) {
			logger.error("[E004-09] Failed get registory " + cmd + ".(command result = 1)");
			throw new RegistoryException("E004-09", null);
		}
		// 返ってきた値のHiveKey/Type情報を削除する
		String[] resultSplit = result.split("    ");
		if (resultSplit.length >= 4) {
			// レジストリの値の中にスペースが並んでいた場合↓で
			// 例：ABC EFGとなる文字列に1つもしくは2つの区切り(空白)を正常としてそのまま返す
			String resultStr = new String();
			for (int i = 3; i < resultSplit.length; i++) {
				resultStr += new String(resultSplit[i]);
			}
			return resultStr;
		} else {
			if (!isSilentMode) {
				logger.error("[E004-09] Failed get registory [" + cmd + "].(resultStr \"" + result
						+ "\" cannot sprit)");
			}
			return null;
		}
	}
	public static String get(String valuename) {
		return get(valuename, false);
	}

	/**
	 * ShopIDの文字列を取得して返す.
	 * LoadProperty
	 */
	public static String getShopId() {
		return getShopId(false);
	}
	public static String getShopId(boolean isSilentMode) {
		return get(REG_DCM_VAL_SHOPID, isSilentMode);
	}

	/**
	 * トークンの文字列を取得して返す。
	 * LoadProperty
	 */
	public static String getToken() {
		return getToken(false);
	}
	public static String getToken(boolean isSilentMode) {
		return get(REG_DCM_VAL_TOKEN, isSilentMode);
	}

	/**
	 * ﻿メールアドレスを取得して返す。
	 * LoadProperty
	 */
	public static String getMailAddress() {
		return getMailAddress(false);
	}
	public static String getMailAddress(boolean isSilentMode) {
		return get(REG_DCM_VAL_MAILADDRESS, isSilentMode);
	}

	/**
	 * ホットフォルダを取得して返す。
	 * LoadProperty
	 */
	public static String getHotFolder(int index) {
		return getHotFolder(false, index);
	}
	public static String getHotFolder(boolean isSilentMode, int index) {
		return get(REG_DCM_VAL_HOTFOLDER + "_" + Integer.toString(index), isSilentMode);
	}

	/**
	 * ログ種別を取得して返す。
	 * LoadProperty
	 */
	public static String getLogType(int index) {
		return getLogType(false, index);
	}
	public static String getLogType(boolean isSilentMode, int index) {
		return get(REG_DCM_VAL_HOTFOLDER_LOGTYPE + "_" + Integer.toString(index), isSilentMode);
	}

	/**
	 * 文字コードを取得して返す。
	 * LoadProperty
	 */
	public static String getCharCode(int index) {
		return getCharCode(false, index);
	}
	public static String getCharCode(boolean isSilentMode, int index) {
		return get(REG_DCM_VAL_HOTFOLDER_CHARCODE + "_" + Integer.toString(index), isSilentMode);
	}

	/**
	 * プロキシを使用するかどうか
	 * LoadProperty
	 */
	public static String getUseProxy() {
		return getUseProxy(false);
	}
	public static String getUseProxy(boolean isSilentMode) {
		return get(REG_DCM_VAL_PROXY_ISUSE, isSilentMode);
	}

	/**
	 * プロキシアドレス
	 * LoadProperty
	 */
	public static String getProxyAddress() {
		return getProxyAddress(false);
	}
	public static String getProxyAddress(boolean isSilentMode) {
		return get(REG_DCM_VAL_PROXY_HOST, isSilentMode);
	}

	/**
	 * プロキシポート
	 * LoadProperty
	 */
	public static String getProxyPort() {
		return getProxyPort(false);
	}
	public static String getProxyPort(boolean isSilentMode) {
		return get(REG_DCM_VAL_PROXY_PORT, isSilentMode);
	}

	/**
	 * プロキシユーザ
	 * LoadProperty
	 */
	public static String getProxyUser() {
		return getProxyUser(false);
	}
	public static String getProxyUser(boolean isSilentMode) {
		return get(REG_DCM_VAL_PROXY_USER, isSilentMode);
	}

	/**
	 * プロキシパスワード
	 * LoadProperty
	 */
	public static String getProxyPass() {
		return getProxyPass(false);
	}
	public static String getProxyPass(boolean isSilentMode) {
		return get(REG_DCM_VAL_PROXY_PASS, isSilentMode);
	}

	/**
	 * UTC
	 * LoadProperty
	 */
	public static String getUtcDatetime() throws RegistoryException {
		return getUtcDatetime(false);
	}
	public static String getUtcDatetime(boolean isSilentMode) throws RegistoryException {
		return get(REG_DCM_VAL_UTC_DATETIME, isSilentMode);
	}

	/**
	 * レジストリキー、値の書き出しを行う
	 *
	 * @param valuename キー
	 * @param type キーのタイプ
	 * @param value 値
	 * @return true:成功（失敗時はRegistoryExceptionを送出）
	 * @see ﻿https://ss64.com/nt/reg-add.html
	 *	REG Add \\Server\HKLM\Key [/v Name | /ve]
	 *		     [/t REG_SZ | REG_MULTI_SZ | REG_DWORD | REG_BINARY | REG_EXPAND_SZ]
	 *		 [/s Separator] [/d Data] [/f]
	 *	 \\Server                     Specifies the name of the remote computer. If omitted default to the local system.
	 *	 [HKLM | HKCU | Hive\Subkey]  The name of the Key to add.  Must include a valid root:
	 *	         i.e.  HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER
	 *	 /v Name                      Value name to add underneath the specified key.
	 *	 /ve                          Adds an empty value name (Default) underneath the specified key.
	 *	 /t Type                      Specifies the data type of the value.
	 *	           REG_SZ             String
	 *	           REG_MULTI_SZ       Multi-String
	 *		   REG_DWORD_BIG_ENDIAN Binary Large Endian
	 *		   REG_DWORD            Integer / Binary Value
	 *		   REG_QWORD            Quad Word / 64-bit
	 *		   REG_BINARY           Hex Pair
	 *		   REG_EXPAND_SZ        Expandable String
	 *	 /s Separator                 Specifies the levels in Multi-String strings. The default is to use a \0
	 *	                              split such as the one used by Multi-String data types in the Windows Registry
	 *	 /d Data                      The data to be written for the name/value pair.
	 *	                              If omitted, the default value name will be uninitialized, 0 for DWORD or zero-length
	 *	 /f                           Do not prompt for confirmation.
	 */
	public static boolean update(String valuename, String type, String value) throws RegistoryException {
		if (value == null) {
			// 空文字やnullのvalueを address = とかproxy = などでとるとnull値ができちゃうので回避
			value = quoteString(value, "\"\"");
		}
		String cmd = REGADD + REG_KEY_DCM + " /v " + valuename + " /f /t " + type + " /d " + value;
		// 値は空白で区切らず、1つの引数として渡す
		String[] cmdArgs = {"reg", "add", REG_KEY_DCM, "/v", valuename, "/f", "/t", type, "/d", value};
		String result = null;
		try {
			result = CmdUtils.cmdExecString(cmdArgs, false);
		} catch (Exception e) { // たぶんそんなシーン無いwindows固定
			logger.error("[E004-10] Failed update registory [" + cmd + "]. exception=", e);
			throw new RegistoryException("E004-10", e);
		}
		if (result == null || result.equals("1")) {
			logger.error("[E004-10] Failed update registory [" + cmd + "].(command result = 1)");
			throw new RegistoryException("E004-10", null);
		}
		return true;
	}

	/**
	 * ShopIDの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updShopId(String value) throws RegistoryException {
		return update(REG_DCM_VAL_SHOPID, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿Tokenの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updToken(String value) throws RegistoryException {
		return update(REG_DCM_VAL_TOKEN, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿MailAddressの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updMailAddress(String value) throws RegistoryException {
		return update(REG_DCM_VAL_MAILADDRESS, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿HotFolderの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updHotFolder(int index, String value) throws RegistoryException {
		return update(REG_DCM_VAL_HOTFOLDER + "_" + Integer.toString(index), "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿HotFolderLogTypeの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updLogType(int index, String value) throws RegistoryException {
		return update(REG_DCM_VAL_HOTFOLDER_LOGTYPE + "_" + Integer.toString(index), "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿HotFolderCharcodeの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updCharCode(int index, String value) throws RegistoryException {
		return update(REG_DCM_VAL_HOTFOLDER_CHARCODE + "_" + Integer.toString(index), "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿UseProxyの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updUseProxy(Boolean value) throws RegistoryException {
		return update(REG_DCM_VAL_PROXY_ISUSE, "REG_DWORD", (value ? "1" : "0"));
	}

	/**
	 * ﻿ProxyAddressの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updProxyAddress(String value) throws RegistoryException {
		return update(REG_DCM_VAL_PROXY_HOST, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿ProxyPortの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updProxyPort(Integer value) throws RegistoryException {
		return update(REG_DCM_VAL_PROXY_PORT, "REG_DWORD", value.toString());
	}

	/**
	 * ﻿ProxyUserの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updProxyUser(String value) throws RegistoryException {
		return update(REG_DCM_VAL_PROXY_USER, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿ProxyPassの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updProxyPass(String value) throws RegistoryException {
		return update(REG_DCM_VAL_PROXY_PASS, "REG_SZ", quoteString(value, null));
	}

	/**
	 * ﻿UTCdatetimeの更新を行う
	 *
	 * @param value
	 *            更新したい値（この値に置き換える）
	 */
	public static boolean updUtcDatetime(String value) throws RegistoryException {
		return update(REG_DCM_VAL_UTC_DATETIME, "REG_SZ", quoteString(value, null));
	}

	/**
	 *
	 * @param value
	 *            元の値
	 * @param defaultValue
	 *            valueにnullが渡された時の代替
	 * @return '"' + value + '"'
	 */
	private static String quoteString(String value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			// コマンドラインの規則で1つの引数にする: \ の付かない " は \" に、末尾の \ は二重にする
			// (\" と書かれた " はそのまま " として書き込まれる)
			return '"' + value.replaceAll("(?<!\\\\)\"", "\\\\\\\"").replaceAll("(\\\\+)$", "$1$1") + '"';
		}
	}
}
