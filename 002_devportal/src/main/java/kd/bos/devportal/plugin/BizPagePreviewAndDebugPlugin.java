/*
 * Backs a dialog that previews or debugs one designed page. afterCreateNewData copies the page's
 * form number, model type, form id and devtype from the custom params into the page cache, fills
 * the parameter-type combo to suit the model type, and sets whether the debug button is enabled.
 * Changing the combo re-checks the debug button. The preview button opens the chosen variant in a
 * new window: a mobile preview, a list, a print-template download URL or a form. The debug button
 * caches a form config under a new page id and hands that id to BizPageOperationUtil.debugPage.
 * Both actions close the dialog when they finish without an early return.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.business.util.BizPageOperationUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.param.ParameterReader;
import kd.bos.script.debug.DebugConfig;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 预览、调试
 */
public class BizPagePreviewAndDebugPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * FORM_ID and PARAM_MODEL_TYPE are map and custom-param keys. This constant is the form id of
     * the mobile preview page that every mobile parameter type opens in.
     */
    public static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";
    public static final String FORM_ID = "formId";
    public static final String PARAM_MODEL_TYPE = "modelType";

    private static final Log log = LogFactory.getLog(BizPagePreviewAndDebugPlugin.class);

    /**
     * click lowercases the control key before matching, so these two button keys must stay
     * lowercase.
     */
    private static final String DEBUG = "debug";
    private static final String KEY_PREVIEW = "preview";

    /**
     * FORMNUMBER, MODELTYPE and FORMID are read from the custom params and stored in the page
     * cache under the same names. PARATYPE names the combo field in the model.
     */
    private static final String FORMNUMBER = "formnumber";
    private static final String MODELTYPE = "modeltype";
    private static final String FORMID = "formid";
    private static final String PARATYPE = "paratype";
    /**
     * A model type with this value disables debugging and makes preview read print metadata and
     * open a download URL instead of showing a form.
     */
    private static final String PRINTMODEL = "PrintModel";

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String PROJECTNAME = "bos-devportal-plugin";
    /**
     * The combo value that preview maps to MobileBillFormModel and to the _mob number rule.
     */
    private static final String MOBILEFORM = "mobileform";

    /**
     * Custom-param key that carries the form number to the mobile preview page.
     */
    private static final String NUMBER = "number";

    /**
     * Static, so one instance is shared by all plugin instances. It is filled on the first
     * print-template preview by getOrCreateDesignService.
     */
    private static IFormDesignService formDesignService;

    @Override
    public void registerListener(EventObject e) {
        // click handles only these two keys and ignores any other.
        this.addClickListeners(new String[]{KEY_PREVIEW, DEBUG});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the custom params are null, nothing is cached or set. Preview then fails its
        // blank-form-number check, and debug fails its blank-type check.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map != null) {
            String formNumber = (String) map.get(FORMNUMBER);
            String modelType = (String) map.get(MODELTYPE);

            // These values are cached so that click and propertyChanged can read them after this
            // event. devtype is stored but not read again in this class.
            this.getPageCache().put(FORMNUMBER, formNumber);
            this.getPageCache().put(MODELTYPE, modelType);
            this.getPageCache().put("devtype", (String) map.get("devtype"));
            this.getPageCache().put(FORMID, (String) map.get(FORMID));

            this.getModel().setValue("name", map.get("formname"));

            // setComboEdit rebuilds the combo and returns its first value, which becomes the
            // selected type. For example, BillFormModel gives "form" and QueryListModel gives
            // "list".
            this.getModel().setValue(PARATYPE, setComboEdit(modelType));

            // 报表、套打页面不支持调试
            if ("ReportFormModel".equals(modelType) || PRINTMODEL.equals(modelType)) {
                // The model-type rule runs first and existJS second. The DebugConfig check below
                // can only disable the button, so debug ends up enabled only when all three allow
                // it.
                this.getView().setEnable(Boolean.FALSE, new String[]{DEBUG});
            } else {
                boolean existJS = this.existJS(formNumber);
                if (existJS) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{DEBUG});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{DEBUG});
                }
            }

            boolean debugMode = DebugConfig.isDebugEnabled();
            if (!debugMode)
                this.getView().setEnable(Boolean.FALSE, new String[]{DEBUG});
        }

    }


    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Lowercased so that a control key with uppercase letters still matches the lowercase
        // constants.
        String key = c.getKey().toLowerCase();
        switch (key) {

            case KEY_PREVIEW:
                this.preview();
                break;
            case DEBUG:
                this.debugPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only a combo change triggers the re-check. Switching between form and list types makes
        // existJS load a different config, so debug availability can differ per type.
        if (PARATYPE.equals(propertyName)) {
            String formNumber = this.getPageCache().get(FORMNUMBER);
            String modelType = this.getPageCache().get(MODELTYPE);

            // 报表、套打页面不支持调试
            if ("ReportFormModel".equals(modelType) || PRINTMODEL.equals(modelType)) return;

            boolean existJS = this.existJS(formNumber);
            if (existJS) {
                this.getView().setEnable(Boolean.TRUE, new String[]{DEBUG});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{DEBUG});
            }

            boolean debugMode = DebugConfig.isDebugEnabled();
            if (!debugMode)
                this.getView().setEnable(Boolean.FALSE, new String[]{DEBUG});
        }
    }

    /**
     * Builds the combo items from the model type and the app id, using the values form, list,
     * mobileform and mobilelist with localized labels. Every branch adds at least one item, so the
     * first item's value is always returned. Bill and base models get all four items, PCLayout and
     * LogBillFormModel get form and list, MobileBillFormModel gets both mobile items,
     * MobileFormModel and MobUserGuideFormModel get only mobileform, QueryListModel gets only
     * list, and any other type gets form.
     */
    private String setComboEdit(String modelType) {
        ComboEdit modeltypeCombo = this.getView().getControl(PARATYPE);

        String appId = this.getView().getFormShowParameter().getAppId();

        List<ComboItem> modleItem = new ArrayList<>();
        modeltypeCombo.setComboItems(modleItem);

        if ("BillFormModel".equals(modelType) ||
                "BaseFormModel".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BizPagePreviewAndDebugPlugin_0", PROJECTNAME, new Object[0])), "form"));
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizPagePreviewAndDebugPlugin_1", PROJECTNAME, new Object[0])), "list"));

            // When the app id is "devnew", bill and base models offer only form and list.
            if (!"devnew".equalsIgnoreCase(appId)) {
                modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BizPagePreviewAndDebugPlugin_2", PROJECTNAME, new Object[0])), "mobileform"));
                modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "BizPagePreviewAndDebugPlugin_3", PROJECTNAME, new Object[0])), "mobilelist"));
            }
        } else if ("PCLayout".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BizPagePreviewAndDebugPlugin_0", PROJECTNAME, new Object[0])), "form"));
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizPagePreviewAndDebugPlugin_1", PROJECTNAME, new Object[0])), "list"));
        } else if ("MobileBillFormModel".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BizPagePreviewAndDebugPlugin_2", PROJECTNAME, new Object[0])), "mobileform"));
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表", "BizPagePreviewAndDebugPlugin_3", PROJECTNAME, new Object[0])), "mobilelist"));
        } else if ("MobileFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BizPagePreviewAndDebugPlugin_2", PROJECTNAME, new Object[0])), "mobileform"));
        } else if ("LogBillFormModel".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BizPagePreviewAndDebugPlugin_0", PROJECTNAME, new Object[0])), "form"));
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizPagePreviewAndDebugPlugin_1", PROJECTNAME, new Object[0])), "list"));
        } else if ("QueryListModel".equals(modelType)) {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizPagePreviewAndDebugPlugin_1", PROJECTNAME, new Object[0])), "list"));
        } else {
            modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("表单", "BizPagePreviewAndDebugPlugin_0", PROJECTNAME, new Object[0])), "form"));
        }
        modeltypeCombo.setComboItems(modleItem);
        if (modleItem != null && modleItem.size() > 0) {
            return modleItem.get(0).getValue();
        }
        return null;
    }

    /**
     * Reads the cached ids, the selected type and the model type, and validates them. It then
     * routes mobile types to the mobile preview page and list to a list parameter. For the form
     * type it routes a print model to the design service and any other model to a form parameter.
     */
    private void preview() {

        String id = this.getPageCache().get(FORMID);
        String formNumber = this.getPageCache().get(FORMNUMBER);
        String paraType = "";
        // Reading the combo is guarded: a failure is logged, shown as a tip, and the method
        // returns without closing the dialog.
        try {
            paraType = (String) this.getModel().getValue(PARATYPE);
        } catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(exception.toString());
            return;
        }
        String modelType = this.getPageCache().get(MODELTYPE);

        // Blank form number or model type stops here with a message and leaves the dialog open.
        if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(modelType)) {
            this.getView().showMessage(ResManager.loadKDString("表单参数有误，预览失败。", "BizPagePreviewAndDebugPlugin_4", PROJECTNAME, new Object[0]));
            return;
        }

        if (StringUtils.isBlank(paraType)) {
            this.getView().showMessage(ResManager.loadKDString("请选择一种参数类型。", "BizPagePreviewAndDebugPlugin_5", PROJECTNAME, new Object[0]));
            return;
        }

        // 移动端类型通过移动预览页面打开
        if (paraType.startsWith("mobile")) {
            Map<String, Object> para = new HashMap<>();
            para.put(FORM_ID, BOS_MOBILEPREVIEW);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // Worked case: a BillFormModel numbered "abc" previews "abc_mob", while a
            // MobileBillFormModel numbered "abc" keeps "abc".
            if (MOBILEFORM.equals(paraType)) {
                showParameter.setCustomParam(PARAM_MODEL_TYPE, "MobileBillFormModel");
                // 非移动模型的元数据，预览其对应的 _mob 页面
                if (!("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType))) {
                    showParameter.setCustomParam(NUMBER, formNumber + "_mob");
                } else {
                    showParameter.setCustomParam(NUMBER, formNumber);
                }
            } else {
                // mobilelist always opens as MobileListModel with the unchanged form number,
                // whatever the source model type is.
                showParameter.setCustomParam(PARAM_MODEL_TYPE, "MobileListModel");
                showParameter.setCustomParam(NUMBER, formNumber);
            }
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // The client param marks this opening as a preview for the mobile preview page.
            showParameter.setClientParam(KEY_PREVIEW, "true");
            this.getView().showForm(showParameter);
        } else {

            if ("list".equals(paraType)) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(formNumber);
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.previewShowForm(parameter);
            } else {
                // For print templates, the cached form id, not the form number, locates the
                // PrintMetadata. Its entity id is turned into an entity number for the design
                // service.
                if (PRINTMODEL.equals(modelType)) {
                    PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
                    if (printMeta != null) {
                        String entityNumber = DesignerData.getEntityNumberById(printMeta.getEntityId());
                        String downloadUrl = getOrCreateDesignService().preview(this.getView().getPageId(), entityNumber,
                                printMeta.getKey());
                        // A blank URL returns without closing the dialog. If the print metadata is
                        // null, nothing is opened and the dialog still closes below.
                        if (StringUtils.isBlank(downloadUrl)) {
                            return;
                        } else if (StringUtils.isNotBlank(downloadUrl)) {
                            this.getView().openUrl(downloadUrl);
                        } else {
                            this.getView().showConfirm(ResManager.loadKDString("打印时发生错误，可能是模板绑定字段已在单据中删除", "BizPagePreviewAndDebugPlugin_6", PROJECTNAME, new Object[0]),
                                    MessageBoxOptions.OK);

                        }
                    }
                } else {
                    Map<String, Object> para = new HashMap<>();
                    para.put(FORM_ID, formNumber);
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                    showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                    // The app id is looked up from the form number, so the previewed form opens
                    // under its own app rather than this dialog's.
                    showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(formNumber));
                    this.previewShowForm(showParameter);
                }
            }
        }
        // Reached by every routing branch except the validation failures and the blank print URL.
        this.getView().close();
    }


    /**
     * Opens the form from the parent page's view, fetched without plugins, and then sends that
     * view's pending actions through this view. The dialog must have been shown with a parent page
     * id that resolves to a view.
     */
    private void previewShowForm(FormShowParameter showParameter) {
        String ppageid = this.getView().getFormShowParameter().getParentPageId();
        IFormView pview = this.getView().getViewNoPlugin(ppageid);
        pview.showForm(showParameter);
        this.getView().sendFormAction(pview);
    }


    /**
     * Checks run in order: the combo is readable, the type is not blank, and the model type is not
     * print. Only then is a debug page id built. A blank id reports the selected type as
     * unsupported.
     */
    private void debugPage() {
        String formNumber = this.getPageCache().get(FORMNUMBER);
        String modelType = this.getPageCache().get(MODELTYPE);
        String paraType = "";
        try {
            paraType = (String) this.getModel().getValue(PARATYPE);
        } catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(exception.toString());
            return;
        }

        if (StringUtils.isBlank(paraType)) {
            this.getView().showMessage(ResManager.loadKDString("请选择一种参数类型。", "BizPagePreviewAndDebugPlugin_5", PROJECTNAME, new Object[0]));
            return;
        }

        // 套打页面不支持调试
        if (PRINTMODEL.equals(modelType)) {
            this.getView().showTipNotification(ResManager.loadKDString("套打页面暂不支持该调试入口，请先预览，再按快捷键：ctrl+alt+d,进入调试页面。", "BizPagePreviewAndDebugPlugin_7", PROJECTNAME, new Object[0]));
            return;
        }

        // For example, mobilelist neither ends with "form" nor equals "list", so no id is built
        // and the message names "mobilelist".
        String debugPageId = this.getDebugPageId(formNumber);
        if (StringUtils.isBlank(debugPageId)) {
            String msg = String.format(ResManager.loadKDString("暂不支持%s类型的页面调试。", "BizPagePreviewAndDebugPlugin_8", PROJECTNAME, new Object[0]), paraType);
            this.getView().showErrorNotification(msg);
            return;
        }

        // Hands over the generated page id and this plugin, then closes the dialog.
        BizPageOperationUtil.debugPage(debugPageId, this);

        this.getView().close();
    }

    /**
     * Creates a show parameter for the form or the list, builds its config, stores the config as
     * JSON under "formconfig" in a PageCache keyed by the parameter's page id, and returns that
     * id. mobileform also ends with "form", so it takes the form path with the plain form number
     * and no _mob suffix. Any other type returns null.
     */
    private String getDebugPageId(String formNumber) {
        Map config;
        PageCache pageCache;
        String debugPageId = null;
        String paraType = (String) this.getModel().getValue(PARATYPE);
        if (paraType.endsWith("form")) {
            Map<String, Object> para = new HashMap<>();
            para.put(FORM_ID, formNumber);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(para);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            pageCache = new PageCache(parameter.getPageId());
            config = FormConfigFactory.createConfig(parameter);
            pageCache.put("formconfig", SerializationUtils.toJsonString(config));
            debugPageId = parameter.getPageId();

        } else if ("list".equals(paraType)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(formNumber);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            pageCache = new PageCache(parameter.getPageId());
            config = FormConfigFactory.createConfig(parameter);
            pageCache.put("formconfig", SerializationUtils.toJsonString(config));
            debugPageId = parameter.getPageId();
        }
        return debugPageId;
    }

    /**
     * 查询看是否允许debug
     */
    private boolean isCanDebug() {
        // A missing "kdedebug" public parameter counts as allowed; otherwise its Boolean value
        // decides.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        return map.get("kdedebug") == null || (Boolean) map.get("kdedebug");
    }

    /**
     * 判断页面是否有服务端js
     */
    private boolean existJS(String formNumber) {
        // When debugging is not allowed, no form config is built at all.
        if (!this.isCanDebug())
            return false;

        boolean flag = false;
        // With no type selected there is nothing to check, so the page is treated as having no
        // script. setComboEdit runs first in afterCreateNewData so that a type is set there.
        String paraType = (String) this.getModel().getValue(PARATYPE);
        if (paraType == null)
            return false;
        // endsWith("form") matches both form and mobileform. Every other value, including list and
        // mobilelist, takes the list path.
        if (paraType.endsWith("form")) {
            Map<String, Object> para = new HashMap<>();
            para.put(FORM_ID, formNumber);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(para);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            new PageCache(parameter.getPageId());
            FormConfigFactory.createConfig(parameter);
            // The config is read back from the parameter after createConfig. If none is attached,
            // the page counts as having no matching plugin.
            if (parameter.getFormConfig() != null) {
                List<Plugin> plugins = parameter.getFormConfig().getPlugins();
                for (int i = 0; i < plugins.size(); i++) {
                    Plugin plugin = plugins.get(i);
                    // The loop does not stop at the first match. Any enabled plugin of type 1
                    // makes the result true.
                    if (plugin.getType() == 1 && plugin.isEnabled()) {
                        flag = true;
                    }
                }
            }
        } else {
            // The list path checks the config built for a list parameter whose bill form id is the
            // form number.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(formNumber);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            new PageCache(parameter.getPageId());
            FormConfigFactory.createConfig(parameter);
            if (parameter.getFormConfig() != null) {

                List<Plugin> plugins = parameter.getFormConfig().getPlugins();
                for (int i = 0; i < plugins.size(); i++) {
                    Plugin plugin = plugins.get(i);
                    if (plugin.getType() == 1 && plugin.isEnabled()) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * The service class is instantiated by name through TypesContainer on first use, and later
     * calls reuse the static instance.
     */
    private IFormDesignService getOrCreateDesignService() {
        if (formDesignService == null) {
            formDesignService = (IFormDesignService) TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
        }
        return formDesignService;
    }


}
