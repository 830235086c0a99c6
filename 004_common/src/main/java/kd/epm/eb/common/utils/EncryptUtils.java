/*
 * Wraps the platform AES encrypter for encrypting and decrypting strings.
 */
package kd.epm.eb.common.utils;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;

public class EncryptUtils {

	private static final Log log = LogFactory.getLog(ShrekCubeServiceHelper.class);

	public static String aesEncrypt(String str) {
		return EncrypterFactory.getAesEncrypter().encrypt(str);
	}

	/**
	 * 这里如果解码失败，可能是加密之前就是未加密的数据
	 *
	 * @param str
	 * @return
	 */
	public static String aesDecrypt(String str) {
		// If decryption throws, the input is returned unchanged after a warning, so plaintext
		// passes through.
		String decryptStr = str;
		try {
			decryptStr = EncrypterFactory.getAesEncrypter().decrypt(str);
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		return decryptStr;
	}
}
