/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a data set, its elements
 * kept in tag order as little endian values, written in either native little endian syntax. */
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VR;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

@SuppressWarnings("unchecked")
public class Dataset {

	// The VR of each tag that commands and the jobs' data sets hold; Implicit VR needs it.
	private static final String DICT = "00000002UI00000003UI00000100US00000110US00000120US00000600AE"
			+ "00000700US00000800US00000900US00000902LO00001000UI00001001UI00001002US00001008US00001020US"
			+ "00001021US00001022US00001023US00001030AE00001031US00080005CS00080008CS00080016UI00080018UI"
			+ "00080020DA00080030TM00080050SH00080052CS00080060CS00080061CS00081030LO00081150UI00081155UI"
			+ "00081195UI00081197US00081198SQ00081199SQ00100010PN00100020LO00100030DA00100040CS0020000DUI"
			+ "0020000EUI00200010SH00200011IS00200013IS00201206IS00201208IS00280002US00280004CS00280010US"
			+ "00280011US00280100US00280101US00280102US00280103US7FE00010OW";

	private final TreeMap<Integer, Integer> vrs = new TreeMap<>(Integer::compareUnsigned);
	// byte[] or, for a sequence, List<Dataset>
	private final TreeMap<Integer, Object> values = new TreeMap<>(Integer::compareUnsigned);
	private Dataset fileMetaInfo;

	static int vrOf(int tag) {
		int elem = tag & 0xFFFF;
		if (elem == 0)
			return VR.UL; // group length
		if ((tag & 0x10000) != 0 && elem >= 0x10 && elem < 0x100)
			return VR.LO; // private creator
		String key = String.format("%08X", tag);
		for (int i = 0; i < DICT.length(); i += 10)
			if (DICT.startsWith(key, i))
				return DICT.charAt(i + 8) << 8 | DICT.charAt(i + 9);
		return VR.UN;
	}

	/** True for the VRs that Explicit VR encodes with a 4-byte length. */
	static boolean longLength(int vr) {
		return " OB OW OF OD OL OV SQ UC UR UT UN SV UV".contains(" " + VR.toString(vr));
	}

	void put(int tag, int vr, Object value) {
		vrs.put(tag, vr);
		values.put(tag, value);
	}

	/** US and UL take a decimal number, the other VRs text. */
	public Dataset putXX(int tag, int vr, String value) {
		byte[] b;
		if (vr == VR.US || vr == VR.UL) {
			int v = Integer.parseInt(value);
			b = new byte[vr == VR.US ? 2 : 4];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (v >> 8 * i);
		} else {
			b = value.getBytes(ISO_8859_1);
			if (b.length % 2 != 0) {
				b = Arrays.copyOf(b, b.length + 1);
				b[b.length - 1] = (byte) (vr == VR.UI ? 0 : ' ');
			}
		}
		put(tag, vr, b);
		return this;
	}

	/** Appends an item to the sequence sqTag, which is added when missing. */
	public Dataset addNewItem(int sqTag) {
		if (!(values.get(sqTag) instanceof List))
			put(sqTag, VR.SQ, new ArrayList<Dataset>());
		Dataset item = new Dataset();
		((List<Dataset>) values.get(sqTag)).add(item);
		return item;
	}

	public boolean contains(int tag) {
		return values.containsKey(tag);
	}

	/** The first value as text, or null. */
	public String getString(int tag) {
		Object v = values.get(tag);
		if (!(v instanceof byte[]))
			return null;
		String s = new String((byte[]) v, ISO_8859_1);
		int i = s.indexOf('\\');
		return (i < 0 ? s : s.substring(0, i)).trim();
	}

	public int getInt(int tag, int defaultValue) {
		Object v = values.get(tag);
		if (!(v instanceof byte[]) || ((byte[]) v).length < 2)
			return defaultValue;
		return getInt((byte[]) v);
	}

