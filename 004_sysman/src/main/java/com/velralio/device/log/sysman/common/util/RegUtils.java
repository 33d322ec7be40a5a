/*
 * Reads and writes registry values by building reg query and reg add command lines and running
 * them through CmdUtils. That call returns output lines joined without newlines, or the exit code
 * as text. get splits the output into pieces separated by four spaces and takes the data from the
 * fourth piece onward. updateWithString treats a result of "1" as failure. Any exception from
 * running the command is wrapped in RegistoryException.
 */
package com.velralio.device.log.sysman.common.util;

/**
 * レジストリユーティリティ(regコマンドで任意のキーの値を読み書きする)
 */
public class RegUtils {
	private static AppLogger logger = new AppLogger(RegUtils.class);
	private static final String REGQUERY = "reg query ";
	private static final String REGADD = "reg add ";

	/**
	 * 指定したキーのレジストリ値参照を行う
	 * @param key レジストリキー
	 * @param valueName 値の名前
	 * @return 値(データ)
	 */
	public static String get(String key, String valueName) throws RegistoryException {
		String cmd = REGQUERY + key + " /v \"" + valueName + "\"";
		String result = exec(cmd);
		// 返ってきた値のHiveKey/Type情報を削除する(キー, 値の名前, 型, データの順)
		String[] resultSplit = result.split("    ");
		// A failed query returns only its exit code, such as "1", which is one piece, so it ends
		// up here.
		if (resultSplit.length < 4) {
			logger.error("Failed get registory [" + cmd + "].(result \"" + result + "\")");
			throw new RegistoryException("Failed get registory [" + cmd + "]", null);
		}
		String resultStr = "";
		// Pieces from index 3 onward are joined back without the four-space separator between
		// them.
		for (int i = 3; i < resultSplit.length; i++) {
			resultStr += resultSplit[i];
		}
		return resultStr;
	}

	/**
	 * 指定したキーに文字列値(REG_SZ)を書き込む
	 * @param key レジストリキー
	 * @param valueName 値の名前
	 * @param value 書き込む値
	 * @return 成功:true
	 */
	public static boolean updateWithString(String key, String valueName, String value) throws RegistoryException {
		String cmd = REGADD + key + " /v \"" + valueName + "\" /f /t REG_SZ /d \"" + value + "\"";
		String result = exec(cmd);
		// 異常終了時は終了コードが返る
		if (result.equals("1")) {
			logger.error("Failed update registory [" + cmd + "].(command result = 1)");
			throw new RegistoryException("Failed update registory [" + cmd + "]", null);
		}
		return true;
	}

	/**
	 * Any exception from CmdUtils, including an interrupt passed on as InterruptedIOException, is
	 * logged and rethrown as RegistoryException.
	 */
	private static String exec(String cmd) throws RegistoryException {
		try {
			return CmdUtils.cmdExecString(cmd, false);
		} catch (Exception e) {
			logger.error("Failed registory command [" + cmd + "]. exception=", e);
			throw new RegistoryException(e);
		}
	}
}
