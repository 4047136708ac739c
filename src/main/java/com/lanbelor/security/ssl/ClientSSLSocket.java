package com.lanbelor.security.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Connects a TLS client socket: the own key from the key store, the peer trusted by the trust
 * store and not on the CRL.
 */
public class ClientSSLSocket {

	private String[] protocols;

	public void setProtocols(String[] protocols) {
		this.protocols = protocols;
	}

	/** Connects; the handshake starts with the first read or write, so that listeners added before
	 * see it, and fails for a revoked or untrusted peer. */
	public SSLSocket init(int port, String host, String[] ciphers, KeyStore keyStore, String pwd,
			KeyStore trustStore, X509CRL crl) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pwd.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				tm.checkServerTrusted(chain, authType);
				for (X509Certificate cert : chain)
					if (crl != null && crl.isRevoked(cert))
						throw new CertificateException("revoked: " + cert.getSubjectX500Principal());
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				tm.checkClientTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers() {
				return tm.getAcceptedIssuers();
			}
		} }, null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
		try {
			if (protocols != null)
				s.setEnabledProtocols(protocols);
			s.setEnabledCipherSuites(ciphers);
		} catch (IllegalArgumentException e) {
			s.close();
			throw e;
		}
		return s;
	}
}
