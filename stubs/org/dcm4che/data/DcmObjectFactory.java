/* Stand-in for dcm4che 1.x, which no registry reachable here serves. */
package org.dcm4che.data;

public class DcmObjectFactory {

	private static final DcmObjectFactory instance = new DcmObjectFactory();

	public static DcmObjectFactory getInstance() {
		return instance;
	}

	public Command newCommand() {
		return new Command();
	}

	public Dataset newDataset() {
		return new Dataset();
	}
}
