/*
 * Supplies fixed release metadata by overriding each ReleaseInfo accessor with a value held in a
 * private static field, so every instance reports the same values. The main method hands this
 * class to a viewer for display.
 */
package com.lanbelor.releaseinfo.susidcmclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	
	private static String project = "SusiDCMClient";

	@Override
	public String getProject() {
		return AppReleaseInfo.project;
	}
	
	private static String version = "6.0.0";

	@Override
	public String getVersion() {
		return AppReleaseInfo.version;
	}
	
	private static String buildHost = "build-host.example 203.0.113.57";

	@Override
	public String getBuildHost() {
		return AppReleaseInfo.buildHost;
	}
	
	private static String buildNumber = "1912";

	@Override
	public String getBuildNumber() {
		return AppReleaseInfo.buildNumber;
	}
	
	private static String buildTimeStamp = "2025-03-27T11:04:36Z";
	
	@Override
	public String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";
	
	@Override
	public String getCopyright() {
		return AppReleaseInfo.copyright;
	}

	private static String company = "Example Vendor GmbH.";
	
	@Override
	public String getCompany() {
		return AppReleaseInfo.company;
	}

	private static String mail = "office@vendor.example";
	
	@Override
	public String getMail() {
		return AppReleaseInfo.mail;
	}
	
	private static String home = "http://www.vendor.example";
	
	@Override
	public String getHome() {
		return AppReleaseInfo.home;
	}
	
	/**
	 * Held as a Date built from a fixed millisecond count since the epoch, separate from the
	 * timestamp string above, so the two are not derived from each other.
	 */
	private static Date buildDate = new Date(1743074520700L);
	
	@Override
	public Date getBuildDate() {
		return AppReleaseInfo.buildDate;
	}
	
	public static void main(String args[]) throws Exception {
		// The length check runs first so an empty argument array never reaches args[0]. Exactly
		// "-t" as the first argument calls showText. No arguments or any other first argument
		// calls showInfo.
		if(args.length!=0 && args[0].equals("-t")) {
			new JReleaseInfoViewer(AppReleaseInfo.class).showText();
		}
		else {
			new JReleaseInfoViewer(AppReleaseInfo.class).showInfo();
		}
	}
}
