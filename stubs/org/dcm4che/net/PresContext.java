/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a presentation context as
 * offered (abstract syntax, transfer syntaxes) or as answered (result, one transfer syntax). */
package org.dcm4che.net;

import java.util.Arrays;

public class PresContext {

	final int pcid;
	final int result;
	final String abstractSyntax;
	final String[] tsuids;

	PresContext(int pcid, int result, String abstractSyntax, String... tsuids) {
		this.pcid = pcid;
		this.result = result;
		this.abstractSyntax = abstractSyntax;
		this.tsuids = tsuids;
	}

	public int pcid() {
		return pcid;
	}

	@Override
	public String toString() {
		return "pc " + pcid + (abstractSyntax == null ? " result=" + result : " " + abstractSyntax) + " "
				+ Arrays.toString(tsuids);
	}
}
