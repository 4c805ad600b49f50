/*
 * Form plugin for the designer that switches the toolbar between extension-testing buttons and the
 * normal save, preview and XML buttons, depending on the bizext custom parameter. For extension
 * designs it turns on test mode for the design id while new data is created and turns it off after
 * binding. Its test preview button opens the preview dialog built by
 * DesignerDataUtil.createTestViewShowParameter.
 */
package kd.bos.designer.bizobjext;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.extensible.BizObjExtPreviewService;

/**
 * 补充设计器插件
 *
 */
public class BizObjectExtDesignerPlugin extends AbstractFormPlugin {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODE_TYPE = "modelType";

    private static final String FORM_ID = "formId";
    private static final String LIST_META = "ListMeta";
    private static final String MOB_META = "MobMeta";
    private static final String MOB_LIST_META = "MobListMeta";
    private static final String DESIGNER = "designer";
    private static final String PREVIEWLANG = "preview_lang";
    private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
    private static final String PREFIX_MOB = "Mob";
    private static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";

    private static final String PARAM_MODEL_TYPE = "modelType";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only testpreview is wired here; testsave and testdeploy are shown or hidden below but
        // not handled in this plugin.
        addClickListeners("testpreview");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isBizObjExt()) {

            BizObjExtPreviewService.startTestMode((String) getView().getFormShowParameter().getCustomParam("id"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断是否补充设计，分别显示补充设计与正常设计按钮
        if (isBizObjExt()) {
            getView().setVisible(Boolean.TRUE, "testpreview", "testsave", "testdeploy");
            getView().setVisible(Boolean.FALSE, "save", "preview", "btnxml");
        } else {
            getView().setVisible(Boolean.FALSE, "testpreview", "testsave", "testdeploy");
            getView().setVisible(Boolean.TRUE, "save", "preview", "btnxml");
        }
        // Ends the test mode begun in afterCreateNewData once data is bound; it runs after both
        // branches, extension or not.
        BizObjExtPreviewService.endTestMode();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equals("testpreview")) {
            // The designer name and preview language come from the page cache and the design id
            // from the show parameter; they become the designer, preview_lang and id parameters
            // read by BizobjectExtPreviewPlugin.
            FormShowParameter testViewShowParameter = DesignerDataUtil.createTestViewShowParameter(
                    (String) getView().getFormShowParameter().getCustomParam("id"),
                    (String) getView().getPageCache().get(DESIGNER),
                    (String) getView().getPageCache().get(PREVIEWLANG));
            getView().showForm(testViewShowParameter);
        }
    }

    private boolean isBizObjExt() {
        // Only the exact string "true" counts; a missing parameter or a Boolean value gives false.
        return "true".equals(getView().getFormShowParameter().getCustomParam("bizext"));
    }

}
