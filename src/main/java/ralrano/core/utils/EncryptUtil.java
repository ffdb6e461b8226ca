/*
 * Derives everything from one private MD5 digest of a string's UTF-8 bytes. getMD5String renders
 * it as hex text, and buildECBString uses it as a 16-byte AES key and returns Base64 ciphertext.
 * Failures from either surface as IllegalStateException.
 */
package ralrano.core.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 加密工具
 */
public class EncryptUtil {

	/**
	 * 字符串的MD5值，32位小写十六进制；null按空串计算
	 */
	public static String getMD5String(String str) {
		byte[] digest = md5(str == null ? "" : str);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking to 0..255 plus %02x keeps two digits per byte: -1 becomes "ff" and 10
			// becomes "0a", so 16 bytes give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * AES/ECB/PKCS5Padding 加密，密钥为 keyStr(UTF-8) 的MD5摘要(16字节，AES-128)，
	 * 结果为Base64(无换行)
	 */
	public static String buildECBString(String keyStr, String content) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(keyStr), "AES"));
			byte[] out = cipher.doFinal(content.getBytes("UTF-8"));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
