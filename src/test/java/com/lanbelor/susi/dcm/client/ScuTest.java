/*
 * Integration tests for the DICOM clients against live peers run as processes: an Orthanc server
 * configured from a template with free ports, and storescp as the C-MOVE destination. Class setup
 * writes the config, starts both processes and waits until their DICOM ports accept connections;
 * teardown destroys them. Each test opens its own association through ep(), runs one kind of
 * exchange, and checks the returned status or Orthanc's REST API through rest and instanceId.
 * Tests use distinct study UIDs and patient IDs, so their data on the shared server doesn't mix.
 */
package com.lanbelor.susi.dcm.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDCM;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.resource.dcm.PresentationContext;
import com.lanbelor.susi.dcm.client.util.ProxyUtil;
import com.lanbelor.susi.dcm.client.util.STLContentDcmDataset;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VR;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SCUs against Orthanc, with storescp as C-MOVE destination, both started on free ports.
 */
public class ScuTest {

	static final String SC = UIDs.SecondaryCaptureImageStorage;
	/**
	 * The WARN threshold means SCUs using this logger print only warnings and errors.
	 */
	static final STL stl = new STLSysOut(STLLevel.WARN);
	static Path dir;
	/**
	 * These are set in startPeers and read by ep() and rest, so the class setup must run first.
	 */
	static int dicomPort, httpPort;
	static Process orthanc, storescp;

	@BeforeClass
	public static void startPeers() throws Exception {
		dir = Files.createTempDirectory("scu");
		dicomPort = freePort();
		httpPort = freePort();
		int destPort = freePort();
		// Fills the template's placeholders with the temp dir and free ports. @DEST@ gets the same
		// port storescp is started on, so the move destination matches.
		Files.writeString(dir.resolve("orthanc.json"), new String(ScuTest.class.getResourceAsStream("/orthanc.json")
				.readAllBytes()).replace("@DIR@", dir.toString()).replace("@DICOM@", "" + dicomPort)
				.replace("@HTTP@", "" + httpPort).replace("@SCU@", "" + freePort()).replace("@DEST@", "" + destPort));
		// The directory must exist before storescp starts, because it is passed as its -od
		// argument.
		Files.createDirectory(dir.resolve("received"));
		// start returns only once the DICOM port accepts connections; nothing waits for the HTTP
		// port.
		orthanc = start(dir, dicomPort, "/usr/sbin/Orthanc", dir.resolve("orthanc.json").toString());
		storescp = start(dir, destPort, "storescp", "-aet", "DEST", "-od", dir.resolve("received").toString(), "" + destPort);
	}

	@AfterClass
	public static void stopPeers() {
		orthanc.destroy();
		storescp.destroy();
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket is closed on return, so the peer process
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a peer with its output in a log in dir and waits for its port. */
	public static Process start(Path dir, int port, String... cmd) throws Exception {
		// Output and errors go to a log in dir named after the command's file name;
		// /usr/sbin/Orthanc gives Orthanc.log.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(dir.resolve(Path.of(cmd[0]).getFileName() + ".log").toFile()).start();
		// Makes up to 100 connection attempts 100 ms apart, so about 10 seconds. The sleep sits in
		// the loop update and runs only after a failed attempt.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try (Socket s = new Socket("127.0.0.1", port)) {
				// A successful connect is the sign that the peer is ready; try-with-resources
				// closes the probe socket.
				return p;
			} catch (IOException e) {
			}
		// Reached only when no attempt connected.
		throw new IllegalStateException(cmd[0] + " did not start");
	}

	static DcmEndpointImpl ep() {
		// Returns a new endpoint on each call: called AET ORTHANC, plain TCP, 5000 as the connect
		// timeout.
		return new DcmEndpointImpl("ORTHANC", "127.0.0.1", dicomPort, false, 5000);
	}

	static Dataset instance(String study, String patient) {
		return BaseScu.getDicomObjectFac().newDataset().putXX(Tags.SOPClassUID, VR.UI, SC)
				.putXX(Tags.SOPInstanceUID, VR.UI, study + ".1.1").putXX(Tags.StudyInstanceUID, VR.UI, study)
				.putXX(Tags.SeriesInstanceUID, VR.UI, study + ".1").putXX(Tags.PatientID, VR.LO, patient);
	}

	static void store(Dataset ds) throws Exception {
		StoreScu scu = new StoreScu(SC, null, stl);
		scu.openAssoc(ep(), "SCU", stl);
		// Status 0 means success. The SOP Instance UID is passed again as the instance the store
		// is for.
		assertEquals(0, scu.doStore(ds, ds.getString(Tags.SOPInstanceUID)));
		scu.closeAssoc();
	}

