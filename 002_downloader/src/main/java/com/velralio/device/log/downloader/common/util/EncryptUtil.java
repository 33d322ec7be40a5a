/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one fixed key and
 * IV held as constants, and carries the ciphertext as Base64 text. Because the key and IV never
 * change, the same input always yields the same output, and decrypt only reverses values made with
 * these same constants. Both directions return null on any caught crypto failure and log it unless
 * silent mode is asked for.
 */
package com.velralio.device.log.downloader.common.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptUtil
{
	private static AppLogger logger = new AppLogger(EncryptUtil.class);
	//暗号化の鍵とIV
	private static final String ENCRYPT_KEY = "1234567890123456";
	/**
	 * The IV must encode to exactly 16 UTF-8 bytes, the AES block size, and the key to 16, 24 or
	 * 32 bytes; otherwise init throws one of the caught exceptions and null is returned.
	 */
	private static final String ENCRYPT_IV = "abcdefghijklmnop";
	/******************************************************************
	**
	** 暗号化
	**
	******************************************************************/
	public static String encrypt(String text, boolean isSilentMode)
	{
		// Stays null when a caught exception occurs; a null text throws NullPointerException from
		// getBytes, which is not caught.
		String strResult = null;
		try
		{
			// 暗号化対象を文字コードUTF-8でエンコーディング
			byte[] byteText = text.getBytes("UTF-8");
			// 暗号化の鍵をバイトに変換
			byte[] byteKey = ENCRYPT_KEY.getBytes("UTF-8");
			// ベクトルをバイトに変換
			byte[] byteIv = ENCRYPT_IV.getBytes("UTF-8");
			// 鍵とアルゴリズムを設定
			SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
			// ベクトルをセット
			IvParameterSpec iv = new IvParameterSpec(byteIv);
			// Padding rounds the bytes up to the next multiple of 16 and always adds at least one
			// byte: 20 bytes become 32 bytes of ciphertext and 44 Base64 characters, and an empty
			// string still gives 16 bytes.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			// 暗号化実行
			byte[] byteResult = cipher.doFinal(byteText);
			// encryptedTextをBase64化
			strResult = Base64.encodeBase64String(byteResult);
		}
		catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e)
		{
			// Silent mode hides only the log line; the caller still gets null.
			if (!isSilentMode) {
				logger.error("[E007-15] Encrypt error.", e);
			}
		}
		return strResult;
	}

	public static String encrypt(String text)
	{
		return encrypt(text, false);
	}

	/******************************************************************
	**
	** 復号化
	**
	******************************************************************/
	public static String decrypt(String text, boolean isSilentMode)
	{
		String strResult = null;
		try {
			// 復号対象をBase64から変換
			byte[] byteText = Base64.decodeBase64(text);
			// 暗号化・復号化の鍵をバイトに変換
			byte[] byteKey = ENCRYPT_KEY.getBytes("UTF-8");
			// ベクトルをバイトに変換
			byte[] byteIv = ENCRYPT_IV.getBytes("UTF-8");
			// 鍵とアルゴリズムを設定
			SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
			// ベクトルをセット
			IvParameterSpec iv = new IvParameterSpec(byteIv);
			// Decoded input whose length is not a multiple of 16 fails with a caught block-size
			// exception, and input made with other key material usually fails the padding check;
			// either way the result is null.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			// 復号実施
			byte[] byteResult = cipher.doFinal(byteText);
			// byte型から文字列に変換
			strResult = new String(byteResult, "UTF-8");
		}
		catch( UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e )
		{
			if (!isSilentMode) {
				// The failing input text is written into the error message.
				logger.error("[E007-16] target[" + text + "] Decrypt error.", e);
			}
		}
		return strResult;
	}

	public static String decrypt(String text)
	{
		return decrypt(text, false);
	}
}
