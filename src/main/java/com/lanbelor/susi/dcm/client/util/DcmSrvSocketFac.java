/*
 * Builds TLS and plain sockets for DICOM connections. An instance wraps an SSLContextAdapter that
 * initTLSConf configures with key and trust stores, protocols, client authentication, a CRL check
 * and handshake listeners; getServerSocketFactory then derives server socket factories from it.
 * The static createClientSocket opens a plain socket or a TLS client socket for an endpoint and
 * attaches a handshake listener that logs connection details. The key and trust stores are loaded
 * on the first initTLSConf call and are reused by later calls.
 */
package com.lanbelor.susi.dcm.client.util;

import com.lanbelor.config.interfaces.security.CRLCfg;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.security.ssl.ClientSSLSocket;
import com.lanbelor.susi.core.resource.cert.SSLConfigImpl;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.dcm4che.util.HandshakeFailedListener;
import org.dcm4che.util.SSLContextAdapter;
import org.dcm4cheri.util.SpiritCertificateValidatorListener;

public final class DcmSrvSocketFac
{

	/*
	 * Fields.
	 */

	private SSLContextAdapter ssl = SSLContextAdapter.getInstance();

	/**
	 * Set by the first initTLSConf call and not replaced afterwards; the same holds for
	 * trustStore.
	 */
	private KeyStore keyStore;

	private KeyStore trustStore;

	public void initTLSConf(final SSLConfig sslSettings, HandshakeCompletedListener hscL,
			HandshakeFailedListener hsfL, STL stl) throws GeneralSecurityException, IOException,
			Exception
	{

		if (sslSettings == null)
		{

			throw new Exception("no SSLConfig given");
		}
		// Later calls with different settings keep the stores loaded first, but protocols, client
		// auth, the validator and listeners are applied again.
		if(keyStore == null) {			
			keyStore = sslSettings.keyStore().keyStore();			
			ssl.setKey(keyStore, sslSettings.keyStore().keyStorePwd().toCharArray());
		}
		if(trustStore == null) {			
			trustStore = sslSettings.trustStore().trustStore();			
			ssl.setTrust(trustStore);
		}
		// tlsVersion is a comma-separated list; "TLSv1.2,TLSv1.3" enables two protocols. Entries
		// are not trimmed.
		ssl.setEnabledProtocols(sslSettings.tlsVersion().split(","));
		// The cast requires sslSettings to be an SSLConfigImpl; any other implementation throws
		// ClassCastException.
		ssl.setNeedClientAuth(((SSLConfigImpl) sslSettings).clientAuth());

		// Runs for each certificate checked. With no CRL configured no certificate counts as
		// revoked, and any exception, including the revocation one thrown inside, leaves wrapped
		// in a new CertificateException.
		ssl.setSCertValidator(new SpiritCertificateValidatorListener()
		{

			@Override
			public void isRevoked(X509Certificate cert, SSLSocket socket)
					throws CertificateException
			{

				try
				{
					CRLCfg crl = sslSettings.crl();
					if (crl != null && crl.isRevoked(cert))
					{

						throw new CertificateException("Certificate with: IssuerDN '"
								+ cert.getIssuerDN() + "' and SubjectDN '" + cert.getSubjectDN()
								+ "' is revoked");
					}
				}
				catch (Exception e)
				{
					throw new CertificateException(e);
				}
			}

		});

		ssl.addHandshakeCompletedListener(hscL);
		ssl.addHandshakeFailedListener(hsfL);

	}