	static int getInt(byte[] b) {
		int r = 0;
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--)
			r = r << 8 | b[i] & 0xFF;
		return r;
	}

	/** The elements from fromTag up to toTag, exclusive; -1 is the end. */
	public Dataset subSet(int fromTag, int toTag) {
		Dataset sub = new Dataset();
		for (Map.Entry<Integer, Object> e : values.entrySet())
			if (Integer.compareUnsigned(e.getKey(), fromTag) >= 0 && Integer.compareUnsigned(e.getKey(), toTag) < 0)
				sub.put(e.getKey(), vrs.get(e.getKey()), e.getValue());
		return sub;
	}

	public void setFileMetaInfo(Dataset fmi) {
		fileMetaInfo = fmi;
	}

	/** The preamble and file meta information when they are set, then the data set. */
	public void writeFile(OutputStream out, DcmEncodeParam param) throws IOException {
		if (fileMetaInfo != null) {
			out.write(new byte[128]);
			out.write("DICM".getBytes(ISO_8859_1));
			fileMetaInfo.writeDataset(out, DcmEncodeParam.valueOf(UIDs.ExplicitVRLittleEndian));
		}
		writeDataset(out, param);
	}

	/** vr 0 for items and delimiters; len -1 is undefined length. */
	public void writeHeader(OutputStream out, DcmEncodeParam param, int tag, int vr, int len) throws IOException {
		write16(out, tag >>> 16);
		write16(out, tag);
		if (param.explicitVR && vr != 0) {
			out.write(vr >> 8);
			out.write(vr);
			if (!longLength(vr)) {
				write16(out, len);
				return;
			}
			write16(out, 0);
		}
		write16(out, len);
		write16(out, len >>> 16);
	}

	private static void write16(OutputStream out, int v) throws IOException {
		out.write(v);
		out.write(v >> 8);
	}

	/** Sequences and items are written with undefined length. */
	public void writeDataset(OutputStream out, DcmEncodeParam param) throws IOException {
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			int tag = e.getKey();
			if (e.getValue() instanceof byte[]) {
				byte[] b = (byte[]) e.getValue();
				writeHeader(out, param, tag, vrs.get(tag), b.length);
				out.write(b);
				continue;
			}
			writeHeader(out, param, tag, VR.SQ, -1);
			for (Dataset item : (List<Dataset>) e.getValue()) {
				writeHeader(out, param, Tags.Item, 0, -1);
				item.writeDataset(out, param);
				writeHeader(out, param, Tags.ItemDelimitationItem, 0, 0);
			}
			writeHeader(out, param, Tags.SeqDelimitationItem, 0, 0);
		}
	}

	/** One line an element; param: prefix, maxlen of a line, vallen of a value. */
	public void dumpDataset(OutputStream out, Map<String, String> param) throws IOException {
		StringBuilder sb = new StringBuilder();
		dump(sb, param.getOrDefault("prefix", ""), Integer.parseInt(param.getOrDefault("maxlen", "120")),
				Integer.parseInt(param.getOrDefault("vallen", "64")));
		out.write(sb.toString().getBytes(ISO_8859_1));
	}

	private void dump(StringBuilder sb, String prefix, int maxlen, int vallen) {
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			int tag = e.getKey(), vr = vrs.get(tag);
			Object v = e.getValue();
			String val = v instanceof List ? ((List<?>) v).size() + " items"
					: vr == VR.US || vr == VR.UL ? String.valueOf(getInt(tag, 0))
					: longLength(vr) ? ((byte[]) v).length + " bytes" : new String((byte[]) v, ISO_8859_1).trim();
			String line = String.format("%s(%04X,%04X) %s [%s]", prefix, tag >>> 16, tag & 0xFFFF, VR.toString(vr),
					val.length() > vallen ? val.substring(0, vallen) : val);
			sb.append(line.length() > maxlen ? line.substring(0, maxlen) : line).append('\n');
			if (v instanceof List)
				for (Dataset item : (List<Dataset>) v)
					item.dump(sb, prefix + ">", maxlen, vallen);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		dump(sb, "", 120, 64);
		return sb.toString();
	}
}
