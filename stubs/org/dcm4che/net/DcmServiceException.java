/* Stand-in for dcm4che 1.x, which no registry reachable here serves. */
package org.dcm4che.net;

public class DcmServiceException extends Exception {
}