	/**
	 * Non-secure endpoints get a plain socket that connects in its constructor; connecTimeout is
	 * applied as the read timeout (SO_TIMEOUT). Secure endpoints need a client-type SSLConfig.
	 */
	public static Socket createClientSocket(DcmEndpointImpl dcme, STL stl) throws Exception
	{

		stl.debug("DcmSrvSocketFac.createClientSocket with: "+dcme);
		if (!dcme.isSecure())
		{
			stl.debug("DcmSrvSocketFac.createClientSocket: NON-SECURE");
			Socket s = new Socket(dcme.host(), dcme.port());
			s.setSoTimeout(dcme.connecTimeout());
			return s;
		}
		else
		{
			
			stl.debug("DcmSrvSocketFac.createClientSocket: SECURE");
			stl.startPart(DcmSrvSocketFac.class, "createClientSocket");
			SSLConfig sslCfg = dcme.sslConfig(SSLConfigType.Client);
			if (sslCfg == null)
			{
				throw new Exception("DCME does not have SSLSettings for type '"
						+ SSLConfigType.Client + "'");
			}
			SSLSocket sslclientsocket = null;
			try
			{

				ClientSSLSocket client = new ClientSSLSocket();
				// tlsVersion may list several protocols separated by commas, as in initTLSConf.
				client.setProtocols(sslCfg.tlsVersion().split(","));

				// The cipher suite list becomes an array, and a missing CRL is passed on as null.
				sslclientsocket = client.init(dcme.port(), dcme.host(),
						sslCfg.cipherSuites().toArray(new String[sslCfg.cipherSuites().size()]),
						sslCfg.keyStore().keyStore(), sslCfg.keyStore().keyStorePwd(),
						sslCfg.trustStore().trustStore(), sslCfg.crl() == null ? null : sslCfg.crl().getCRL());
				addTLSHandshakeListener(sslclientsocket, stl);
				return sslclientsocket;

			}
			catch (Exception e)
			{
				// Any setup failure is rethrown as an SException carrying the endpoint's hierarchy
				// info, and the finally block closes the logging part started above.
				throw new SException(SExceptionInfo.UnableToSetupClientSSLSocket,
					e.getMessage(), dcme.buildCfgHierarchyInfo(), e);
			}
			finally
			{
				stl.stopActPart();
			}

		}

	}

	/**
	 * Logs basic information about the SSL connection with the server
	 */
	private static void addTLSHandshakeListener(SSLSocket sslclientsocket, final STL stl)
	{

		// Logs only when debug is enabled, and dumps local certificates only when trace content is
		// enabled. An unverified peer is logged rather than thrown.
		sslclientsocket.addHandshakeCompletedListener(event -> {

			try
			{
				if (stl.shouldLog().debug())
				{
					stl.debug("ClientVerboseHandshakeListener start");
					stl.debug("Ciphersuite for this connection: " + event.getCipherSuite());
					if (stl.shouldLog().traceContent())
					{
						StringBuffer localCerts = new StringBuffer();
						Certificate[] localcerts = event.getLocalCertificates();
						for (int i = 0; i < localcerts.length; i++)
						{
							localCerts.append("localCert " + i + "\n");
							localCerts.append(localcerts[i]);
							localCerts.append("\n\n");
						}
						stl.trace(new STLContentString(localCerts.toString(), "localCertificates"));
					}

					stl.debug("Local principal: " + event.getLocalPrincipal());
					stl.debug("Remote Principal: " + event.getPeerPrincipal());
					// Index 0 of the peer chain is the peer's own certificate.
					X509Certificate cert = (X509Certificate) event.getPeerCertificates()[0];
					String peer = cert.getSubjectDN().getName();
					stl.debug("Name of the Subject DN: " + peer);
					stl.debug("Certificate issuer: " + cert.getIssuerDN());					
					stl.trace(new STLContentString(cert+"", "remoteCertificates" ));
				}
			}
			catch (SSLPeerUnverifiedException pue)
			{
				if (stl.shouldLog().debug())
				{
					stl.debug(":C Peer unverified :" + pue.getMessage());
				}
			}
		});

	}

	public KeyStore getKeyStore()
	{
		return keyStore;
	}

	public KeyStore getTrustStore()
	{
		return trustStore;
	}

	/**
	 * A null or empty list throws; otherwise the factory comes from the adapter as configured so
	 * far and is limited to the given cipher suites.
	 */
	public ServerSocketFactory getServerSocketFactory(List<String> ciphers) throws Exception
	{

		if (ciphers == null || ciphers.size() == 0)
		{
			throw new Exception("no CipherSuites given");
		}
		return ssl.getServerSocketFactory(ciphers.toArray(new String[ciphers.size()]));
	}

}
