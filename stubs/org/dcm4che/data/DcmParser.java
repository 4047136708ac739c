/* Stand-in for dcm4che 1.x, which no registry reachable here serves: reads a Part-10 file or a data
 * set in a little endian syntax into a Dataset, up to a stop tag whose header it leaves read. */
package org.dcm4che.data;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VR;

public class DcmParser {

	private final InputStream in;
	private final Dataset ds;
	private DcmDecodeParam decParam;
	private long pos;
	private int tag, vr, len;

	public DcmParser(InputStream in, Dataset ds) {
		this.in = in;
		this.ds = ds;
	}

	/** Preamble, "DICM" and the file meta information, then the data set up to stopTag. */
	public void parseDcmFile(int stopTag) throws IOException {
		if (!new String(read(132), 128, 4, "ISO-8859-1").equals("DICM"))
			throw new IOException("not a DICOM file");
		DcmDecodeParam meta = DcmEncodeParam.valueOf(UIDs.ExplicitVRLittleEndian);
		parseHeader(meta); // (0002,0000) group length
		int metaLen = Dataset.getInt(read(len));
		Dataset fmi = new Dataset();
		new DcmParser(new ByteArrayInputStream(read(metaLen)), fmi).parseDataset(meta, -1);
		decParam = DcmEncodeParam.valueOf(fmi.getString(Tags.TransferSyntaxUID));
		ds.setFileMetaInfo(fmi);
		parseDataset(decParam, stopTag);
	}

	/** Reads elements until the stream ends or the header of stopTag is read. */
	public void parseDataset(DcmDecodeParam param, int stopTag) throws IOException {
		parse(ds, param, stopTag, -1);
	}

	private void parse(Dataset into, DcmDecodeParam param, int stopTag, long end) throws IOException {
		while ((end < 0 || pos < end) && parseHeader(param) != -1 && tag != stopTag
				&& tag != Tags.ItemDelimitationItem) {
			if (vr != VR.SQ && len != -1) {
				into.put(tag, vr, read(len));
				continue;
			}
			int sqTag = tag;
			long sqEnd = len == -1 ? -1 : pos + len;
			into.put(sqTag, VR.SQ, new ArrayList<Dataset>());
			while ((sqEnd < 0 || pos < sqEnd) && parseHeader(param) == Tags.Item)
				parse(into.addNewItem(sqTag), param, -1, len == -1 ? -1 : pos + len);
		}
	}

	public int parseHeader() throws IOException {
		return parseHeader(decParam);
	}

	/** Reads tag, VR and length; the tag is -1 at the end of the stream. */
	private int parseHeader(DcmDecodeParam param) throws IOException {
		byte[] h = in.readNBytes(8);
		if (h.length == 0)
			return tag = -1;
		if (h.length < 8)
			throw new EOFException();
		pos += 8;
		tag = (h[1] & 0xFF) << 24 | (h[0] & 0xFF) << 16 | (h[3] & 0xFF) << 8 | h[2] & 0xFF;
		boolean item = (tag >>> 16) == 0xFFFE;
		if (item || !param.explicitVR) {
			vr = item ? 0 : Dataset.vrOf(tag);
			len = Dataset.getInt(Arrays.copyOfRange(h, 4, 8));
		} else {
			vr = (h[4] & 0xFF) << 8 | h[5] & 0xFF;
			len = Dataset.longLength(vr) ? Dataset.getInt(read(4)) : (h[7] & 0xFF) << 8 | h[6] & 0xFF;
		}
		return tag;
	}

	private byte[] read(int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n)
			throw new EOFException();
		pos += n;
		return b;
	}

	public DcmDecodeParam getDcmDecodeParam() {
		return decParam;
	}

	public int getReadTag() {
		return tag;
	}

	public int getReadVR() {
		return vr;
	}

	public int getReadLength() {
		return len;
	}

	public InputStream getInputStream() {
		return in;
	}
}
