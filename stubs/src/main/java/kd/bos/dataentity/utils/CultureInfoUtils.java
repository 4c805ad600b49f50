// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

public class CultureInfoUtils {
    public static String getDefaultLCId() { return "zh_CN"; }
}
