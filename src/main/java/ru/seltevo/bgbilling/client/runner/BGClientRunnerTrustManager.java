package ru.seltevo.bgbilling.client.runner;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Менеджер доверия, принимающий любые сертификаты (используется только при включенном режиме anySSL).
 */
public class BGClientRunnerTrustManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
