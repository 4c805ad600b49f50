/*
 * Fills a card entry with two fixed ways to create an app, starting from a blank page or by
 * extension, when the form's data is created. On "btnnext" it opens the matching modal form and
 * passes on the bizappid and bizunitid custom params this form was opened with. The click handler
 * maps the selected row index back into a freshly built getSelectAppTypeData list, so the row
 * order and the list order must stay the same. When either child form closes with action
 * "entranceAppWindowClose", its return data goes up to this form's parent and this form closes.
 */
package kd.bos.newdevportal.app;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

/**
 * 创建应用插件
 *
 */
public class BizAppCreateEntrancePlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置应用信息
        setSelectAppInfo();
    }

    /**
     * Clears the entry, creates one row per option and copies image, type and description into row
     * i from list item i. The option id is not stored in the row; click recovers it by index. The
     * writes sit between beginInit and endInit, and updateView then pushes the rebuilt entry to
     * the client.
     */
    private void setSelectAppInfo() {
        getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        List<Map<String, Object>> data = getSelectAppTypeData();
        this.getModel().batchCreateNewEntryRow("entryentity", data.size());
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < data.size(); i++) {
            // getDomainContextUrl always ends in a slash, so the relative path
            // "private/bos/devplat/bos_basedata_62_52.png" is joined with exactly one separator.
            entryentity.get(i).set("imageap", getDomainContextUrl() + data.get(i).get("imageap"));
            entryentity.get(i).set("type", data.get(i).get("type"));
            entryentity.get(i).set("description", data.get(i).get("description"));
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 获取以斜杠结尾的域名上下文路径
     */
    private String getDomainContextUrl() {
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Example: a context URL ending in "ierp" becomes "ierp/", while one already ending in
        // "ierp/" is returned unchanged.
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl += "/";
        }
        return domainContextUrl;
    }

    /**
     * Builds the options anew with localized captions on every call. Row 0 is always "new_app" and
     * row 1 is always "extension_app"; click depends on this order.
     */
    private List<Map<String, Object>> getSelectAppTypeData() {

        //创建应用项
        Map<String, Object> basedataMap = new HashMap<>(6);
        basedataMap.put("imageap", "private/bos/devplat/bos_basedata_62_52.png");
        basedataMap.put("type", ResManager.loadKDString("创建应用", "BizAppCreateEntrancePlugin_0", "bos-devportal-new-plugin"));
        basedataMap.put("id", "new_app");
        basedataMap.put("description", ResManager.loadKDString("通过空白页面创建", "BizAppCreateEntrancePlugin_1", "bos-devportal-new-plugin"));

        //扩展创建
        Map<String, Object> billMap = new HashMap<>(6);
        billMap.put("imageap", "private/bos/devplat/bos_bill_62_52.png");
        billMap.put("type", ResManager.loadKDString("通过扩展创建", "BizAppCreateEntrancePlugin_2", "bos-devportal-new-plugin"));
        billMap.put("id", "extension_app");
        billMap.put("description", ResManager.loadKDString("通过扩展创建，无需重新创建。", "BizAppCreateEntrancePlugin_3", "bos-devportal-new-plugin"));

        return Arrays.asList(basedataMap, billMap);
    }

    @Override
    public void registerListener(final EventObject e) {
        // Only "btnnext" is registered, yet click still filters on the key.
        this.addClickListeners("btnnext");
    }

    @Override
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        if ("btnnext".equals(key)) {
            final CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
            int[] selectRows = cardEntry.getSelectRows();
            // With no card selected the user gets the "choose a type" tip and nothing opens.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择类型", "BizAppCreateEntrancePlugin_4", "bos-devportal-new-plugin"));
                return;
            }
            // Only the first selected row counts. Example: selecting row 1 gives item 1 of the
            // rebuilt list, id "extension_app", which routes to extendApp.
            int index = cardEntry.getSelectRows()[0];
            String id = (String) getSelectAppTypeData().get(index).get("id");
            if ("new_app".equals(id)) {
                this.createApp();
            } else if ("extension_app".equals(id)) {
                this.extendApp();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择类型", "BizAppCreateEntrancePlugin_4", "bos-devportal-new-plugin"));
            }
        }
    }

    /**
     * Opens the app layout form modally through a BaseShowParameter. It uses the same close action
     * id as extendApp, so one closedCallBack branch handles both child forms.
     */
    private void createApp() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devportal_app_layout");
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String) getView().getFormShowParameter().getCustomParam("bizunitid");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCaption(ResManager.loadKDString("创建应用", "BizAppCreateEntrancePlugin_0", "bos-devportal-new-plugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "entranceAppWindowClose");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * 扩展应用
     */
    private void extendApp() {
        // Opens the app-selection form modally with a plain FormShowParameter and forwards the
        // same two custom params as createApp.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_extendapp");
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String) getView().getFormShowParameter().getCustomParam("bizunitid");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCaption(ResManager.loadKDString("选择应用", "BizAppCreateEntrancePlugin_5", "bos-devportal-new-plugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "entranceAppWindowClose");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        if ("entranceAppWindowClose".equals(e.getActionId())) {
            // The return data is handed to the parent first, before close tears down this view.
            this.getView().returnDataToParent(e.getReturnData());
            this.getView().close();
        }
    }
}
