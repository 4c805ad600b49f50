package kd.bos.newdevportal.util;

import kd.bos.devportal.bizobjext.PageType;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.IFormView;

/**
 * 按页签类型打开对应的设计器
 */
public class GotoDesignerUtils {

    private GotoDesignerUtils() {
    }

    /**
     * 业务对象打开实体设计器，其他类型（页面、报表、参数、布局等）按表单模型打开表单设计器
     *
     * @param pageType 页签类型，参考PageType
     * @param view     当前视图
     * @param formId   表单元数据id
     */
    public static void gotoDesigner(String pageType, IFormView view, String formId) {
        if (PageType.EntityObject.getValue().equals(pageType)) {
            DevportalUtil.gotoEntityDesigner(view, formId);
        } else {
            DevportalUtil.gotoDesigner(view, formId);
        }
    }
}
