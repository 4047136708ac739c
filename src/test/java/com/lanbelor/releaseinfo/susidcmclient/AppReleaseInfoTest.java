/*
 * Runs AppReleaseInfo's main with -t while System.out goes to a buffer, then checks that the text
 * holds the version and build-number rows.
 */
package com.lanbelor.releaseinfo.susidcmclient;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void textShowsTheReleaseInfo() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes println output reach the buffer at once. The finally block restores the
		// real stdout even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("Version: 6.0.0"));
		assertTrue(out.toString(), out.toString().contains("Build number: 1912"));
	}
}
