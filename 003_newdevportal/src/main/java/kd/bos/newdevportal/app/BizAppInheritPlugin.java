/*
 * Lists the apps that can be extended, then opens an extend-app form for the chosen one.
 * afterCreateNewData flattens per-cloud JSON strings from BizAppServiceHelp into a map keyed by
 * app number. It stores that map as JSON in the page cache under "apps" and writes number, name
 * and cloud into one entry row per app. btnok reads the model's "number", looks it up in the
 * cached map and checks the extension count through DevportalUtil. It then opens
 * bos_devportal_bizapp in add-new mode, so btnok depends on the cache written at data creation.
 * propertyChanged rewrites "inhnumber" through DevportalUtil.autoIsvNumber, and a close with
 * action "appExtendsWindowClose" passes data to the parent and closes this form.
 */
package kd.bos.newdevportal.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 应用信息表单插件
 *
 */
public class BizAppInheritPlugin extends AbstractFormPlugin implements RowClickEventListener, IConfirmCallBack {

    @Override
    public void registerListener(final EventObject e) {
        addClickListeners("btnok");
        addClickListeners("btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cached map later serves btnok, which needs bizappid, bizcloudid and bizcloudnumber,
        // fields that the entry rows don't hold.
        List<String> appIdInfos = BizAppServiceHelp.getSysAppsRuntimeInfoGroupByCloud();
        Map<String, Map<String, String>> apps = transferApp(appIdInfos);
        getView().getPageCache().put("apps", SerializationUtils.toJsonString(apps));
        IDataModel dataModel = getModel();
        // One row per distinct app number. Rows follow HashMap iteration order, not the order the
        // clouds were returned in.
        getModel().batchCreateNewEntryRow("entryentity", apps.size());
        int i = 0;
        Set<Map.Entry<String, Map<String, String>>> appsEntry = apps.entrySet();
        for (Iterator<Map.Entry<String, Map<String, String>>> iterator = appsEntry.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, String>> entry = iterator.next();
            Object singleAppObj = entry.getValue();
            // Every value built by transferApp is a Map, so this check passes here; i still
            // advances regardless, keeping row i tied to the entry at position i.
            if (singleAppObj instanceof Map) {
                Map<Object, Object> element = (Map) singleAppObj;
                dataModel.setValue("number", (String) element.get("number"), i);
                dataModel.setValue("name", (String) element.get("name"), i);
                dataModel.setValue("bizcloud", (String) element.get("bizcloud"), i);
            }
            i++;
        }
    }

    /**
     * Expects each string to be a JSON object with "cloudinfo" (name, id, number) and "appsinfo",
     * an array whose elements are themselves JSON strings holding number, name as a locale object,
     * and id. A null or empty list yields an empty map, and so no rows.
     */
    private Map<String, Map<String, String>> transferApp(List<String> allApp) {
        //获取所有云下应用
        if (allApp == null || allApp.isEmpty()) {
            return Collections.EMPTY_MAP;
        }

        Map<String, Map<String, String>> appResult = new HashMap<>(16);
        for (String singleCloudStr : allApp) {
            if (StringUtils.isEmpty(singleCloudStr)) {
                continue;
            }

            //获取单个云的信息
            JSONObject singleCloud = JSONObject.parseObject(singleCloudStr);
            JSONObject cloudJson = singleCloud.getJSONObject("cloudinfo");
            // A cloud without "cloudinfo" is skipped as a whole, along with all its apps.
            if (cloudJson == null) {
                continue;
            }
            String bizcloud = cloudJson.getString("name");
            String bizcloudId = cloudJson.getString("id");
            String bizcloudNumber = cloudJson.getString("number");

            //转成 编码，应用名，云名称
            JSONArray appArray = singleCloud.getJSONArray("appsinfo");
            for (int i = 0; i < appArray.size(); i++) {
                Map<String, String> singleAppMap = new HashMap<>(6);
                // Array elements are cast to String and parsed a second time, because each app is
                // stored as nested JSON text.
                String singleAppStr = (String) appArray.get(i);
                JSONObject singleApp = JSONObject.parseObject(singleAppStr);
                String appNumber = singleApp.getString("number");
                JSONObject names = singleApp.getJSONObject("name");
                // Only the "zh_CN" entry of the name object is used for the displayed name.
                String name = names.getString("zh_CN");
                String bizappid = singleApp.getString("id");
                // An app is dropped if the cloud has no name or the app lacks a number or a zh_CN
                // name.
                if (bizcloud == null || appNumber == null || name == null) {
                    continue;
                }

                singleAppMap.put("number", appNumber);
                singleAppMap.put("name", name);
                singleAppMap.put("bizcloud", bizcloud);
                singleAppMap.put("bizcloudid", bizcloudId);
                singleAppMap.put("bizcloudnumber", bizcloudNumber);
                singleAppMap.put("bizappid", bizappid);
                // Keyed by app number, so duplicates overwrite earlier ones. Example: if two
                // clouds both list number "abc", only the one parsed last stays and only it gets a
                // row.
                appResult.put(appNumber, singleAppMap);
            }
        }
        return appResult;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only changes to "inhnumber" are handled; every other property is ignored.
        if (!"inhnumber".equals(propertyName)) {
            return;
        }
        // Takes the new value of the first change and writes the normalized form back inside
        // beginInit/endInit, replacing what was entered.
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        newValue = DevportalUtil.autoIsvNumber(newValue);
        getModel().beginInit();
        getModel().setValue("inhnumber", newValue);
        getModel().endInit();
    }

    @Override
    public void click(final EventObject evt) {
        // The key is lowercased with Locale.ENGLISH before matching, and keys other than the two
        // buttons do nothing.
        final String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case "btnok":
                this.btnok();
                break;
            case "btncancel":
                this.cancel();
                break;
            default:
                break;
        }
    }

