/*
 * TLS tests that create certificates, key stores and a CRL once with a shell script in a temp dir,
 * then use them in two ways. An EchoScu talks over TLS to a storescp started with the server key.
 * DcmSrvSocketFac's server socket and client socket also connect to each other. config() turns a
 * named store into an SSLConfigImpl that shares one trust store and one CRL with all the others.
 * endpoint() then sets it as the Client side of a secure endpoint, so each case only chooses which
 * certificate each side presents.
 */
package com.lanbelor.susi.dcm.client.util;

import static org.junit.Assert.*;

import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.susi.core.resource.cert.CRLCfgImpl;
import com.lanbelor.susi.core.resource.cert.SSLConfigImpl;
import com.lanbelor.susi.core.resource.cert.StoreCfgImpl;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.dcm.client.EchoScu;
import com.lanbelor.susi.dcm.client.ScuTest;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.dcm4che.dict.UIDs;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS with certificates and a CRL made at run time: C-ECHO to storescp, and DcmSrvSocketFac's
 * client and server sockets against each other.
 */
public class TlsTest {

	/**
	 * The one cipher suite offered by every config here, so both sides must support it.
	 */
	static final String CIPHER = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	static final STL stl = new STLSysOut(STLLevel.WARN);
	static Path dir;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		dir = Files.createTempDirectory("tls");
		// The script gets the dir as its only argument and must exit with 0. It leaves the stores,
		// certificates and CRL that config and the storescp start read from that dir.
		assertEquals(0, new ProcessBuilder("bash", TlsTest.class.getResource("/certs.sh").getPath(), dir.toString())
				.inheritIO().start().waitFor());
	}

	static SSLConfigImpl config(String name, boolean clientAuth) throws Exception {
		// Each config uses its named store as the own key, plus the shared trust store and CRL,
		// TLSv1.2 and CIPHER. clientAuth concerns only the server side.
		return new SSLConfigImpl(new StoreCfgImpl(dir + "/" + name + ".p12", "secret"),
				new StoreCfgImpl(dir + "/trust.p12", "secret"), "TLSv1.2", List.of(CIPHER),
				new CRLCfgImpl(dir + "/crl.pem"), clientAuth);
	}

	static DcmEndpointImpl endpoint(int port, SSLConfigImpl client) {
		// A secure endpoint with the given config as its Client side; no Server side is set.
		DcmEndpointImpl ep = new DcmEndpointImpl("STORESCP", "127.0.0.1", port, true, 5000);
		ep.setSslConfig(SSLConfigType.Client, client);
		return ep;
	}

	@Test
	public void echoOverTlsToStorescp() throws Exception {
		int port = ScuTest.freePort();
		// storescp runs TLS with the script's server key, certificate and CA file. start waits
		// until its port accepts connections.
		Process storescp = ScuTest.start(dir, port, "storescp", "+tls", dir + "/server.key", dir + "/server.pem",
				"+cf", dir + "/ca.pem", "" + port);
		try {
			EchoScu scu = new EchoScu(UIDs.Verification, null, stl);
			// Two protocols and no CRL, both of which a client config may have.
			SSLConfigImpl c = config("client", false);
			scu.openAssoc(endpoint(port, new SSLConfigImpl(c.keyStore(), c.trustStore(), "TLSv1.2,TLSv1.3",
					c.cipherSuites(), null, false)), "SCU", stl);
			assertTrue(scu.sendEcho());
			scu.closeAssoc();
		} finally {
			// Destroyed in the finally block even when the echo fails, so no process is left
			// behind.
			storescp.destroy();
		}
	}

	/** True when both the client and the server side complete the connection. */
	static boolean connects(String server, String client) throws Exception {
		DcmSrvSocketFac fac = new DcmSrvSocketFac();
		// clientAuth true makes the server ask for the client certificate.
		fac.initTLSConf(config(server, true), null, null, stl);
		try (ServerSocket ss = fac.getServerSocketFactory(List.of(CIPHER)).createServerSocket(0)) {
			// accept runs on another thread, because the client connect below blocks during the
			// handshake. null marks a failed accept.
			CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
				try {
					return ss.accept();
				} catch (Exception e) {
					return null;
				}
			});
			boolean clientOk = true;
			// startHandshake forces the handshake now, so a refused certificate shows up here as
			// an IOException instead of at first use.
			try (Socket s = DcmSrvSocketFac.createClientSocket(endpoint(ss.getLocalPort(), config(client, false)), stl)) {
				((SSLSocket) s).startHandshake();
			} catch (IOException e) {
				clientOk = false;
			}
			// Waits at most 10 seconds; a timeout throws and fails the test instead of returning
			// false.
			Socket s = accepted.get(10, TimeUnit.SECONDS);
			if (s != null)
				s.close();
			return clientOk && s != null;
		}
	}

	@Test
	public void serverAndClientSocketsRefuseRevokedCertificates() throws Exception {
		// The valid pair connects. A revoked client certificate or a revoked server certificate
		// must make one side fail.
		assertTrue(connects("server", "client"));
		assertFalse(connects("server", "revoked"));
		assertFalse(connects("revoked", "client"));
		// An empty cipher list must be refused.
		assertThrows(Exception.class, () -> new DcmSrvSocketFac().getServerSocketFactory(List.of()));
		// An endpoint marked secure but with no Client SSL config set must not yield a client
		// socket.
		assertThrows(Exception.class, () -> DcmSrvSocketFac.createClientSocket(new DcmEndpointImpl("X", "127.0.0.1", 1, true, 0), stl));
	}
}
