// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.productsetting;

import standin.Store;

public class ProductSettingServiceHelper {
    /** Whether the product setting turns the feature off (setting "blackfeature.APP.FEATURE"). */
    public static boolean hasBlackFeature(String app, String feature) {
        return Boolean.parseBoolean(Store.get().setting("blackfeature." + app + "." + feature, "false"));
    }
}