	static byte[] rest(String path, String post) throws IOException {
		// Sends a GET when post is null. Otherwise setDoOutput makes it a POST, and the body is
		// written before the response is read.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		if (post != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes());
		}
		// getInputStream throws IOException for an HTTP error status, which fails the calling
		// test.
		return c.getInputStream().readAllBytes();
	}

	static String instanceId(String sopInstanceUid) throws IOException {
		// POSTing the UID to /tools/lookup returns JSON. The regex takes the first "ID" value, the
		// identifier that Orthanc's REST paths use.
		Matcher m = Pattern.compile("\"ID\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(rest("/tools/lookup", sopInstanceUid)));
		// Tests also call this on its own to check that a store reached Orthanc.
		assertTrue("not in Orthanc: " + sopInstanceUid, m.find());
		return m.group(1);
	}

	@Test
	public void echoOnAnAssociationOpenedOnce() throws Exception {
		EchoScu scu = new EchoScu(UIDs.Verification, null, stl);
		// The first open returns a handle. A second open on the same SCU is expected to return
		// null instead of opening another association.
		assertNotNull(scu.openAssoc(ep(), "SCU", stl));
		assertNull(scu.openAssoc(ep(), "SCU", stl));
		assertTrue(scu.sendEcho());
		scu.closeAssoc();
		// After closeAssoc the SCU must report released and no longer open.
		assertTrue(scu.isReleased() && !scu.isOpen());
	}

	@Test
	public void echoWithConfiguredContextAndExtendedNegotiation() throws Exception {
		// Passes an explicit presentation context with a single transfer syntax in place of null.
		EchoScu scu = new EchoScu(UIDs.Verification,
				List.of(new PresentationContext(UIDs.Verification, UIDs.ExplicitVRLittleEndian)), stl);
		scu.setExtendedNegociation(true);
		scu.openAssoc(ep(), "SCU", stl);
		assertTrue(scu.sendEcho());
		scu.closeAssoc();
	}

	@Test
	public void openFailsWithoutCallingAetAndWhenRejected() throws Exception {
		EchoScu scu = new EchoScu(UIDs.Verification, null, stl);
		// A null calling AET must fail with SCU_CONNECT_ERROR.
		SException e = assertThrows(SException.class, () -> scu.openAssoc(ep(), null, stl));
		assertSame(SExceptionInfoDCM.SCU_CONNECT_ERROR, e.getInfo());
		// The overload with NOBODY as an extra AET is rejected by the peer. The rejection must
		// surface as the same kind, with A-ASSOCIATE-RJ in the message.
		e = assertThrows(SException.class, () -> scu.openAssoc(ep(), "NOBODY", "SCU", stl));
		assertSame(SExceptionInfoDCM.SCU_CONNECT_ERROR, e.getInfo());
		assertTrue(e.getMessage(), e.getMessage().contains("A-ASSOCIATE-RJ"));
	}

	@Test
	public void storeDataset() throws Exception {
		store(instance("1.2.3.1", "STORE"));
		// The assertion inside instanceId fails this test if Orthanc didn't keep the instance.
		instanceId("1.2.3.1.1.1");
	}

	@Test
	public void streamedStoreOfImplicitVRFile() throws Exception {
		// 20000 bytes is 100 rows × 100 columns × 2 bytes for 16 bits allocated, the size the
		// header below declares.
		byte[] pixels = new byte[20000];
		// Seed 1 makes the pixel bytes the same on every run.
		new Random(1).nextBytes(pixels);
		Files.write(dir.resolve("pixels.raw"), pixels);
		// The =path form has dump2dcm read the OW value from pixels.raw. The private (7fe1,0010)
		// element placed after the pixel data checks that elements following the pixel data get
		// streamed too.
		Files.writeString(dir.resolve("dump.txt"), "(0008,0016) UI [" + SC + "]\n(0008,0018) UI [1.2.3.9.1.1]\n"
				+ "(0010,0020) LO [STREAMED]\n(0020,000d) UI [1.2.3.9]\n(0020,000e) UI [1.2.3.9.1]\n"
				+ "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 100\n(0028,0011) US 100\n"
				+ "(0028,0100) US 16\n(0028,0101) US 16\n(0028,0102) US 15\n(0028,0103) US 0\n"
				+ "(7fe0,0010) OW =" + dir.resolve("pixels.raw") + "\n(7fe1,0010) LO [TRAILER]\n");
		// +ti makes the file implicit VR, as the test name says. dump2dcm must exit with 0 before
		// the file is parsed.
		assertEquals(0, new ProcessBuilder("dump2dcm", "+ti", dir.resolve("dump.txt").toString(),
				dir.resolve("file.dcm").toString()).inheritIO().start().waitFor());
		Dataset ds = BaseScu.getDicomObjectFac().newDataset();
		DcmParser parser = new DcmParser(new BufferedInputStream(new FileInputStream(dir.resolve("file.dcm").toFile())), ds);
		// Parsing stops at the pixel data, so the parser's stream still holds the pixel data and
		// the trailer for doStreamedStore.
		parser.parseDcmFile(Tags.PixelData);
		// A TRACE logger on this SCU, so its trace-level entries are produced during the streamed
		// store.
		StoreScu scu = new StoreScu(SC, null, new STLSysOut(STLLevel.TRACE));
		scu.openAssoc(ep(), "SCU", stl);
		assertEquals(0, scu.doStreamedStore(parser, ds, "1.2.3.9.1.1", 4096));
		scu.closeAssoc();
		// ISO_8859_1 maps each byte to one char, so the raw pixel bytes can be searched for as a
		// substring of the stored file.
		String stored = new String(rest("/instances/" + instanceId("1.2.3.9.1.1") + "/file", null), ISO_8859_1);
		assertTrue(stored.contains(new String(pixels, ISO_8859_1)));
		// The trailer after the pixel data must arrive as well, not only the pixel data.
		assertTrue(stored.contains("TRAILER"));
	}

	@Test
	public void storeScuCachedPerCalledCallingPair() throws Exception {
		EchoScu echo = new EchoScu(UIDs.Verification, null, stl);
		// The echo association serves as the key of the StoreScu cache.
		Association assoc = echo.openAssoc(ep(), "SCU", stl).getAssociation();
		StoreScu a = StoreScu.scuForAssoc(assoc, "ORTHANC", "SCU", SC, null, stl);
		// The same association with the same called and calling AETs must return the cached
		// instance.
		assertSame(a, StoreScu.scuForAssoc(assoc, "ORTHANC", "SCU", SC, null, stl));
		// Only the calling AET differs here, which must give a separate StoreScu.
		StoreScu b = StoreScu.scuForAssoc(assoc, "ORTHANC", "OTHER", SC, null, stl);
		assertNotSame(a, b);
		a.openAssoc(ep(), "SCU", stl);
		b.openAssoc(ep(), "OTHER", stl);
		// Closing by association must release every StoreScu cached for it, here both a and b.
		StoreScu.closeScuForAssoc(assoc, stl);
		assertTrue(a.isReleased() && b.isReleased());
		echo.closeAssoc();
	}

	/** Records what FindScu hands on; cancels at the first match when asked to. */
	static class Matches implements FindListener {
		/**
		 * Study UIDs in arrival order. The test sorts them, since matches may arrive in any order.
		 */
		final List<String> studies = new ArrayList<>();
		/**
		 * Counted down once, by whichever of finished and warnErrorStatus ends the find.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		FindScu scu;
		boolean cancel;
		/**
		 * -1 means no final status has arrived yet; finished sets 0, and warnErrorStatus sets the
		 * peer's status.
		 */
		int status = -1;

		public void pendingResult(Dataset ds) {
			studies.add(ds.getString(Tags.StudyInstanceUID));
			try {
				// With cancel set, the first pending match cancels the find. The test then expects
				// that match to be the only one recorded.
				if (cancel)
					scu.cancel();
			} catch (Exception e) {
				// The checked exception is wrapped, because pendingResult declares none.
				throw new IllegalStateException(e);
			}
		}

		public void finished() {
			status = 0;
			done.countDown();
		}

		public void warnErrorStatus(Association association, Dimse dimse) {
			status = dimse.getCommand().getStatus();
			done.countDown();
		}
	}

	static Matches find(String level, boolean cancel) throws Exception {
		Matches m = new Matches();
		m.cancel = cancel;
		m.scu = new FindScu(UIDs.StudyRootQueryRetrieveInformationModelFIND, null, m, stl);
		m.scu.openAssoc(ep(), "SCU", stl);
		// Matches on patient ID FIND. The empty Study Instance UID asks for that UID in each
		// match.
		m.scu.doFind(BaseScu.getDicomObjectFac().newDataset().putXX(Tags.QueryRetrieveLevel, VR.CS, level)
				.putXX(Tags.PatientID, VR.LO, "FIND").putXX(Tags.StudyInstanceUID, VR.UI, ""));
		// Waits at most 10 seconds for a final status before releasing the association.
		assertTrue(m.done.await(10, TimeUnit.SECONDS));
		m.scu.closeAssoc();
		return m;
	}

	@Test
	public void findHandsOnEachMatchThenTheFinalStatus() throws Exception {
		store(instance("1.2.3.2", "FIND"));
		store(instance("1.2.3.3", "FIND"));
		Matches m = find("STUDY", false);
		Collections.sort(m.studies);
		assertEquals(List.of("1.2.3.2", "1.2.3.3"), m.studies);
		assertEquals(0, m.status);
		// An invalid query/retrieve level must end with a non-zero status delivered through
		// warnErrorStatus.
		assertNotEquals(0, find("NOLEVEL", false).status);
		m = find("STUDY", true);
		assertEquals(1, m.studies.size());
	}

	@Test
	public void moveStudyToStorescpAndToAnUnknownAet() throws Exception {
		store(instance("1.2.3.4", "MOVE"));
		MoveScu scu = new MoveScu(UIDs.StudyRootQueryRetrieveInformationModelMOVE, null, stl);
		scu.openAssoc(ep(), "SCU", stl);
		Dataset keys = BaseScu.getDicomObjectFac().newDataset().putXX(Tags.QueryRetrieveLevel, VR.CS, "STUDY")
				.putXX(Tags.StudyInstanceUID, VR.UI, "1.2.3.4");
		// Status 0 is expected, and storescp must then hold a file whose name ends with the
		// instance UID 1.2.3.4.1.1.
		assertEquals(0, scu.doMove(keys, "DEST"));
		assertTrue(Files.list(dir.resolve("received")).anyMatch(f -> f.toString().endsWith("1.2.3.4.1.1")));
		// A destination AET the peer can't move to must give a non-zero status that ProxyUtil can
		// name.
		int status = scu.doMove(keys, "UNKNOWN");
		scu.closeAssoc();
		assertNotEquals(0, status);
		assertNotNull(ProxyUtil.nameForStatus(status));
	}

	static Dataset commitment(String transactionUid, int sequence) {
		// The transaction UID plus one item in the given sequence that references the instance
		// stored by the commitment test.
		Dataset ds = BaseScu.getDicomObjectFac().newDataset().putXX(Tags.TransactionUID, VR.UI, transactionUid);
		Dataset item = ds.addNewItem(sequence).putXX(Tags.ReferencedSOPClassUID, VR.UI, SC)
				.putXX(Tags.ReferencedSOPInstanceUID, VR.UI, "1.2.3.5.1.1");
		// Only items in the failed sequence carry a FailureReason.
		if (sequence == Tags.FailedSOPSequence)
			item.putXX(Tags.FailureReason, VR.US, "272");
		return ds;
	}

	@Test
	public void storageCommitmentRequestAndReports() throws Exception {
		store(instance("1.2.3.5", "COMMIT"));
		StgCmtScu scu = new StgCmtScu(UIDs.StorageCommitmentPushModel, null, stl);
		scu.openAssoc(ep(), "SCU", stl);
		// The well-known Storage Commitment Push Model SOP instance is the requested instance for
		// both N-ACTION and N-EVENT-REPORT.
		String iuid = UIDs.StorageCommitmentPushModelSOPInstance;
		// Each call uses its own transaction UID, so the records for 2.25.2 and 2.25.3 can be
		// checked separately afterwards.
		assertEquals(0, scu.doNAction(commitment("2.25.1", Tags.ReferencedSOPSequence), iuid).getCommand().getStatus());
		assertEquals(0, scu.doNEventReport(commitment("2.25.2", Tags.ReferencedSOPSequence), iuid).getCommand().getStatus());
		Dataset failed = commitment("2.25.3", Tags.FailedSOPSequence);
		assertEquals(0, scu.doNEventReport(failed, iuid).getCommand().getStatus());
		scu.closeAssoc();
		// Whitespace is removed, so the check doesn't depend on the JSON layout.
		assertTrue(new String(rest("/storage-commitment/2.25.2", null)).replaceAll("\\s", "").contains("\"Status\":\"Success\""));
		assertTrue(new String(rest("/storage-commitment/2.25.3", null)).replaceAll("\\s", "").contains("\"Status\":\"Failure\""));
	}

	@Test
	public void logNamesAndDatasetDump() {
		assertEquals("Verification", ProxyUtil.nameForUID(UIDs.Verification));
		// An unknown UID is an error for nameForUID.
		assertThrows(IllegalArgumentException.class, () -> ProxyUtil.nameForUID("1.2.3"));
		String dump = new String(new STLContentDcmDataset(instance("1.2.3.6", "DUMP"), "dump").write(stl));
		// The dump prints one element per line, in "(group,element) VR [value]" form.
		assertTrue(dump, dump.contains("(0010,0020) LO [DUMP]"));
	}
}
