/*
 * Preview dialog for a business-object extension under test. After binding, it reads the extension
 * record by id to decide whether the confirm button is still offered. It then picks a preview by
 * the designer parameter: PC list, mobile list, mobile form, or PC form for any other value. Each
 * preview resolves the design id to its master id and form number, appends the test suffix, and
 * embeds the resulting form in the flexpanelap panel. Confirming marks the extension as tested
 * (status "2") and hands the id back to the opener.
 */
package kd.bos.designer.bizobjext;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * 补充设计的预览页面
 *
 */
public class BizobjectExtPreviewPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(BizobjectExtPreviewPlugin.class);
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODE_TYPE = "modelType";
    private static final String DESIGNER = "designer";
    private static final String LIST_META = "ListMeta";
    private static final String MOB_META = "MobMeta";
    private static final String MOB_LIST_META = "MobListMeta";
    private static final String PREFIX_MOB = "Mob";

    private static final String FORM_ID = "formId";

    private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
    private static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";
    private static final String PREVIEWLANG = "preview_lang";
    /**
     * Appended to the form number so previews open the suffixed form ids; for example, number abc
     * becomes abc_qkzmt.
     */
    private static final String MOCK_TEST_SUFFIX = "_qkzmt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_bizextmeta");
        String id = (String) getCustomParam("id");
        DynamicObject data = (DynamicObject) BusinessDataReader.read(id, type, false);
        String status = data.getString("status");
        getView().setVisible(Boolean.FALSE, "labelap1");
        // Status "2" is written when this dialog is confirmed and "3" when the extension is
        // published, so either one hides the confirm button and labelap and shows labelap1
        // instead.
        if ("2".equals(status) || "3".equals(status)) {
            getView().setVisible(Boolean.FALSE, "btnok", "labelap");
            getView().setVisible(Boolean.TRUE, "labelap1");
        }
        doTestPreview();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if (source.getKey().equals("btncancel")) {
            getView().close();
        } else {
            // Any key other than btncancel means btnok, the only other registered button.
            EntityMetadataCache.getDataEntityType("bos_bizextmeta");
            String id = (String) getCustomParam("id");
            // Status "2" is what DesignerDataUtil.createDeployShowParameter requires before it
            // opens the publish tip; updateStatus also clears the cached record.
            DesignerDataUtil.updateStatus(id, "2");
            Map<String, Object> map = new HashMap<>();
            map.put("btnok", "ok");
            map.put("fid", id);
            // The parent receives a JSON object with btnok set to ok and fid set to the extension
            // id.
            getView().returnDataToParent(SerializationUtils.toJsonString(map));
            getView().close();
        }
    }

    /**
     * 测试表单模型预览
     */
    private void doTestPreview() {
        // A missing parameter becomes an empty string because switching on a null String throws
        // NullPointerException; empty and any unlisted name fall to the PC form preview.
        String designerName = getCustomParam(DESIGNER) == null ? "" : getCustomParam(DESIGNER);
        switch (designerName) {
            case LIST_META:
                pcListPreview();
                return;
            case MOB_LIST_META:
                mobListPreview();
                return;
            case MOB_META:
                mobPreview();
                return;
            default:
                pcFormPreview();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getCustomParam(String name) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) this.getView().getFormShowParameter().getCustomParam(name);
    }


    private void showFormInContainer(FormShowParameter fsp) {
        // Overrides whatever show type the caller set (Modal or NewWindow), so each preview is
        // embedded in this dialog's flexpanelap panel.
        fsp.getOpenStyle().setTargetKey("flexpanelap");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(fsp);
        // The dialog title follows the embedded form: its caption when set, otherwise the caption
        // from its loaded form config.
        if (StringUtils.isNotBlank(fsp.getCaption())) {
            this.getView().setFormTitle(new LocaleString(fsp.getCaption()));
        } else {
            fsp.initFormConfig();
            this.getView().setFormTitle(fsp.getFormConfig().getCaption());
        }
    }

    /**
     * 移动端单据预览
     */
    private void mobPreview() {
        String id = (String) getCustomParam("id");

        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);

        // Example: form number abc gives abc_qkzmt_mob; the empty app id means no testappid is
        // passed.
        mobilePreview(key + MOCK_TEST_SUFFIX + "_mob", "MobileBillFormModel", "");
    }

    /**
     * 移动端列表预览
     */
    private void mobListPreview() {

        String id = (String) getCustomParam("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        // The app is looked up from the unsuffixed form number, then converted to the app number,
        // which is what gets passed as testappid.
        String bizAppId = bizAppService.getAppNumberByAppId(bizAppService.getAppIdByFormNum(key));
        mobilePreview(key + MOCK_TEST_SUFFIX, "MobileListModel", bizAppId);

    }


    protected void mobilePreview(String formId, String modelType, String bizAppId) {
        if (StringUtils.isNotBlank(formId)) {
            Map<String, Object> para = new HashMap<>();
            String tempNumber = formId;

            // MobileBillFormModel and MobileListModel both start with Mob, so for them the shown
            // form is bos_mobilepreview and the real form id goes in the number custom parameter
            // below.
            if (modelType.startsWith(PREFIX_MOB)) {
                tempNumber = BOS_MOBILEPREVIEW;
            }
            para.put(FORM_ID, tempNumber);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            if (StringUtils.isNotBlank(bizAppId)) {
                showParameter.setCustomParam("testappid", bizAppId);

            }
            if (modelType.startsWith(PREFIX_MOB)) {
                showParameter.setCustomParam("number", formId);
                showParameter.setCustomParam(MODE_TYPE, modelType);
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                showParameter.setClientParam("preview", "true");
            } else {
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            }
            // 表单语言标题预览
            showParameter.setCustomParam(SHOW_FORM_LANG_PARAM, this.getPreviewLang());
            this.showFormInContainer(showParameter);
        }
    }

    /**
     * 表单预览
     */
    private void pcFormPreview() {
        String id = (String) getCustomParam("id");

        String masterId = DesignerData.getMasterId(id);
        String number = DesignerData.getNumberById(masterId);
        // A blank number shows nothing and leaves the container empty.
        if (StringUtils.isBlank(number)) {
            return;
        }
        number += MOCK_TEST_SUFFIX;
        Map<String, Object> para = new HashMap<>();
        para.put(FORM_ID, number);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 表单语言标题预览
        showParameter.setCustomParam(SHOW_FORM_LANG_PARAM, this.getPreviewLang());
        this.showFormInContainer(showParameter);
    }

    /**
     * pc端列表预览
     */
    private void pcListPreview() {
        String id = (String) getCustomParam("id");

        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);

        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        // The app lookup uses the number before the suffix is appended below.
        String bizAppId = bizAppService.getAppNumberByAppId(bizAppService.getAppIdByFormNum(key));

        key += MOCK_TEST_SUFFIX;

        String modelType = (String) getCustomParam(MODE_TYPE);
        // 添加动态表单预览列表的动作判断
        if (modelType != null && !modelType.equalsIgnoreCase("WidgetFormModel") && !modelType.equalsIgnoreCase("DynamicFormModel")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(key);
            parameter.setAppId(bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 表单语言标题预览
            parameter.setCustomParam(SHOW_FORM_LANG_PARAM, this.getPreviewLang());

            // 传递新页面打开参数
            Object newpagevalue = this.getView().getFormShowParameter().getCustomParam("newpage");
            // newpage is forwarded only when the opener supplied it.
            if (newpagevalue != null) {
                parameter.setCustomParam("newpage", newpagevalue);
            }
            this.showFormInContainer(parameter);

            return;
        }

        this.getView().showTipNotification(
                ResManager.loadKDString("动态表单不存在列表，无法预览。", "FormDesignerPlugin_10", BOS_DESIGNER_PLUGIN));
    }

    protected String getPreviewLang() {
        Object lang = getCustomParam(PREVIEWLANG);
        // Without a preview_lang parameter, the current request's language is used.
        return lang == null ? RequestContext.get().getLang().toString() : lang.toString();
    }
}
