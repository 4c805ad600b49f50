// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The platform's database version: the store setting "dbversion". */
public class DBVersion {
    public static String getVer() { return standin.Store.get().setting("dbversion", ""); }
    /** The version of the app's data in this database (setting "appver.NUMBER"). */
    public static String getAppVer(String appNum) { return standin.Store.get().setting("appver." + appNum, null); }
}
