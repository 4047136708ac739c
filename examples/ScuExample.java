/*
 * Runs a C-ECHO, a streamed C-STORE of a DICOM file and a study-level C-FIND against one peer
 * given on the command line. Each exchange uses its own SCU and association, opened with openAssoc
 * and ended with closeAssoc. The dataset parsed for the store also supplies the Study Instance UID
 * used as the C-FIND key, so the store must run before the find. Matches and the final status of
 * the find reach the anonymous FindListener.
 */
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.dcm.client.BaseScu;
import com.lanbelor.susi.dcm.client.EchoScu;
import com.lanbelor.susi.dcm.client.FindListener;
import com.lanbelor.susi.dcm.client.FindScu;
import com.lanbelor.susi.dcm.client.StoreScu;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VR;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;

/**
 * Against a peer AET@host:port: C-ECHO, a streamed C-STORE of a Part-10 file, and a study-level
 * C-FIND for the file's study. Arguments: AET@host:port file [callingAET]
 */
public class ScuExample {

	public static void main(String[] args) throws Exception {
		String[] peer = args[0].split("[@:]");
		// Plain TCP, since secure is false, with 5000 as the connect timeout.
		DcmEndpointImpl ep = new DcmEndpointImpl(peer[0], peer[1], Integer.parseInt(peer[2]), false, 5000);
		String calling = args.length > 2 ? args[2] : "SCU";
		STL stl = new STLSysOut();

		EchoScu echo = new EchoScu(UIDs.Verification, null, stl);
		echo.openAssoc(ep, calling, stl);
		System.out.println("C-ECHO: " + echo.sendEcho());
		echo.closeAssoc();

		Dataset ds = BaseScu.getDicomObjectFac().newDataset();
		try (InputStream in = new BufferedInputStream(new FileInputStream(args[1]))) {
			DcmParser parser = new DcmParser(in, ds);
			// Parsing stops before the pixel data, so the dataset holds only the header and the
			// stream still holds the rest. doStreamedStore must therefore run before the try block
			// closes the stream.
			parser.parseDcmFile(Tags.PixelData);
			// The SOP Class UID read from the file decides which abstract syntax the store
			// association offers.
			StoreScu store = new StoreScu(ds.getString(Tags.SOPClassUID), null, stl);
			store.openAssoc(ep, calling, stl);
			String iuid = ds.getString(Tags.SOPInstanceUID);
			System.out.println("C-STORE status: " + store.doStreamedStore(parser, ds, iuid, 8192));
			store.closeAssoc();
		}

		FindScu find = new FindScu(UIDs.StudyRootQueryRetrieveInformationModelFIND, null, new FindListener() {
			public void pendingResult(Dataset match) {
				System.out.print("C-FIND match:\n" + match);
			}

			public void finished() {
				System.out.println("C-FIND finished");
			}

			public void warnErrorStatus(Association association, Dimse dimse) {
				System.out.println("C-FIND status " + dimse.getCommand().getStatus());
			}
		}, stl);
		find.openAssoc(ep, calling, stl);
		// The empty Patient ID and Study Date ask the peer to return those values in each match.
		find.doFind(BaseScu.getDicomObjectFac().newDataset().putXX(Tags.QueryRetrieveLevel, VR.CS, "STUDY")
				.putXX(Tags.StudyInstanceUID, VR.UI, ds.getString(Tags.StudyInstanceUID))
				.putXX(Tags.PatientID, VR.LO, "").putXX(Tags.StudyDate, VR.DA, ""));
		// the release waits for the outstanding C-FIND responses
		find.closeAssoc();
	}
}
