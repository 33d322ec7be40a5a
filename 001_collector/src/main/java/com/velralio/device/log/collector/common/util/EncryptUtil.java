/*
 * Turns strings into Base64 text and back using AES in CBC mode with PKCS5 padding, with a fixed
 * key and IV taken from the UTF-8 bytes of two constants. encrypt goes from UTF-8 bytes through
 * the cipher to Base64, and decrypt reverses each step, so decrypt(encrypt(s)) gives back s. Both
 * methods catch the listed crypto and encoding exceptions and return null instead of throwing.
 * They log the error unless silent mode is set, and the one-argument overloads are never silent.
 */
package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.webui.controller.AppLogger;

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

public class EncryptUtil {

	private static AppLogger logger = new AppLogger(EncryptUtil.class);

	/**
	 * AES needs 16, 24 or 32 key bytes in UTF-8; any other length makes init throw
	 * InvalidKeyException, so every call returns null.
	 */
	private static final String ENCRYPT_KEY = "YOUR_16_BYTE_KEY";
	/**
	 * CBC needs exactly 16 IV bytes, one AES block; otherwise InvalidAlgorithmParameterException,
	 * so every call returns null.
	 */
	private static final String ENCRYPT_IV  = "YOUR_16_BYTE_IV_";
	
    public static String encrypt(String text, boolean isSilentMode) {
    	String strResult = null;
    	try {
	    	byte[] byteText = text.getBytes("UTF-8");
	    	byte[] byteKey  = ENCRYPT_KEY.getBytes("UTF-8");
	    	byte[] byteIv   = ENCRYPT_IV.getBytes("UTF-8");

	    	SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
	    	IvParameterSpec iv = new IvParameterSpec(byteIv);
	    	// Each call builds its own Cipher, so no cipher state is shared between calls.
	    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    	cipher.init(Cipher.ENCRYPT_MODE, key, iv);
	    	// Padding always adds 1 to 16 bytes: a 5-byte input gives 16 bytes, or 24 Base64
	    	// characters, and a 16-byte input gives 32 bytes, or 44 characters.
	    	byte[] byteResult = cipher.doFinal(byteText);
	    	strResult = Base64.encodeBase64String(byteResult);

    	} catch(IllegalBlockSizeException
    			|BadPaddingException 
    			|UnsupportedEncodingException
    			|NoSuchAlgorithmException
    			|NoSuchPaddingException
    			|InvalidKeyException
    			|InvalidAlgorithmParameterException e) {
    		
    		// On failure strResult is still null, which is what the caller receives.
    		if (isSilentMode != true) {
    			logger.error("[E007-15] Encrypt error.", e);
    		}
    	}
    	return strResult;
    }

    public static String encrypt(String text) {
        return EncryptUtil.encrypt(text, false);
    }
    
    public static String decrypt(String text, boolean isSilentMode) {
    	String strResult = null;

    	try {
	    	byte[] byteText = Base64.decodeBase64(text);
	    	byte[] byteKey = ENCRYPT_KEY.getBytes("UTF-8");
	    	byte[] byteIv = ENCRYPT_IV.getBytes("UTF-8");

	    	SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
	    	IvParameterSpec iv = new IvParameterSpec(byteIv);
	    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    	cipher.init(Cipher.DECRYPT_MODE, key, iv);
	    	// Decoded input whose length is not a multiple of 16 throws IllegalBlockSizeException,
	    	// and bad padding throws BadPaddingException; both end in a null return.
	    	byte[] byteResult = cipher.doFinal(byteText);
	    	strResult = new String(byteResult, "UTF-8");
	
    	} catch(UnsupportedEncodingException 
    			|NoSuchAlgorithmException
    			|NoSuchPaddingException
    			|InvalidKeyException
    			|IllegalBlockSizeException 
    			|BadPaddingException
    			|InvalidAlgorithmParameterException e) {
    		
    		if (isSilentMode != true) { 
    			// The log message includes the failed input text itself.
    			logger.error("[E007-16] target[" + text +"] Decrypt error.", e);
    		}
    	}
    	return strResult;
    }
    
    public static String decrypt(String text) {
        return EncryptUtil.decrypt(text, false);
    }
}
