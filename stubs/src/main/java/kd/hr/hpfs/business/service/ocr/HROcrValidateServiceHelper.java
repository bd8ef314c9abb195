/* Stand-in of the host platform, for running the module here. */
package kd.hr.hpfs.business.service.ocr;

/** The OCR licence check: as a licence server stand-in, it always refuses. */
public class HROcrValidateServiceHelper {
    public static boolean checkOcrLicenseGroup() {
        return false;
    }
}
