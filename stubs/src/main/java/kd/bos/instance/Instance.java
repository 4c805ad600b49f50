// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.instance;

public class Instance {
    /** Whether the host runs as a light-weight deployment (system property lightweightdeploy). */
    public static boolean isLightWeightDeploy() { return Boolean.getBoolean("lightweightdeploy"); }
    /** The name of the host application (system property appName). */
    public static String getAppName() { return System.getProperty("appName", "devportal"); }
    public static String getClusterName() { return standin.Store.get().setting("clusterName", "standin"); }
}
