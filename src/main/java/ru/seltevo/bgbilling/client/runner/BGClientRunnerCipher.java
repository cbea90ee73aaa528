package ru.seltevo.bgbilling.client.runner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование данных авторизации (логин и пароль), которые runner передает клиенту (dbAuth=)
 * и которые хранятся в servers.json / настройках клиента.
 * AES/CBC, ключ получается из фиксированной строки через SHA-256, результат - Base64 (IV + данные).
 */
public class BGClientRunnerCipher {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SOURCE = "client.runner.auth.key";
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec getKey() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/**
	 * Шифрование/расшифровка строки.
	 * 
	 * @param text
	 *            исходная строка
	 * @param decrypt
	 *            true - расшифровать, false - зашифровать
	 * @return результат или null, если произошла ошибка
	 */
	public static String cipher(String text, boolean decrypt) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			if (decrypt) {
				byte[] data = Base64.getDecoder().decode(text.trim());
				if (data.length <= IV_LENGTH) {
					return null;
				}
				cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
				byte[] result = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
				return new String(result, StandardCharsets.UTF_8);
			} else {
				byte[] iv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
				byte[] result = new byte[IV_LENGTH + encrypted.length];
				System.arraycopy(iv, 0, result, 0, IV_LENGTH);
				System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
				return Base64.getEncoder().encodeToString(result);
			}
		} catch (Exception e) {
			System.err.println("error " + (decrypt ? "decrypt" : "encrypt") + " data: " + e);
			return null;
		}
	}
}
