// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.license;

/** Asks the licence service stand-in, which always refuses. */
public class LicenseServiceHelper {
    public static int getModeType() { return standin.Licence.SERVICE.getModeType(); }
}
