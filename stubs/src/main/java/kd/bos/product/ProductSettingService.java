// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.product;

import java.util.List;

/** The product settings: the clouds and apps this product hides from developers. */
public interface ProductSettingService {
    List<String> getCloudIdBlackList();
    List<String> getAppIdBlackList();
}
