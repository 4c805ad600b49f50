// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import standin.Store;

/** The developer portal's code-management settings (store settings). */
public class DevportalCommonUtil {
    /** Whether the code is managed in Git (setting "codeManageType" = "git"). */
    public static boolean isGitManageType() { return "git".equalsIgnoreCase(Store.get().setting("codeManageType", "")); }
    public static boolean isEnableNewGit() { return Boolean.parseBoolean(Store.get().setting("enableNewGit", "false")); }
    public static boolean isGitMultiParallel() { return Boolean.parseBoolean(Store.get().setting("gitMultiParallel", "false")); }
    public static boolean isDevelopEnv() { return !"product".equals(Store.get().setting("envType", "develop")); }
    public static String getGitCommonRemoteUrl() { return Store.get().setting("gitCommonRemoteUrl", null); }
    public static String getGitBranch() { return System.getProperty("devportal.git.branch"); }
}
