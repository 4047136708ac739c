/*
 * Reads a ReleaseInfo subclass once, at construction, into fixed label/value rows. showText prints
 * those rows to System.out, and showInfo shows the same rows as a table in a window built on the
 * Swing event thread.
 */
package com.lanbelor.releaseinfo.susidcmclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release info of a ReleaseInfo class as text on System.out or in a window.
 */
public class JReleaseInfoViewer {

	private final String[][] rows;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception {
		// The subclass needs an accessible no-argument constructor; otherwise reflection throws
		// and the viewer can't be built.
		ReleaseInfo i = infoClass.getDeclaredConstructor().newInstance();
		// String.valueOf makes a null build date print as "null" instead of throwing.
		rows = new String[][] { { "Project", i.getProject() }, { "Version", i.getVersion() },
				{ "Build number", i.getBuildNumber() }, { "Build host", i.getBuildHost() },
				{ "Time stamp", i.getBuildTimeStamp() }, { "Build date", String.valueOf(i.getBuildDate()) },
				{ "Company", i.getCompany() }, { "Copyright", i.getCopyright() }, { "Mail", i.getMail() },
				{ "Home", i.getHome() } };
	}

	public void showText() {
		for (String[] row : rows)
			System.out.println(row[0] + ": " + row[1]);
	}

	public void showInfo() {
		SwingUtilities.invokeLater(() -> {
			// The title reads rows 0 and 1, the project and the version, so those rows must stay
			// first.
			JFrame frame = new JFrame(rows[0][1] + " " + rows[1][1]);
			frame.add(new JScrollPane(new JTable(rows, new String[] { "Field", "Value" })));
			// Closing the window disposes only this frame and doesn't stop the JVM.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
