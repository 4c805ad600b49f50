/*
 * Shows a localized coming-soon tip on a view; isTobeContinued is a mutable public static flag,
 * false by default and shared by all callers.
 */
package kd.bos.newdevportal.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 新开发门户的提示：功能尚未开放时，点击只提示“敬请期待”
 */
public class NotificationUtils {

    /** 为true时，首页卡片的点击只提示功能敬请期待 */
    public static boolean isTobeContinued = false;

    private NotificationUtils() {
    }

    public static void showToBeContinuedNotification(IFormView view) {
        view.showTipNotification(ResManager.loadKDString("功能正在建设中，敬请期待。", "NotificationUtils_0",
                "bos-devportal-new-plugin"));
    }
}
