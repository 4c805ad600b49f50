/*
 * Opens the designer for a page in a new window. It loads the page's form metadata, works out its
 * app, chooses the designer form from the page type or the model type, and passes the id, number,
 * app and model type as custom parameters.
 */
package kd.bos.newdevportal.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按页签类型打开对应的设计器：业务对象打开业务对象设计器，单据、基础资料、动态表单打开新版表单设计器，
 * 其他模型（报表、参数、布局等）打开表单设计器
 */
public class GotoDesignerUtils {

    private static final String FORMID_ENTITY_DESIGNER = "bos_devpn_businessobj";
    private static final String FORMID_NEW_FORM_DESIGNER = "bos_devpn_formdesign";
    private static final String FORMID_FORM_DESIGNER = "ide_formdesigner";

    private GotoDesignerUtils() {
    }

    /**
     * @param pageType 页签类型，参考PageType；也可传入模型类型
     * @param view     当前视图
     * @param formId   表单元数据id
     */
    public static void gotoDesigner(String pageType, IFormView view, String formId) {
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta");
        // A deleted page shows a tip and opens nothing.
        if (pageInfo == null) {
            view.showTipNotification(ResManager.loadKDString("页面已被删除，请刷新页面后操作。", "GotoDesignerUtils_0",
                    "bos-devportal-new-plugin"));
            return;
        }
        // 页面所在的应用：功能分组关系优先，其次元数据上的应用
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[]{new QFilter("form", "=", formId)});
        // Example: a form linked to a function group takes that group's bizapp even when the
        // metadata's bizappid differs; with no link, the metadata's bizappid is used.
        String appId = pageRelInfo == null ? pageInfo.getString("bizappid") : pageRelInfo.getString("bizapp");
        String modelType = pageInfo.getString("modeltype");

        FormShowParameter parameter = new FormShowParameter();
        // Entity-object pages pass the form id as entityId; every other page passes it as id.
        if (PageType.EntityObject.getValue().equals(pageType)) {
            parameter.setFormId(FORMID_ENTITY_DESIGNER);
            parameter.setCustomParam("entityId", formId);
        } else {
            // Only these three model types get the new form designer; any other, including null,
            // opens ide_formdesigner.
            boolean newDesigner = "BaseFormModel".equals(modelType) || "BillFormModel".equals(modelType)
                    || "DynamicFormModel".equals(modelType);
            parameter.setFormId(newDesigner ? FORMID_NEW_FORM_DESIGNER : FORMID_FORM_DESIGNER);
            parameter.setCustomParam("id", formId);
        }
        parameter.setCustomParam("number", pageInfo.getString("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setCustomParam("modeltype", modelType);
        // Shown as a new window rather than inside the current view.
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }
}
