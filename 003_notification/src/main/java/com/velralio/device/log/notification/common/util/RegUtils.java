/*
 * Reads, writes and deletes string values under one registry key, and reads the proxy settings, by
 * running the Windows reg command through CmdUtils. Each method builds a reg command, runs it and
 * checks the returned text. Methods on the value key treat null or "1" as failure, since CmdUtils
 * returns a non-zero exit code as its text. Readers parse output whose lines CmdUtils joined
 * without breaks, taking the text after the last blank, or for the hot folder everything after the
 * third run of four blanks. Writers go through one helper that passes the value as a single
 * argument. Queries and deletes pass a whole command line that CmdUtils splits at whitespace.
 */
package com.velralio.device.log.notification.common.util;

import com.velralio.device.log.notification.data.model.ProxyInfoModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * レジストリユーティリティ
 */
public class RegUtils {
	private static Logger logger = LoggerFactory.getLogger(RegUtils.class);
	/**
	 * Each prefix ends in a blank so the key path can be appended directly.
	 */
	private static String REGQUERY = "reg query ";
	private static String REGADD = "reg add ";
	private static String REGDELETE = "reg delete ";
	//Proxy読み込みのレジストリキー等
	public static String REG_KEY_PROXY = "\"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";
	public static String REG_VAL_PROXYENABLE = "ProxyEnable";
	public static String REG_VAL_PROXYSERVER = "ProxyServer";
	/**
	 * Compared with the last token of the query output, where a DWORD value is printed in
	 * hexadecimal, so an enabled proxy ends in "0x1".
	 */
	public static String REG_VAL_PROXYENABLE_TRUE = "0x1";
	public static String REG_VAL_PROXYENABLE_FALSE = "0x0";
	public static String REG_VAL_PROXYSERVER_PORT = "80";
	
	//DCM読み書き用
	private static final String REG_KEY_DCM = "HKLM\\Software\\RICOH\\dcm";
	private static final String REG_DCM_VAL_SHOPID = "ShopID";
	private static final String REG_DCM_VAL_TOKEN = "Token";
	private static final String REG_DCM_VAL_MAILADDRESS = "MailAddress";
	private static final String REG_DCM_VAL_HOTFOLDER = "HotFolder";
	private static final String REG_DCM_VAL_HOTFOLDER_LOGTYPE = "HotFolderLogType";
	private static final String REG_DCM_VAL_HOTFOLDER_CHARCODE = "HotFolderCharcode";

	/**
	 * DCMキーへの文字列値書き込みコマンドを実行する
	 * @param valueName 値の名前
	 * @param value 設定する値
	 * @return 実行結果 or 終了コード
	 */
	private static String regAddDcmValue(String valueName, String value) {
		// /f overwrites an existing value without a prompt and /t REG_SZ stores it as a string.
		// Passing an array keeps a value with blanks, such as a folder path, as one argument.
		// String.valueOf turns a null value into the text "null".
		return CmdUtils.cmdExecString(new String[] { "reg", "add", REG_KEY_DCM, "/v", valueName, "/f", "/t", "REG_SZ", "/d", String.valueOf(value) }, false);
	}

	/**
	 * レジストリ読み込み(プロキシ設定をレジストリから読むためのメソッド)
	 * @param proxyModel 読み込んだプロキシ設定の格納先
	 * @return 結果. プロキシ有効:true
	 */
	public static boolean readProxyInfo(ProxyInfoModel proxyModel) {
		String proxyuse = CmdUtils.cmdExecString(REGQUERY + REG_KEY_PROXY + " /v " + REG_VAL_PROXYENABLE, false);

		String proxyInfo = null;

		if (proxyuse == null) {
			logger.error("cmd for ProxyUse error. proxy not use.");
			return false;
		} else {
			// 一番最後のtokenを取得し、0x1か0x0を判定。
			String[] tags = proxyuse.split(" ");
			// Example: output ending "ProxyEnable    REG_DWORD    0x1" continues to the server
			// query, while "0x0", the failure text "1" or an empty result (split gives one empty
			// token) all return false.
			if (tags[tags.length - 1].compareTo(REG_VAL_PROXYENABLE_TRUE) != 0) {
				//0x0：無効
				logger.debug("ProxyUse off. proxy not use.");
				return false;
			}
		}

		//有効だったらServer,Port値も取得する.
		proxyInfo = CmdUtils.cmdExecString(REGQUERY + REG_KEY_PROXY + " /v " + REG_VAL_PROXYSERVER, false);
		if (proxyInfo == null) {
			logger.error("cmd for ProxyInfo error. proxy not use.");
			return false;
		}

		//info:host:port
		String[] tags = proxyInfo.split(" ");
		// Takes the token after the last blank and splits host from port: "host:8080" gives
		// address host and port 8080, while "host" gives port 80.
		String[] hostAndPort = tags[tags.length - 1].split(":");

		// The address is the text before the first colon, or the whole token when it has none, and
		// is set even when the port falls back.
		proxyModel.setAddress(hostAndPort[0]);
		Integer port = null;
		try {
			if (hostAndPort.length == 2) {
				port = new Integer(hostAndPort[1]);
			}
		} catch (NumberFormatException e) {
			// 数値でないポートはデフォルトとする
		} finally {
			// Falls back to port 80 when the value has no port part, a non-numeric one, or has more
			// than one colon.
			if (port == null) {
				//デフォルト80
				port = new Integer(REG_VAL_PROXYSERVER_PORT);
			}
		}
		proxyModel.setPort(port);

		logger.debug("ProxyUse on. proxy use.");
		// 0x1:有効
		return true;
	}