    private void cancel() {
        this.getView().close();
    }

    private void btnok() {
        // 提交校验
        String appNumber = (String) getModel().getValue("number");
        String appsCache = getPageCache().get("apps");
        // The cached JSON is parsed back into the number-keyed map built by transferApp.
        Map<String, Map<String, String>> allAppMap = JSONObject.parseObject(appsCache, Map.class);
        Map<String, String> selectedApp = allAppMap.get(appNumber);
        // No cached entry for the current number, including a null number, gives the "choose an
        // app" tip.
        if (selectedApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "BizAppInheritPlugin_2", "bos-devportal-new-plugin"));
            return;
        }

        String appName = (String) getModel().getValue("name");
        String bizcloudName = (String) getModel().getValue("bizcloud");
        String bizAppId = selectedApp.get("bizappid");
        String bizCloudNumber = selectedApp.get("bizcloudnumber");
        String bizCloudId = selectedApp.get("bizcloudid");

        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, "bos_devportal_bizapp", "parentid");
        // Any count other than the string "0" blocks the extension. Example: "1" means the app
        // already has one extension, so the "only once" tip is shown.
        if (!"0".equals(countNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("该应用仅可扩展1次。", "BizAppInheritPlugin_0", "bos-devportal-new-plugin"));
            return;
        }

        //打开扩展应用表单
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devportal_bizapp");
        parameter.setCustomParam("bizcloudid", bizCloudId);
        parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
        parameter.setCustomParam("apptype", "EXTEND_APP");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("扩展应用", "BizAppInheritPlugin_1", "bos-devportal-new-plugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
        getPageCache().put("bizcloudid", bizCloudId);
        this.getView().showForm(parameter);

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {

        if ("appExtendsWindowClose".equals(e.getActionId())) {
            // Data is passed up to the parent before this form closes.
            this.getView().returnDataToParent(e.getReturnData());
            this.getView().close();
        }

    }

}
