// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

/** The black lists are the store settings "product.cloudBlackList" and "product.appBlackList" (ids, comma separated). */
public class ProductSettingServiceImpl implements ProductSettingService {
    @Override
    public List<String> getCloudIdBlackList() { return ids("product.cloudBlackList"); }

    @Override
    public List<String> getAppIdBlackList() { return ids("product.appBlackList"); }

    private static List<String> ids(String key) {
        String v = Store.get().setting(key, "");
        return v.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
    }
}
