package ru.seltevo.bgbilling.client.runner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Проверка имени хоста, принимающая любое имя (используется только при включенном режиме anySSL).
 */
public class BGClientRunnerHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
