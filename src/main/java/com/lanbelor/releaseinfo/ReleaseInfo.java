/*
 * Build metadata of a product as abstract getters. JReleaseInfoViewer creates a subclass through
 * its no-argument constructor and reads every getter into its table.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The build metadata of a product, shown by JReleaseInfoViewer.
 */
public abstract class ReleaseInfo {

	public abstract String getProject();

	public abstract String getVersion();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getCompany();

	public abstract String getMail();

	public abstract String getHome();

	public abstract Date getBuildDate();
}
