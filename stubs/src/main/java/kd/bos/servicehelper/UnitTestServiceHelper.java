// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

/** The unit test service (not had here): no form has unit tests that block its check-in. */
public class UnitTestServiceHelper {
    /** The reason the form cannot be checked in, or null when it can. */
    public static String canCheckIn(String formId) { return null; }
}
