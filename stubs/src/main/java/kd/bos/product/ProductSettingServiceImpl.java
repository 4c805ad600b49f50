// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

/** The black lists are the store settings "product.cloudBlackList" and "product.appBlackList" (ids, comma separated). */
public class ProductSettingServiceImpl implements ProductSettingService {
    @Override
    public List<String> getCloudIdBlackList() {
        List<String> ids = new ArrayList<>();
        for (String id : standin.Store.get().setting("product.cloudIdBlackList", "").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        return ids;
    }
    /** The apps the product hides: the setting "product.appIdBlackList" (app ids, comma-joined). */
    @Override
    public List<String> getAppIdBlackList() {
        List<String> ids = new ArrayList<>();
        for (String id : standin.Store.get().setting("product.appIdBlackList", "").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        return ids;
    }

    private static List<String> ids(String key) {
        String v = Store.get().setting(key, "");
        return v.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
    }
}
