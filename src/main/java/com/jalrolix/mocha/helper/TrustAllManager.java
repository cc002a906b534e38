/*
 * Implements X509TrustManager so that both check methods return without throwing for any chain and
 * auth type, and no accepted issuers are reported.
 */
package com.jalrolix.mocha.helper;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType)	{
	}
	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
	}
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
