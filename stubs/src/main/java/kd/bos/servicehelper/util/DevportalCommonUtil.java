// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;
import standin.Store;

/** The portal's Git settings, from system properties. */
public class DevportalCommonUtil {
    /** Whether each Git user keeps a setting of their own (devportal.git.multiparallel). */
    public static boolean isGitMultiParallel() { return Boolean.getBoolean("devportal.git.multiparallel"); }
    public static String getGitCommonRemoteUrl() { return System.getProperty("devportal.git.remoteurl"); }
    public static String getGitBranch() { return System.getProperty("devportal.git.branch"); }
    /** Whether the code is managed in Git (setting "codeManageType" = "git"). */
    public static boolean isGitManageType() { return "git".equalsIgnoreCase(Store.get().setting("codeManageType", "")); }
    public static boolean isEnableNewGit() { return Boolean.parseBoolean(Store.get().setting("enableNewGit", "false")); }
    public static boolean isDevelopEnv() { return !"product".equals(Store.get().setting("envType", "develop")); }
}