	/**
	 * レジストリ読み込み(SHOPID読み込みのメソッド)
	 * @return 結果. Shopid:有効ショップを返す
	 */
	public static String getShopId() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_SHOPID, false);
		// "1" is what CmdUtils returns when reg exits with code 1. The empty result of a failed
		// start is left to the length check below, which returns null for it.
		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory ShopID.");
			//失敗
			return null;
		}

		// For joined output "KEY    ShopID    REG_SZ    abc", splitting at single blanks gives 13
		// pieces, with empty ones between the blanks. More than 9 therefore means a name, type and
		// value line followed the key line.
		String[] resultSplit = result.split(" ");
		// Shopid値を取得
		if (resultSplit.length > 9) {
			// Keeps the text after the last blank and before the first colon: "abc" gives "abc",
			// while a value holding a blank or a colon comes back cut down to that part.
			return resultSplit[resultSplit.length - 1].split(":")[0];
		}
		logger.debug("Failed get registory ShopID.");
		return null;
	}

	/**
	 * レジストリ読み込み(トークン読み込みのメソッド)
	 * @return 結果. Token:有効トークンを返す
	 */
	public static String getToken() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_TOKEN, false);

		// Same failure rule as getShopId.
		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory Token.");
			//失敗
			return null;
		}

		String[] resultSplit = result.split(" ");
		// Token値を取得
		if (resultSplit.length > 9) {
			// Same last-blank, first-colon rule as getShopId, so a token "x:y" gives "x".
			return resultSplit[resultSplit.length - 1].split(":")[0];
		}
		logger.debug("Failed get registory Token.");
		return null;
	}

	/**
	 * レジストリ読み込み(メールアドレス読み込みのメソッド)
	 * @return 結果. MailAddress:登録メールアドレス
	 */
	public static String getMailAddress() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_MAILADDRESS, false);

		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory MailAddress.");
			//失敗
			return null;
		}

		String[] resultSplit = result.split(" ");
		// MailAddress値を取得
		if (resultSplit.length > 9) {
			// Same rule as above; an address without blanks or colons comes back whole.
			return resultSplit[resultSplit.length - 1].split(":")[0];
		}
		logger.debug("Failed get registory MailAddress.");
		return null;
	}


	/**
	 * レジストリ読み込み(ホットフォルダの保存場所取得)
	 * @return 結果. HotFolder:保存場所フルパス
	 */
	public static String getHotFolder() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER, false);

		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory HotFolder.");
			//失敗
			return null;
		}

		// The piece count check is as in getShopId. For "KEY    HotFolder    REG_SZ    C:\in box",
		// the limit of 4 keeps "C:\in box" whole as the fourth piece.
		String[] resultSplit = result.split(" ");
		// HotFolder値を取得
		if (resultSplit.length > 9) {
			// Everything after the type field is the path, with its drive colon and its blanks.
			return result.split("    ", 4)[3];
		}
		logger.debug("Failed get registory HotFolder.");
		return null;
	}


	/**
	 * レジストリ読み込み(ホットフォルダのログタイプ取得)
	 * @return 結果. HotFolder:ログタイプ
	 */
	public static String getLogType() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER_LOGTYPE, false);

		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory HotFolderLogType.");
			//失敗
			return null;
		}

		String[] resultSplit = result.split(" ");
		// HotFolderログタイプを取得
		if (resultSplit.length > 9) {
			// A log type token is cut at its first colon like the other values.
			return resultSplit[resultSplit.length - 1].split(":")[0];
		}
		logger.debug("Failed get registory HotFolderLogType.");
		return null;
	}


	/**
	 * レジストリ読み込み(ホットフォルダの文字コード)
	 * @return 結果. HotFolder:文字コード
	 */
	public static String getCharCode() {
		String result = CmdUtils.cmdExecString(REGQUERY + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER_CHARCODE, false);

		if (result == null || result.equals("1")) {
			logger.debug("Failed get registory HotFolderCharcode.");
			//失敗
			return null;
		}

		String[] resultSplit = result.split(" ");
		// HotFolder文字コードを取得
		if (resultSplit.length > 9) {
			// A character code token is cut at its first colon like the other values.
			return resultSplit[resultSplit.length - 1].split(":")[0];
		}
		logger.debug("Failed get registory HotFolderCharcode.");
		return null;
	}

	/**
	 * レジストリ更新(SHOPID設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updShopId(String value) {
		// Only null or "1" counts as failure here; any other text, whatever reg printed, is
		// success.
		String result = regAddDcmValue(REG_DCM_VAL_SHOPID, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory Shopid.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ更新(TOKEN設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updToken(String value) {
		String result = regAddDcmValue(REG_DCM_VAL_TOKEN, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory Token.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ更新(メールアドレス設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updMailAddress(String value) {
		String result = regAddDcmValue(REG_DCM_VAL_MAILADDRESS, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory MailAddress.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ更新(ホットフォルダ設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updHotFolder(String value) {
		// The path is passed unsplit, blanks and all, because the helper hands reg an argument
		// array.
		String result = regAddDcmValue(REG_DCM_VAL_HOTFOLDER, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory HotFolder.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ更新(ホットフォルダのログタイプ設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updLogType(String value) {
		String result = regAddDcmValue(REG_DCM_VAL_HOTFOLDER_LOGTYPE, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory HotFolderLogType.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}


	/**
	 * レジストリ更新(ホットフォルダの文字コード設定更新のメソッド)
	 * @return 結果. 成功→true
	 */
	public static boolean updCharCode(String value) {
		String result = regAddDcmValue(REG_DCM_VAL_HOTFOLDER_CHARCODE, value);

		if (result == null || result.equals("1")) {
			logger.debug("Failed update registory HotFolderCharcode.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}



	/**
	 * レジストリ削除(DCMの全値)
	 * @return 結果. 成功→true
	 */
	public static boolean delAllDCMValue() {
		// /va removes every value under the key while the key itself stays, and /f skips the
		// confirmation prompt.
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /va /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(SHOPID)
	 * @return 結果. 成功→true
	 */
	public static boolean delShopId() {
		// /v names the single value to remove and /f skips the confirmation prompt; the key path
		// contains no blanks, so whitespace splitting keeps it whole.
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_SHOPID + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory ShopID.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(TOKEN)
	 * @return 結果. 成功→true
	 */
	public static boolean delToken() {
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_TOKEN + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory Token.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(メールアドレス)
	 * @return 結果. 成功→true
	 */
	public static boolean delMailAddress() {
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_MAILADDRESS + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory MailAddress.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(ホットフォルダ)
	 * @return 結果. 成功→true
	 */
	public static boolean delHotFolder() {
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory HotFolder.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(ホットフォルダのログタイプ)
	 * @return 結果. 成功→true
	 */
	public static boolean delLogType() {
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER_LOGTYPE + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory HotFolderLogType.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

	/**
	 * レジストリ削除(ホットフォルダの文字コード)
	 * @return 結果. 成功→true
	 */
	public static boolean delCharCode() {
		// Same failure rule as the other deletes: null or "1" returns false.
		String result = CmdUtils.cmdExecString(REGDELETE + REG_KEY_DCM + " /v " + REG_DCM_VAL_HOTFOLDER_CHARCODE + " /f", false);
		if (result == null || result.equals("1")) {
			logger.debug("Failed delete registory HotFolderCharcode.");
			//失敗
			return false;
		}

		// レジストリ変更成功
		return true;
	}

}
