// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.product;

import java.util.List;

/** The product settings: the clouds the product hides. */
public interface ProductSettingService {
    List<String> getCloudIdBlackList();
    List<String> getAppIdBlackList();
}
