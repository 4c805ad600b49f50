/*
 * Searches developer-portal apps, forms and plugin scripts for either a single typed text or
 * per-category value lists, then fills the result panels of the list form. afterBindData reads the
 * custom parameters from the show parameter and either runs searchByNumberOrNameOrId or shows an
 * empty-state panel. The search merges field specs with mergerSearchFields and queries apps, forms
 * and scripts. Each query uses the OR-ed full-text filter from buildFilter. Form rows are split by
 * PageType and each group is handed to a render method, and the empty-state panel is toggled from
 * the totals. App metadata is cached per query call in a local map so each app is loaded once per
 * search.
 */
package kd.bos.newdevportal.home.index;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * 本地搜索
 */
public class SearchListPlugin extends AbstractDevportalListPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Used to log a failing result row so that one bad row is skipped without aborting the rest of
     * the search.
     */
    private static final Log log = LogFactory.getLog(SearchListPlugin.class);
    // 获取业务单元
    private static final String BIZUNITID = "bizunitid";
    // 获取应用
    private static final String BIZAPPID = "bizappid";
    // 获取云
    private static final String BIZCLOUDID = "bizcloudid";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String NAME_ASC = "name asc";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    // 表单字段
    private static final String BIZCLOUD = "bizcloud";
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String MODELTYPE = "modeltype";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    // 脚本字段
    private static final String Key_KSEntryEntity = "ksentryentity";
    private static final String Key_KSId = "ksid";
    private static final String Key_KSTitle = "kstitle";
    private static final String Key_KSNumber = "ksnumber";
    private static final String Key_KSBizApp = "ksbizapp";
    private static final String Key_KSBizAppId = "ksbizappid";
    private static final String Key_KSBizUnitName = "ksbizunitname";
    private static final String Key_KSBizUnitId = "ksbizunitid";

    /**
     * These keys match the "fieldName" entries of the searchFields parameter, and they are also
     * the section names passed to renderPage.
     */
    private static final String Key_App = "app";
    private static final String Key_Object = "object";
    private static final String Key_Layout = "layout";
    private static final String Key_Page = "page";
    private static final String Key_Report = "report";
    private static final String Key_Parameter = "parameter";
    /**
     * The id column is searched only for values of at least ID_LENGTH characters. For example,
     * "abcdefgh" (8 chars) searches id, name and number, while "abc" searches only name and
     * number.
     */
    private static final String[] searchKeyList = new String[]{"id", "name", "number"};
    private static final String[] searchKeyListWithoutID = new String[]{"name", "number"};
    private static final int ID_LENGTH = 8;

    /**
     * Tenant property read by getMaxCount to override searchMax.
     */
    private static final String BOS_DEVPN_SEARCH_MAX = "bos.devpn.search.max";

    /**
     * Default row cap for the form metadata query when the tenant property is blank.
     */
    private static final int searchMax = 500;

    /**
     * Categories whose results come from searchPageData. The form query runs for a field only if
     * it is listed here, so "app" never triggers it.
     */
    private static List<String> metaTypeList = new ArrayList<>(5);

    static {
        metaTypeList.add(Key_Object);
        metaTypeList.add(Key_Layout);
        metaTypeList.add(Key_Page);
        metaTypeList.add(Key_Report);
        metaTypeList.add(Key_Parameter);
    }


    /**
     * Returns the tenant's configured value when it is non-blank, otherwise 500. The cap applies
     * only to the bos_formmeta query in searchPageData.
     */
    private int getMaxCount() {
        String tenantId = RequestContext.get().getTenantId();
        String value = SystemPropertyUtils.getProptyByTenant(BOS_DEVPN_SEARCH_MAX, tenantId);
        if (StringUtils.isNotBlank(value)) {
            return Integer.parseInt(value);
        }
        return searchMax;
    }

    /**
     * Registers this plugin for hyperlink and row clicks on the layoutentryentity grid, after the
     * base class has registered its own listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid layOutGrid = this.getControl("layoutentryentity");
        layOutGrid.addHyperClickListener(this);
        layOutGrid.addRowClickListener(this);


    }

    /**
     * A search runs when any searchFields entry has a non-blank value. It also runs when
     * searchFields is absent or empty and searchtext is non-blank. Otherwise, if createNewData is
     * "true", the empty-state panel is shown and every section is given a count of 0. In any other
     * case nothing is changed.
     */
    @Override
    public void afterBindData(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String value = (String) parameter.getCustomParam("searchtext");
        List<Map<String, Object>> searchFields = (List<Map<String, Object>>) parameter.getCustomParam("searchFields");
        String createNewData = (String) parameter.getCustomParam("createNewData");

        if (this.hasSearchValue(searchFields)
                || ((searchFields == null || searchFields.isEmpty()) && StringUtils.isNotBlank(value))) {
            this.searchByNumberOrNameOrId(value, searchFields);
        } else if (createNewData != null && "true".equals(createNewData)) {
            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
            this.setVisible(0, "appadvconap");
            this.setVisible(0, "ksadvconap");
            this.setVisible(0, "objectadvconap");
            this.setVisible(0, "layoutadvconap");
            this.setVisible(0, "pageadvconap");
            this.setVisible(0, "reportadvconap");
            this.setVisible(0, "parameteradvconap");
        }
    }

    /**
     * Gathers the results for each category into its own array, renders them, then toggles the
     * empty-state panel from the combined counts.
     */
    private void searchByNumberOrNameOrId(String condition, List<Map<String, Object>> searchFields) {
        Map<String, Set<String>> fieldNames = new HashMap<>(16);
        this.mergerSearchFields(searchFields, fieldNames);
        JSONArray appItems = new JSONArray();
        JSONArray metaData = new JSONArray();
        JSONArray scriptItems = new JSONArray();
        JSONArray objectData = new JSONArray();
        JSONArray layoutData = new JSONArray();
        JSONArray pageData = new JSONArray();
        JSONArray reportData = new JSONArray();
        JSONArray parameterData = new JSONArray();

        // Plain text mode. The text becomes a one-element set, and a single form query feeds all
        // five page types. Scripts are searched only in this branch.
        if (searchFields == null || searchFields.isEmpty()) {
            Set<String> values = new HashSet<>(1);
            values.add(condition);

            metaData = this.searchPageData(values);
            appItems = this.searchAppData(values);
            scriptItems = this.searchScriptData(values);
            objectData = this.getPageDataByType(metaData, PageType.EntityObject);
            layoutData = this.getPageDataByType(metaData, PageType.LayOut);
            pageData = this.getPageDataByType(metaData, PageType.Page);
            reportData = this.getPageDataByType(metaData, PageType.Report);
            parameterData = this.getPageDataByType(metaData, PageType.Parameter);
        } else {
            // Caches form results by the comma-joined value set. For example, if object and layout
            // both carry {"sal"}, the key "sal" is queried once and reused.
            JSONObject searchMap = new JSONObject();
            for (Map.Entry<String, Set<String>> entry : fieldNames.entrySet()) {
                String fieldName = entry.getKey();
                Set<String> values = entry.getValue();

                // 相同的搜索值只查询一次元数据
                if (metaTypeList.contains(fieldName) && !values.isEmpty()) {
                    String key = String.join(",", values);
                    if (searchMap.containsKey(key)) {
                        metaData = searchMap.getJSONArray(key);
                    } else {
                        metaData = this.searchPageData(values);
                        searchMap.put(key, metaData);
                    }
                } else {
                    metaData = new JSONArray();
                }

                // App results come from their own query, while the other cases filter the form
                // rows by PageType. Unrecognised field names are ignored. Each field name appears
                // once in fieldNames, so each case runs at most once.
                switch (fieldName) {
                    case Key_App:
                        appItems.addAll(this.searchAppData(values));
                        break;
                    case Key_Object:
                        objectData.addAll(this.getPageDataByType(metaData, PageType.EntityObject));
                        break;
                    case Key_Layout:
                        layoutData.addAll(this.getPageDataByType(metaData, PageType.LayOut));
                        break;
                    case Key_Page:
                        pageData.addAll(this.getPageDataByType(metaData, PageType.Page));
                        break;
                    case Key_Report:
                        reportData.addAll(this.getPageDataByType(metaData, PageType.Report));
                        break;
                    case Key_Parameter:
                        parameterData.addAll(this.getPageDataByType(metaData, PageType.Parameter));
                        break;
                    default:
                        break;
                }
            }

            // Runs after the loop, once every category has copied its rows through addAll.
            metaData.clear();
            searchMap.clear();
        }

        // Each section is rendered even when its array is empty, so results from an earlier search
        // are replaced.
        this.renderApp(appItems);
        this.renderPage(objectData, Key_Object);
        this.renderPage(layoutData, Key_Layout);
        this.renderPage(pageData, Key_Page);
        this.renderPage(reportData, Key_Report);
        this.renderPage(parameterData, Key_Parameter);

        // The null guards give 0 for a missing array.
        int appCount = appItems == null ? 0 : appItems.size();
        int scriptCount = scriptItems == null ? 0 : scriptItems.size();
        int objectCount = objectData == null ? 0 : objectData.size();
        int layoutCount = layoutData == null ? 0 : layoutData.size();
        int pageCount = pageData == null ? 0 : pageData.size();
        int reportCount = reportData == null ? 0 : reportData.size();
        int parameterCount = parameterData == null ? 0 : parameterData.size();
        // The empty-state panel shows only when all seven counts are zero; otherwise it is hidden.
        if (appCount == 0 && scriptCount == 0 && layoutCount == 0 && objectCount == 0 &&
                pageCount == 0 && reportCount == 0 && parameterCount == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }
        // The app and script sections receive their result counts here.
        this.setVisible(appItems == null ? 0 : appItems.size(), "appadvconap");
        this.setVisible(scriptItems == null ? 0 : scriptItems.size(), "ksadvconap");

    }

    /**
     * Each entry holds a "fieldName" list and a "value" list, and every non-blank value is added
     * to every listed field. For example, [{fieldName:[object,layout], value:["a"," "]},
     * {fieldName:[object], value:["b"]}] gives object={a,b} and layout={a}. Entries without field
     * names are skipped. A field with no non-blank values still gets an empty set.
     */
    private void mergerSearchFields(List<Map<String, Object>> searchFields, Map<String, Set<String>> fieldNames) {
        if (searchFields == null || searchFields.isEmpty()) {
            return;
        }

        for (Map<String, Object> map : searchFields) {
            List<String> fields = (List<String>) map.get("fieldName");
            List<String> valueList = (List<String>) map.get("value");
            if (fields == null || fields.isEmpty()) {
                continue;
            }
            for (String field : fields) {
                Set<String> values = fieldNames.get(field);
                if (values == null) {
                    values = new HashSet<>(10);
                }

                if (valueList != null && !valueList.isEmpty()) {
                    values.addAll(valueList.stream().filter(val -> StringUtils.isNotBlank(val)).collect(Collectors.toSet()));
                }

                fieldNames.put(field, values);
            }
        }
    }

    /**
     * Returns true as soon as one entry has at least one non-blank value. Null or empty lists and
     * blank-only lists count as no value.
     */
    private boolean hasSearchValue(List<Map<String, Object>> searchFields) {
        if (searchFields == null || searchFields.isEmpty()) {
            return false;
        }

        for (Map<String, Object> map : searchFields) {
            List<String> valueList = (List<String>) map.get("value");
            if (valueList == null) {
                continue;
            }
            Set<String> values = new HashSet<>(10);
            values.addAll(valueList.stream().filter(val -> StringUtils.isNotBlank(val)).collect(Collectors.toSet()));
            if (!values.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据搜索值，查找后台的Dataset
     */
    private JSONArray searchAppData(Set<String> values) {
        // idList keeps only the first row for each app id. Rows whose bizcloud or id equals one of
        // two fixed identifiers are left out.
        List<String> idList = new ArrayList<>();
        JSONArray AppArray = new JSONArray();
        String selectFields = "id, number, name, bizcloud, image, description";
        List<QFilter> filters = this.buildFilter(values);


        // Apps are sorted by name, and unlike the form search this query has no row cap.
        try (DataSet result = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP,
                selectFields, filters.toArray(new QFilter[filters.size()]), NAME_ASC)) {
            for (Row row : result) {
                // Per-row try: a row that fails is logged and skipped.
                try {
                    if (idList.contains(row.getString("id"))) {
                        continue;
                    }
                    if ("2HGKCE94QELW".equalsIgnoreCase((String) row.get("bizcloud"))) {
                        continue;
                    }
                    if ("2HGKTA7HH43C".equalsIgnoreCase(row.getString("id"))) {
                        continue;
                    }
                    idList.add(row.getString("id"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", row.getString("id"));
                    jsonObject.put("number", row.getString("number"));
                    jsonObject.put(KEY_NAME, row.get("name"));
                    jsonObject.put("bizcloudid", row.getString("bizcloud"));
                    jsonObject.put("image", row.getString("image"));
                    jsonObject.put("description", row.getString("description"));

                    AppArray.add(jsonObject);
                } catch (Exception e) {
                    log.error(e);
                }

            }
        }
        return AppArray;
    }


    /**
     * Matches forms by the filter, with the row count capped by getMaxCount. Each form is
     * left-joined to its unit relations for bizapp and bizunit, then to the app table for appname
     * and bizcloud. The last filter drops forms with no app or unit. Because both joins are left
     * joins, a form related to several units yields one row per unit.
     */
    private JSONArray searchPageData(Set<String> values) {
        JSONArray pageArray = new JSONArray();
        Map<String, AppMetadata> appMetadataMap = new HashMap<>();
        List<QFilter> filters = buildFilter(values);

        String selectFields = "id,number,name,modeltype,type,basedatafield";
        String unitrelForselectFields = "bizapp,bizunit,form";
        String bizAppselectFields = "id,name appname,bizcloud";

        try (DataSet dsNameCondition = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta",
                selectFields, filters.toArray(new QFilter[filters.size()]), NAME_ASC, getMaxCount());
             DataSet dsUnitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                "bos_devportal_unitrelform", unitrelForselectFields, null, "form asc");
             DataSet dsApp = QueryServiceHelper.queryDataSet("bos_devportal_bizapp",
                     "bos_devportal_bizapp", bizAppselectFields, null, "name asc");) {

            // The first join maps form id to relation form. The second join maps relation bizapp
            // to app id. Each select keeps the left columns plus the named right columns.
            DataSet result = dsNameCondition.
                    join(dsUnitRelForm, JoinType.LEFT).
                    on("id", "form").
                    select(new String[]{"id", "number", "name", "modeltype", "type", "basedatafield"},
                            new String[]{"bizapp", "bizunit"}).
                    finish().
                    join(dsApp, JoinType.LEFT).
                    on("bizapp", "id").
                    select(new String[]{"id", "number", "name", "modeltype", "type", "basedatafield", "bizapp", "bizunit"},
                            new String[]{"appname", "bizcloud"}).
                    finish().
                    filter("bizapp<>null and bizunit<>null");

            // Binds the joined result to try-with-resources so it is closed after iteration.
            try (DataSet resultDs = result) {
                for (Row row : resultDs) {
                    try {
                        // Rows from a fixed cloud identifier or a fixed app identifier are left
                        // out.
                        if ("2HGKCE94QELW".equalsIgnoreCase(row.getString(BIZCLOUD))) {
                            continue;
                        }
                        String bizAppId = row.getString(BIZAPP);
                        if ("2HGKTA7HH43C".equalsIgnoreCase(bizAppId)) {
                            continue;
                        }
                        String modelType = row.getString(MODELTYPE);
                        String bizUnitId = row.getString(BIZUNIT);
                        String entityId = row.getString(BASEDATAFIELD);
                        JSONObject pageObject = new JSONObject();
                        String formId = row.getString("id");
                        pageObject.put("bizpageid", formId);
                        pageObject.put("entityid", entityId);
                        pageObject.put("number", row.getString("number"));
                        // 名称为空时从元数据读取
                        if (StringUtils.isBlank(row.getString("name"))) {
                            String formName = "";
                            if ("PrintModel".equals(modelType)) {
                                PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                                formName = printMeta.getName().getLocaleValue();
                            } else {
                                FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                                formName = formMeta.getName().getLocaleValue();
                            }
                            pageObject.put(KEY_NAME, formName);
                        } else {
                            pageObject.put(KEY_NAME, row.getString(KEY_NAME));
                        }
                        // The model type is kept when the form is its own entity (basedatafield
                        // equals id) or is a print, mobile bill or query list model. For example,
                        // a form whose basedatafield points to a different entity is reported as
                        // "PCLayout".
                        if (formId.equals(entityId) || "PrintModel".equals(modelType) || "MobileBillFormModel".equals(modelType) || "QueryListModel".equals(modelType)) {
                            pageObject.put(MODELTYPE, modelType);
                        } else {
                            pageObject.put(MODELTYPE, "PCLayout");
                        }
                        pageObject.put(BIZAPPID, bizAppId);
                        pageObject.put(BIZUNITID, bizUnitId);
                        pageObject.put("bizappname", row.getString("appname"));
                        pageObject.put(BIZCLOUDID, row.getString(BIZCLOUD));

                        // Per-call cache of app metadata, so forms of the same app do not reload
                        // it.
                        AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                        if (appMetadata == null) {
                            appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                            appMetadataMap.put(bizAppId, appMetadata);
                        }
                        // Rows whose app metadata could not be loaded are not added.
                        if (StringUtils.isBlank(appMetadata)) {
                            continue;
                        }
                        List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
                        String appIsv = AppMetaServiceHelper.getIsvByApp(appMetadata);
                        pageObject.put("isv", appIsv);
                        pageObject.put("apptype", appMetadata.getDevType());
                        // isowner is true when the app's ISV equals the current developer's info.
                        pageObject.put("isowner", appIsv.equals(AppUtils.getDeveloperInfo()));
                        // For example, "MobileBillFormModel" gives true.
                        pageObject.put("ismobile", modelType.startsWith("Mob"));

                        // bizunitname and devtype are set only when the row's unit matches a
                        // function packet of the app; otherwise both keys are absent.
                        for (AppFunctionPacketElement functionPacket : functionPackets) {
                            if (functionPacket.getId().equals(bizUnitId)) {
                                pageObject.put("bizunitname", functionPacket.getName().getLocaleValue());
                                String pageType = row.getString("type");
                                pageObject.put("devtype", pageType);
                                break;
                            }
                        }

                        pageArray.add(pageObject);

                    } catch (Exception e2) {
                        log.error(e2);
                    }
                }
            }
        }
        return pageArray;
    }

    /**
     * Clears the ksentryentity rows, then adds one row per script item, copying name, number, app,
     * unit and id. The view is refreshed in both paths so a cleared grid is also redrawn.
     */
    private void renderKS(JSONArray scriptItems) {
        getModel().getDataEntity(true);
        DynamicObjectCollection rows = getModel().getEntryEntity(Key_KSEntryEntity);
        rows.clear();  // clear datas of table
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(Key_KSEntryEntity);

        if (scriptItems == null || scriptItems.isEmpty()) {
            getView().updateView(Key_KSEntryEntity);
            return;
        }

        for (int i = 0; i < scriptItems.size(); i++) {
            JSONObject item = scriptItems.getJSONObject(i);
            DynamicObject row = new DynamicObject(entryType);
            row.set(Key_KSTitle, item.getString(KEY_NAME));

            row.set(Key_KSNumber, item.getString(KEY_NUMBER));
            row.set(Key_KSBizApp, item.getString("bizappname"));
            row.set(Key_KSBizAppId, item.getString("bizappid"));
            row.set(Key_KSBizUnitName, item.getString("bizunitname"));
            row.set(Key_KSBizUnitId, item.getString("bizunitid"));
            row.set(Key_KSId, item.getString("id"));

            rows.add(row);
        }
        getView().updateView(Key_KSEntryEntity);
    }

    /**
     * Matches plugin scripts by the filter, ordered by script number. Each result gets its app
     * name, and its unit name from the app's function packets. Scripts whose app metadata cannot
     * be loaded are left out.
     */
    private JSONArray searchScriptData(Set<String> values) {
        JSONArray scriptInfos = new JSONArray();
        Map<String, AppMetadata> appMetadataMap = new HashMap<>();
        List<String> idList = new ArrayList<>();
        String selectFields = "id,txt_scriptname,txt_scriptnumber,cbox_script_type,bizunitid,bizappid";
        List<QFilter> filters = this.buildFilter(values);
        try (DataSet result = QueryServiceHelper.queryDataSet("ide_pluginscript", "ide_pluginscript",
                selectFields, filters.toArray(new QFilter[filters.size()]), "txt_scriptnumber asc")) {


            for (Row script : result) {
                try {
                    String id = script.getString("id");
                    // An id is recorded only after its row has been added, so only successful rows
                    // block later duplicates.
                    if (idList.contains(id)) {
                        continue;
                    }
                    String bizUnitId = script.getString("bizunitid");
                    String bizAppId = script.getString("bizappid");

                    JSONObject scriptInfo = new JSONObject();
                    scriptInfo.put("id", id);
                    scriptInfo.put("name", script.get("txt_scriptname"));
                    scriptInfo.put(KEY_NUMBER, script.get("txt_scriptnumber"));
                    scriptInfo.put("type", script.get("cbox_script_type"));
                    scriptInfo.put(BIZUNITID, bizUnitId);
                    scriptInfo.put(BIZAPPID, bizAppId);

                    AppMetadata appMetadata = appMetadataMap.get(bizAppId);
                    if (appMetadata == null) {
                        appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                        appMetadataMap.put(bizAppId, appMetadata);
                    }
                    if (appMetadata == null) {
                        continue;
                    }
                    scriptInfo.put("bizappname", appMetadata.getName().getLocaleValue());

                    List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionPacket : functionPackets) {
                        if (functionPacket.getId().equals(bizUnitId)) {
                            scriptInfo.put("bizunitname", functionPacket.getName().getLocaleValue());
                            break;
                        }
                    }

                    scriptInfos.add(scriptInfo);

                    idList.add(id);
                } catch (Exception e1) {
                    log.error(e1);
                }

            }
        }
        return scriptInfos;
    }

    /**
     * 根据搜索值，组建查询条件，目前支持根据编码、ID、名称
     *
     * @return 返回QFilter列表
     */
    private List<QFilter> buildFilter(Set<String> values) {
        // A null or empty set returns an empty list, so callers then query without any condition.
        List<QFilter> qFilters = new ArrayList<>(10);
        if (values == null || values.isEmpty()) {
            return qFilters;
        }
        QFilter qFilter = null;
        // One ftlike filter is built per value and OR-ed into the first. The length check runs
        // before trimming, so " abcdefg" (8 characters with the space) still includes id even
        // though it is searched as "abcdefg". A null value is searched as "" on name and number.
        for (String value : values) {
            String[] searchKey = searchKeyListWithoutID;
            if (value != null && value.length() >= ID_LENGTH) {
                searchKey = searchKeyList;
            }
            value = value == null ? "" : value.trim();
            if (qFilter == null) {
                qFilter = QFilter.ftlike(false, value, searchKey);
            } else {
                qFilter.or(QFilter.ftlike(false, value, searchKey));
            }
        }
        // The list always holds exactly one combined filter when values is non-empty.
        qFilters.add(qFilter);

        return qFilters;
    }

}
