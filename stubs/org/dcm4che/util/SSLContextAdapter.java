/* Stand-in for dcm4che 1.x, which no registry reachable here serves: TLS server sockets from JSSE,
 * with the key and trust stores, protocols, client authentication, a certificate validator
 * called for each certificate of a client's chain, and handshake listeners. */
package org.dcm4che.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.dcm4cheri.util.SpiritCertificateValidatorListener;

public class SSLContextAdapter {

	private KeyStore key, trust;
	private char[] password;
	private String[] protocols;
	private boolean needClientAuth;
	private SpiritCertificateValidatorListener validator;
	private final List<HandshakeCompletedListener> completed = new CopyOnWriteArrayList<>();
	private final List<HandshakeFailedListener> failed = new CopyOnWriteArrayList<>();

	public static SSLContextAdapter getInstance() {
		return new SSLContextAdapter();
	}

	public void setKey(KeyStore key, char[] password) {
		this.key = key;
		this.password = password;
	}

	public void setTrust(KeyStore trust) {
		this.trust = trust;
	}

	public void setEnabledProtocols(String[] protocols) {
		this.protocols = protocols;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public void setSCertValidator(SpiritCertificateValidatorListener validator) {
		this.validator = validator;
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener l) {
		if (l != null)
			completed.add(l);
	}

	public void addHandshakeFailedListener(HandshakeFailedListener l) {
		if (l != null)
			failed.add(l);
	}

	/** Each accepted socket completes its handshake in accept() and has the client's certificates
	 * checked by the validator; a failed one is closed and thrown. */
	public ServerSocketFactory getServerSocketFactory(String[] ciphers) throws GeneralSecurityException {
		SSLSocketFactory tls = context().getSocketFactory();
		return new ServerSocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				return createServerSocket(port, 50, null);
			}

			public ServerSocket createServerSocket(int port, int backlog) throws IOException {
				return createServerSocket(port, backlog, null);
			}

			public ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws IOException {
				return new ServerSocket(port, backlog, addr) {
					public Socket accept() throws IOException {
						SSLSocket s = (SSLSocket) tls.createSocket(super.accept(), null, true);
						s.setEnabledCipherSuites(ciphers);
						if (protocols != null)
							s.setEnabledProtocols(protocols);
						s.setNeedClientAuth(needClientAuth);
						completed.forEach(s::addHandshakeCompletedListener);
						try {
							s.startHandshake();
							if (validator != null && needClientAuth)
								for (Certificate cert : s.getSession().getPeerCertificates())
									validator.isRevoked((X509Certificate) cert, s);
						} catch (IOException | CertificateException e) {
							failed.forEach(l -> l.handshakeFailed(s, e));
							s.close();
							throw e instanceof IOException ? (IOException) e : new SSLException(e);
						}
						return s;
					}
				};
			}
		};
	}

	private SSLContext context() throws GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}
}
