/*
 * Drives the dialog shown after an object has been created or extended, where the user can open a
 * designer or go back to the app's details. afterCreateNewData reads the form's custom params
 * (isHomePageFrom, pageType, isExtend, bizAppId) and shows one of two clue containers. It then
 * sets the tip text, which editor buttons are visible and their captions, and the two message
 * labels and the hyperlink. pageType goes into the page cache so that a later click can route the
 * generic editor button. Every registered click closes the view, and beforeClosed hands the custom
 * params back to the parent.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WizardOperationSelectionPlugin extends AbstractFormPlugin {


    /**
     * Only one of these two containers is visible at a time; afterCreateNewData picks which one
     * from the isHomePageFrom param.
     */
    private static final String CONTAINER_APP_CLUES = "appclues";
    private static final String CONTAINER_HOME_CLUES = "homeclues";
    /**
     * click switches on string literals that equal these values, so renaming a constant without
     * also changing the matching case label stops that button from being routed.
     */
    private static final String HYPERLINK_HOME = "homehyperlink";
    private static final String BTN_CLOSE = "close";
    private static final String BTN_EDITOR_LAYOUT = "editorlayout";
    private static final String BTN_EDITOR_ENTITY = "editorentity";
    private static final String BTN_EDITOR = "editor";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";


    @Override
    public void registerListener(EventObject e) {
        // The close key has no case in click, so clicking it reaches only the unconditional close
        // at the end of click.
        addClickListeners(BTN_CLOSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT, HYPERLINK_HOME, BTN_EDITOR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String isHomePageFrom = (String)map.get("isHomePageFrom");
        // Only the exact value "yes" shows the home clues; null, blank or any other value shows
        // the app clues.
        if (StringUtils.isNotBlank(isHomePageFrom) && "yes".equals(isHomePageFrom)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CONTAINER_HOME_CLUES});
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTAINER_APP_CLUES});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTAINER_HOME_CLUES});
            this.getView().setVisible(Boolean.TRUE, new String[]{CONTAINER_APP_CLUES});
        }

        String pageType = (String)map.get("pageType");
        // click runs in a later request and reads pageType back from this cache to open the
        // designer for the generic editor button.
        this.getPageCache().put("pageType_cache", pageType);
        String isExtendStr = (String)map.get("isExtend");
        boolean isExtend = StringUtils.isNotBlank(isExtendStr) && "yes".equals(isExtendStr);
        // pageType must be non-null, because switching on a null String throws
        // NullPointerException. The returned value is pageType unchanged. It is joined with the
        // extend flag to form the getRes code, e.g. pageType "2" extended gives "21".
        String pageTypeCode = this.setPageAccordContent(pageType, isExtend);
        String extendCode = isExtend ? "1" : "0";
        // item1 is set on labelap1 and item2 on labelap2. The app name is not formatted into the
        // placeholder; it is written to the hyperlink instead.
        Tuple<String, String> tuple = this.getRes(pageTypeCode + extendCode);
        Label labelap1 = (Label)this.getControl("labelap1");
        labelap1.setText(tuple.item1);
        Label labelap2 = (Label)this.getControl("labelap2");
        labelap2.setText(tuple.item2);
        String bizAppId = (String)map.get("bizAppId");
        // Only the name field of the app record is loaded, looked up by the bizAppId custom param.
        String name = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "name", new QFilter[]{new QFilter("id", "=", bizAppId)}).getString("name");
        Label hyperlink_home = (Label)this.getControl("homehyperlink");
        hyperlink_home.setText(name);

    }

    @Override
    public void click(EventObject evt) {
        String pageType = this.getPageCache().get("pageType_cache");
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("bizPageId");
        String key = ((Control)evt.getSource()).getKey();
        // There is no default branch. Keys without a case do nothing here and fall through to the
        // close below.
        switch (key) {
            case "homehyperlink":
                this.gotoAppDetails();
                break;
            case "editorlayout":
                // The layout and entity buttons open fixed designer types whatever the cached
                // pageType is. setPageAccordContent hides both buttons for pageTypes 1, 2, 3 and
                // 5.
                GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), this.getView(), formId);
                break;
            case "editorentity":
                GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), formId);
                break;
            case "editor":
                // The cached pageType string is passed straight through as the designer type.
                GotoDesignerUtils.gotoDesigner(pageType, this.getView(), formId);
        }

        // Runs after every branch, including after a designer or the app details have been opened,
        // and triggers beforeClosed.
        this.getView().close();
    }

    /**
     * Forwards the four ids and pageType unchanged from the custom params to the app detail view.
     */
    private void gotoAppDetails() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = (String)map.get("bizAppId");
        String bizUnitId = (String)map.get("bizUnitId");
        String bizPageId = (String)map.get("bizPageId");
        String pageType = (String)map.get("pageType");
        MyAppUtils.showAppDetail(this.getView(), bizAppId, bizUnitId, bizPageId, pageType);
    }

    /**
     * Sets the tip label first, then the button visibility and captions. It returns pageType
     * unchanged so the caller can use it as the first character of the getRes code.
     */
    private String setPageAccordContent(String pageType, boolean isExtend) {
        Label inAppTips = (Label)this.getControl("inapptips");
        if (isExtend) {
            inAppTips.setText(this.getObjectExtTips(pageType));
        } else {
            inAppTips.setText(this.getObjectCreateTips(pageType));
        }

        // For "0" only the generic editor button is hidden, leaving the entity and layout buttons.
        // For "1", "2", "3" and "5" it is the reverse, and the generic button gets a per-type
        // caption. Any other value, such as "4", leaves all three buttons visible.
        switch (pageType) {
            case "0":
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EDITOR});
                break;
            case "1":
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT});
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑页面", "WizardOperationSelectionPlugin_2", "bos-devportal-new-plugin", new Object[0])));
                break;
            case "2":
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT});
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑报表", "WizardOperationSelectionPlugin_4", "bos-devportal-new-plugin", new Object[0])));
                break;
            case "3":
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT});
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑参数", "WizardOperationSelectionPlugin_6", "bos-devportal-new-plugin", new Object[0])));
                break;
            case "5":
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT});
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑布局", "WizardOperationSelectionPlugin_8", "bos-devportal-new-plugin", new Object[0])));
        }

        return pageType;
    }

    /**
     * The button caption is changed at runtime by updating the control's "text" metadata with a
     * locale string.
     */
    private void setButtonName(String key, ILocaleString name) {
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("text", name);
        this.getView().updateControlMetadata(key, paramMap);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, so the parent always receives the full custom param map, whichever
        // button was clicked.
        this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParams());
    }

    /**
     * Starts from the business-object text. "0" and any unlisted pageType keep it, and the other
     * listed types replace it.
     */
    private String getObjectCreateTips(String pageType) {
        String value = ResManager.loadKDString("业务对象已成功新建。", "WizardOperationSelectionPlugin_9", "bos-devportal-new-plugin", new Object[0]);
        switch (pageType) {
            case "0":
                break;
            case "1":
                value = ResManager.loadKDString("页面已成功新建。", "WizardOperationSelectionPlugin_10", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "2":
                value = ResManager.loadKDString("报表已成功新建。", "WizardOperationSelectionPlugin_11", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "3":
                value = ResManager.loadKDString("参数已成功新建。", "WizardOperationSelectionPlugin_12", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "5":
                value = ResManager.loadKDString("布局已成功新建。", "WizardOperationSelectionPlugin_13", "bos-devportal-new-plugin", new Object[0]);
        }

        return value;
    }

    /**
     * Same mapping as getObjectCreateTips, but with the extend texts.
     */
    private String getObjectExtTips(String pageType) {
        String value = ResManager.loadKDString("业务对象已成功扩展。", "WizardOperationSelectionPlugin_14", "bos-devportal-new-plugin", new Object[0]);
        switch (pageType) {
            case "0":
                break;
            case "1":
                value = ResManager.loadKDString("页面已成功扩展。", "WizardOperationSelectionPlugin_15", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "2":
                value = ResManager.loadKDString("报表已成功扩展。", "WizardOperationSelectionPlugin_16", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "3":
                value = ResManager.loadKDString("参数已成功扩展。", "WizardOperationSelectionPlugin_17", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "5":
                value = ResManager.loadKDString("布局已成功扩展。", "WizardOperationSelectionPlugin_18", "bos-devportal-new-plugin", new Object[0]);
        }

        return value;
    }

    /**
     * The code is pageType followed by "1" for extend or "0" for create. "00" and any unlisted
     * code such as "40" or "41" fall to the default, which is the business-object create message.
     */
    private Tuple<String, String> getRes(String code) {
        String value;
        switch (code) {
            case "01":
                value = ResManager.loadKDString("业务对象已成功扩展至“%s”应用。", "WizardOperationSelectionPlugin_20", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "10":
                value = ResManager.loadKDString("页面已成功新建到“%s”应用中。", "WizardOperationSelectionPlugin_21", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "11":
                value = ResManager.loadKDString("页面已成功扩展至“%s”应用。", "WizardOperationSelectionPlugin_22", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "20":
                value = ResManager.loadKDString("报表已成功新建至“%s”应用。", "WizardOperationSelectionPlugin_23", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "21":
                value = ResManager.loadKDString("报表已成功扩展至“%s”应用。", "WizardOperationSelectionPlugin_24", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "30":
                value = ResManager.loadKDString("参数已成功新建到“%s”应用中。", "WizardOperationSelectionPlugin_25", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "31":
                value = ResManager.loadKDString("参数已成功扩展至“%s”应用。", "WizardOperationSelectionPlugin_26", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "50":
                value = ResManager.loadKDString("布局已成功新建到“%s”应用中。", "WizardOperationSelectionPlugin_27", "bos-devportal-new-plugin", new Object[0]);
                break;
            case "51":
                value = ResManager.loadKDString("布局已成功扩展到“%s”应用中。", "WizardOperationSelectionPlugin_28", "bos-devportal-new-plugin", new Object[0]);
                break;
            default:
                value = ResManager.loadKDString("业务对象已成功新建到“%s”应用中。", "WizardOperationSelectionPlugin_29", "bos-devportal-new-plugin", new Object[0]);
        }

        // The text before and after the app name placeholder goes into the two labels around the hyperlink
        if (StringUtils.isNotEmpty(value)) {
            // String.split treats "%s" as a regex, but it has no special characters, so it splits
            // on the literal text. "A%sB" gives ["A", "B"]. A message with no placeholder yields
            // one element and falls to the fallback. So does a message that ends in the
            // placeholder, because trailing empty strings are dropped.
            String[] strings = value.split("%s");
            if (strings.length == 2) {
                return new Tuple(strings[0], strings[1]);
            }
        }

        // This fallback pair is returned as literal text, not loaded through ResManager.
        return new Tuple("业务对象已成功新建到“", "”应用里。");
    }


}
