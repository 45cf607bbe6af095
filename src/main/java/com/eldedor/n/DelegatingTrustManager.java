/*
 * Forwards every client and server certificate check, and the accepted issuer list, to the
 * platform's default X509 trust manager, so trust decisions match the system's default trusted
 * certificates.
 */
package com.eldedor.n;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DelegatingTrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;

	public DelegatingTrustManager(final KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
		
		// A null keystore makes the factory load the platform's default trusted certificates. The
		// first manager is taken and cast to X509, and an empty array is reported as
		// NoSuchAlgorithmException.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		TrustManager[] tms = tmf.getTrustManagers();
		if (tms.length == 0) throw new NoSuchAlgorithmException("no trust manager found");
		this.defaultTrustManager = (X509TrustManager)tms[0];

	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

}
