/*
 * Pulls the bare file name out of a slash-separated storage key by taking the last segment and
 * cutting it at its last dot.
 */
package com.velralio.device.log.downloader.common.util;

public class StringUtil {
	// S3に払い出されているファイルパスのPrefix部分の区切り文字
	private final static String S3_PREFIX_DELIMITER  = "/";
	// バージョン文字列とファイル拡張子の区切り文字
	private final static String FILENAME_EXTENSION_DELIMITER = ".";
	// ファイル名とバージョン文字列の区切り文字
	public final static String FILENAME_VIRSION_DELIMITER = "_";

	// S3に払い出されているフルパスからキー（ファイル部分）抽出
	// fullpath→path部分削除→拡張子削除→名称取得
	public static String trimPrefix(String key) {
		String[] prefixArray = key.split(S3_PREFIX_DELIMITER);
		if(prefixArray.length > 0) {
			String filename = prefixArray[prefixArray.length -1];
			int extensionIndex = filename.lastIndexOf(FILENAME_EXTENSION_DELIMITER);
			// "a/b/dev_1.2.zip" gives "dev_1.2"; a name with no dot, a dot-first name like ".zip",
			// or a key ending in a slash gives "".
			if(extensionIndex > 0) {
				byte [] resultByte = filename.substring(0, extensionIndex).getBytes();
				return( new String( resultByte ));
			}
		}
		return("");
	}
}
