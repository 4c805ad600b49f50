/*
 * Picks the text for the page list's type column: the layout tab gets the localized "表单+列表" label,
 * and any other tab gets the model type unchanged.
 */
package kd.bos.newdevportal.app.ecological;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.bizobjext.PageType;

/**
 * 页面列表中“类型”列的显示
 */
public class DevportalFormType {

    private DevportalFormType() {
    }

    /**
     * 布局页签显示“表单+列表”，其他页签显示模型类型
     */
    public static String getFormType(String modelType, String pageType) {
        // The constant's value is the receiver of equals, so a null pageType falls through and
        // returns modelType.
        if (PageType.LayOut.getValue().equals(pageType)) {
            return ResManager.loadKDString("表单+列表", "DevportalFormType_0", "bos-devportal-new-plugin");
        }
        return modelType;
    }
}
