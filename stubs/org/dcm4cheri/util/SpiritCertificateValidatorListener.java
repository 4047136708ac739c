/* Stand-in for an extension of dcm4che 1.x, which no registry reachable here serves: checks each
 * certificate of a peer's chain during the handshake. */
package org.dcm4cheri.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

public interface SpiritCertificateValidatorListener {

	/** Throws when the certificate must be refused. */
	void isRevoked(X509Certificate cert, SSLSocket socket) throws CertificateException;
}
