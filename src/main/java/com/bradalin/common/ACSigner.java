/*
 * Builds the signing string by concatenating timeout, timestamp, nonce and the stored token, then
 * hashes it with SHA-1 over its UTF-8 bytes into lowercase hex.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.security.MessageDigest;

public class ACSigner {

	public static String genSignString(long timestamp,long timeout,String nonce){
		String hash_key = PreferencesUtils.getString(
                AC.context, ACConfiguration.KEY_TOKEN);
		String timeoutStr = String.valueOf(timeout);
		String time = String.valueOf(timestamp);
		// No separators are used: timeout 300 and timestamp 12345 give "30012345", followed
		// directly by the nonce and then the token.
		String sig_hash_str = timeoutStr + time + nonce + hash_key;
		return sig_hash_str;
	}
	
	public static String genSignature(String signString) {
		String sig_res = "";
		MessageDigest sha_handle;
		try {
			sha_handle = MessageDigest.getInstance("SHA-1");
			sha_handle.update(signString.getBytes("UTF-8"));
			byte[] currentsig = sha_handle.digest();
			StringBuffer sigBuilder = new StringBuffer();
			for (byte b : currentsig) {
				int d = b & 0xFF;
				// Pads single-digit values so every byte yields two hex digits: 0x0A gives "0a"
				// and 0xFF gives "ff", so the 20-byte SHA-1 digest becomes 40 characters.
				if (d <= 0xF) {
					sigBuilder.append(0);
				}
				sigBuilder.append(Integer.toHexString(d));
			}
			sig_res = sigBuilder.toString();
		} catch (Exception e) {
		}
		return sig_res;
	}
}
