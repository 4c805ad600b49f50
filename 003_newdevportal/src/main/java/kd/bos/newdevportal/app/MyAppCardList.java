/*
 * Shows app cards; which apps are listed depends on the TargetKey in the OpenStyle of the
 * serialized FormShowParameter kept in the page cache. "original" selects type "0", "expand"
 * selects type "2", and any other key selects the apps of the current ISV. afterCreateNewData
 * loads the full set, and propertyChanged reloads it narrowed to the cloud chosen in "cloud". Each
 * row gets the app id plus formatted number, version and page count, and labels for type and
 * deploy status. Clicking a row opens bos_devpn_appdetail with that id in a new tab under the page
 * whose id is stored in the main view's page cache.
 */
package kd.bos.newdevportal.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.newdevportal.util.QueryUtils;

/**
 * 我的应用
 *
 */
public class MyAppCardList extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Read once per plugin instance, and used by the ISV-filtered queries in init and
     * propertyChanged.
     */
    private String isv = ISVService.getISVInfo().getId();

    @Override
    public void afterCreateNewData(EventObject e) {
        init();

    }

    /**
     * Collects one named property from every row into an array in row order, keeping duplicates.
     * Example: rows with bizcloud a, b, a give ["a", "b", "a"].
     */
    private String[] getStringArray(DynamicObjectCollection appInfos, String number) {
        return (String[]) appInfos.stream().map(s-> s.getString(number)).collect(Collectors.toList()).toArray(new String[0]);
    }

    private void init() {

        DynamicObjectCollection appInfos = null;
        // The mode is not a plugin field; it is read back from the FormShowParameter JSON cached
        // for this page.
        String formShowParameter = getPageCache().get("FormShowParameter");
        JSONObject parseObject = JSONArray.parseObject(formShowParameter);
        JSONObject openStyle = parseObject.getJSONObject("OpenStyle");
        Object targetKey = openStyle.get("TargetKey");
        if (targetKey.equals("original")) {
            appInfos = QueryUtils.getBizAppsByType("0");
        } else if (targetKey.equals("expand")) {
            appInfos = QueryUtils.getBizAppsByType("2");
        } else {
            appInfos = QueryUtils.getBizAppsByIsv(isv);
        }
        String[] bizClouds = getStringArray(appInfos, "bizcloud");
        QueryUtils.getBizCloudNames(bizClouds);

        // Old rows are removed first so that a reload never leaves stale cards. New rows are
        // created only when there is something to show.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (appInfos.size() > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, appInfos.size());
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        // Entry row i was just created for appInfos item i, so the two are filled index by index.
        for (int i = 0; i < appInfos.size(); i++) {
            DynamicObject appinfo = appInfos.get(i);
            DynamicObject target = entryEntity.get(i);
            target.set(dt.getProperty("id"), appinfo.get("id"));
            // One extra query per app counts its form metas, and that count is shown as the page
            // total.
            DynamicObjectCollection formMetas = QueryUtils.getFormMetasByAppId((String) appinfo.get("id"));
            int forms = formMetas.size();
            target.set(dt.getProperty("appname"), appinfo.get("name"));
            // Each label is a localized template with one %s. Example: number "abc" becomes the
            // "number:" caption followed by abc.
            target.set(dt.getProperty("number"), String.format(ResManager.loadKDString("编码：%s", "MyAppCardList_0", "bos-devportal-new-plugin"), appinfo.get("number")));
            target.set(dt.getProperty("version"), String.format(ResManager.loadKDString("版本：%s", "MyAppCardList_1", "bos-devportal-new-plugin"), appinfo.get("version")));
            target.set(dt.getProperty("forms"), String.format(ResManager.loadKDString("页面：%s", "MyAppCardList_2", "bos-devportal-new-plugin"), String.valueOf(forms)));
            // Only type "0" gets the original-vendor label; every other type, "2" included, is
            // labelled as extension.
            if (appinfo.get("type").equals("0")) {
                target.set(dt.getProperty("type"), ResManager.loadKDString("原厂", "MyAppCardList_3", "bos-devportal-new-plugin"));
            } else {
                target.set(dt.getProperty("type"), ResManager.loadKDString("扩展", "MyAppCardList_4", "bos-devportal-new-plugin"));
            }
            // Only deploy status "2" counts as enabled; any other value shows the not-enabled
            // label.
            if (appinfo.get("deploystatus").equals("2")) {
                target.set(dt.getProperty("deploystatus"), ResManager.loadKDString("已启用", "MyAppCardList_5", "bos-devportal-new-plugin"));
            } else {
                target.set(dt.getProperty("deploystatus"), ResManager.loadKDString("未启用", "MyAppCardList_6", "bos-devportal-new-plugin"));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // No property name check is made, so any property change reloads the list. With no cloud
        // chosen, an empty id is passed to the queries.
        DynamicObject cloud = (DynamicObject) this.getModel().getValue("cloud");
        String cloudId = "";
        if (cloud != null) {
            cloudId = cloud.getString("id");
        }

        DynamicObjectCollection appInfos = null;
        String formShowParameter = getPageCache().get("FormShowParameter");
        JSONObject parseObject = JSONArray.parseObject(formShowParameter);
        JSONObject openStyle = parseObject.getJSONObject("OpenStyle");
        Object targetKey = openStyle.get("TargetKey");
        if (targetKey.equals("original")) {
            appInfos = QueryUtils.getBizAppsByBizCloudAndType(cloudId, "0");
        } else if (targetKey.equals("expand")) {
            appInfos = QueryUtils.getBizAppsByBizCloudAndType(cloudId, "2");
        } else {
            appInfos = QueryUtils.getBizAppsByBizCloud(cloudId, isv);
        }
        String[] bizClouds = getStringArray(appInfos, "bizcloud");
        QueryUtils.getBizCloudNames(bizClouds);

        this.getModel().deleteEntryData(ENTRYENTITY);
        if (appInfos.size() > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, appInfos.size());
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        for (int i = 0; i < appInfos.size(); i++) {
            DynamicObject appinfo = appInfos.get(i);
            DynamicObject target = entryEntity.get(i);
            target.set(dt.getProperty("id"), appinfo.get("id"));
            DynamicObjectCollection formMetas = QueryUtils.getFormMetasByAppId((String) appinfo.get("id"));
            int forms = formMetas.size();
            target.set(dt.getProperty("appname"), appinfo.get("name"));
            target.set(dt.getProperty("number"), String.format(ResManager.loadKDString("编码：%s", "MyAppCardList_0", "bos-devportal-new-plugin"), appinfo.get("number")));
            target.set(dt.getProperty("version"), String.format(ResManager.loadKDString("版本：%s", "MyAppCardList_1", "bos-devportal-new-plugin"), appinfo.get("version")));
            target.set(dt.getProperty("forms"), String.format(ResManager.loadKDString("页面：%s", "MyAppCardList_2", "bos-devportal-new-plugin"), String.valueOf(forms)));
            if (appinfo.get("type").equals("0")) {
                target.set(dt.getProperty("type"), ResManager.loadKDString("原厂", "MyAppCardList_3", "bos-devportal-new-plugin"));
            } else {
                target.set(dt.getProperty("type"), ResManager.loadKDString("扩展", "MyAppCardList_4", "bos-devportal-new-plugin"));
            }
            if (appinfo.get("deploystatus").equals("2")) {
                target.set(dt.getProperty("deploystatus"), ResManager.loadKDString("已启用", "MyAppCardList_5", "bos-devportal-new-plugin"));
            } else {
                target.set(dt.getProperty("deploystatus"), ResManager.loadKDString("未启用", "MyAppCardList_6", "bos-devportal-new-plugin"));
            }
        }
        // Unlike init, this reload explicitly pushes the rebuilt entry to the client.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        if (ENTRYENTITY.equals(control.getKey())) {
            Map<String, Object> customParams = new HashMap<>();
            // Uses the "id" field of the clicked row, which init and propertyChanged fill from the
            // app id.
            Object pkId = this.getModel().getValue("id", evt.getRow());
            customParams.put("pkId", pkId);
            openForm("bos_devpn_appdetail", customParams);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks reach entryRowClick only after this listener is added on the entry grid.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * Opens the target as a new tab page in the "_submaintab_" container.
     */
    private OpenStyle getNewTabPageOpenStyle() {
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.NewTabPage);
        openStyle.setTargetKey("_submaintab_");
        return openStyle;
    }

    private void openForm(String number, Map<String, Object> customParams) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(number);
        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        formShowParameter.setOpenStyle(getNewTabPageOpenStyle());
        // Nothing opens without a main view, or when no page id is found in its page cache.
        if (getView().getMainView() == null) {
            return;
        }
        IPageCache iPageCache = (IPageCache) getView().getMainView().getService(IPageCache.class);
        String pageId = iPageCache.get("kd.bos.newdevportal.home.HomePlugin_pageId");
        if (StringUtils.isNotBlank(pageId)) {
            // The form is shown through the view of that stored page and made its child.
            // sendFormAction then pushes the queued action to that view, since it is not this
            // plugin's own view.
            formShowParameter.setParentPageId(pageId);
            getView().getView(pageId).showForm(formShowParameter);
            getView().sendFormAction(getView().getView(pageId));
        }
    }


}
