/*
 * Shared behaviour for list pages that show apps and several kinds of pages in separate entry
 * grids. Subclasses fetch JSON items, split page items by type with getPageDataByType, and pass
 * them to renderApp and renderPage. Those methods rewrite an entry and show or hide its container.
 * registerListener wires hyperlink clicks on the grids to openItem, which opens the app details or
 * the page's designer. The two static maps tie the type strings object, layout, page, report and
 * parameter to their entry keys and page types, and openItem relies on both maps holding the same
 * type keys.
 */
package kd.bos.newdevportal.home.index;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.newdevportal.util.GotoDesignerUtils;

/**
 * 首页“我的收藏”、搜索结果等列表的基类：应用、业务对象、布局、页面、报表、参数各一个分录，
 * 分录为空时隐藏其容器（类型标识+advconap），点击应用打开应用详情，点击页面打开设计器。
 */
public abstract class AbstractDevportalListPlugin extends AbstractFormPlugin {

    protected static final String KEY_APP_ENTRY = "appentryentity";

    /** 各类型对应的分录标识 */
    private static final Map<String, String> ENTRY_KEYS = new HashMap<>(8);

    /** 各类型对应的页签类型 */
    private static final Map<String, PageType> PAGE_TYPES = new HashMap<>(8);

    /** 不是实体自身缺省表单的页面，列表数据中的模型类型为PCLayout，归入布局 */
    private static final String PC_LAYOUT = "PCLayout";

    static {
        // ENTRY_KEYS keys also serve as field and container prefixes in renderPage. For example,
        // "report" maps to reportentryentity, whose fields are reportid, reportname and so on.
        ENTRY_KEYS.put("object", "bizobjectentryentity");
        ENTRY_KEYS.put("layout", "layoutentryentity");
        ENTRY_KEYS.put("page", "pageentryentity");
        ENTRY_KEYS.put("report", "reportentryentity");
        ENTRY_KEYS.put("parameter", "parameterentryentity");
        PAGE_TYPES.put("object", PageType.EntityObject);
        PAGE_TYPES.put("layout", PageType.LayOut);
        PAGE_TYPES.put("page", PageType.Page);
        PAGE_TYPES.put("report", PageType.Report);
        PAGE_TYPES.put("parameter", PageType.Parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The app grid is not in ENTRY_KEYS, so it is wired separately.
        AbstractGrid appGrid = this.getControl(KEY_APP_ENTRY);
        if (appGrid != null) {
            appGrid.addHyperClickListener(this::hyperLinkClick);
        }
        for (Map.Entry<String, String> entry : ENTRY_KEYS.entrySet()) {
            // 布局分录由子类自行注册
            if ("layout".equals(entry.getKey())) {
                continue;
            }
            // A grid missing from the form is skipped, so subclass forms may leave out some
            // entries.
            AbstractGrid grid = this.getControl(entry.getValue());
            if (grid != null) {
                grid.addHyperClickListener(this::hyperLinkClick);
            }
        }
    }

    /**
     * 从页面数据中取出某一页签类型的页面
     *
     * @param metaItems 页面数据，每项含modeltype
     * @param pageType  页签类型
     * @return 新数组
     */
    protected JSONArray getPageDataByType(JSONArray metaItems, PageType pageType) {
        JSONArray result = new JSONArray();
        // Null or empty input gives a new empty array, never null.
        if (metaItems == null || metaItems.isEmpty()) {
            return result;
        }
        List<String> modelTypes;
        if (pageType == PageType.EntityObject) {
            // 动态表单归入页面
            modelTypes = DevportalModelTypes.getModelTypesByType(pageType.getValue(), false);
        } else {
            modelTypes = DevportalModelTypes.getModelTypesByType(pageType.getValue());
        }
        // Layouts also accept the PCLayout and QueryListModel model types, on top of those listed
        // for the layout page type.
        if (pageType == PageType.LayOut) {
            modelTypes.add(PC_LAYOUT);
            modelTypes.add("QueryListModel");
        }
        for (int i = 0; i < metaItems.size(); i++) {
            JSONObject item = metaItems.getJSONObject(i);
            // Items keep their input order; an item whose modeltype is not in the list is left
            // out.
            if (modelTypes.contains(item.getString("modeltype"))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 应用数据显示到应用分录
     */
    protected void renderApp(JSONArray appItems) {
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_APP_ENTRY);
        // Clearing first lets the batch-created rows start at index 0, in step with appItems.
        rows.clear();
        // A null array counts as zero rows and leaves the entry empty.
        int count = appItems == null ? 0 : appItems.size();
        if (count > 0) {
            getModel().batchCreateNewEntryRow(KEY_APP_ENTRY, count);
            for (int i = 0; i < count; i++) {
                JSONObject item = appItems.getJSONObject(i);
                DynamicObject row = rows.get(i);
                row.set("appname", item.getString("name"));
                row.set("appnumber", item.getString("number"));
                row.set("bizappid", item.getString("id"));
                row.set("appimage", item.getString("image"));
                row.set("description", item.getString("description"));
            }
        }
        // The grid is refreshed even when empty, so old rows disappear from the view.
        getView().updateView(KEY_APP_ENTRY);
    }

    protected void renderPage(JSONArray pageItems, String type) {
        renderPage(pageItems, type, true);
    }

    /**
     * 页面数据显示到对应类型的分录，字段为类型标识加id、name、number、bizappid、bizappname、bizunitid、bizunitname
     *
     * @param pageItems     页面数据
     * @param type          类型标识：object、layout、page、report、parameter
     * @param showContainer 是否按行数显示或隐藏该类型的容器
     */
    protected void renderPage(JSONArray pageItems, String type, boolean showContainer) {
        String entryKey = ENTRY_KEYS.get(type);
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        rows.clear();
        int count = pageItems == null ? 0 : pageItems.size();
        if (count > 0) {
            getModel().batchCreateNewEntryRow(entryKey, count);
            for (int i = 0; i < count; i++) {
                JSONObject item = pageItems.getJSONObject(i);
                DynamicObject row = rows.get(i);
                // Field names are the type plus a suffix. Example: type "page" writes bizpageid
                // into pageid and name into pagename.
                row.set(type + "id", item.getString("bizpageid"));
                row.set(type + "name", item.getString("name"));
                row.set(type + "number", item.getString("number"));
                row.set(type + "bizappid", item.getString("bizappid"));
                row.set(type + "bizappname", item.getString("bizappname"));
                row.set(type + "bizunitid", item.getString("bizunitid"));
                row.set(type + "bizunitname", item.getString("bizunitname"));
            }
        }
        getView().updateView(entryKey);
        // The container is named by the type plus advconap, such as pageadvconap, and is hidden
        // when no rows were written. Callers pass false to leave its visibility as it is.
        if (showContainer) {
            setVisible(count, type + "advconap");
        }
    }

    /**
     * 有数据时显示容器，否则隐藏
     */
    protected void setVisible(int count, String key) {
        getView().setVisible(count > 0, key);
    }

    /**
     * 点击应用打开应用详情，点击页面打开对应的设计器
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        openItem(((AbstractGrid) evt.getSource()).getKey(), evt.getRowIndex());
    }

    public void entryRowClick(RowClickEvent evt) {
        openItem(((AbstractGrid) evt.getSource()).getKey(), evt.getRow());
    }

    private void openItem(String entryKey, int row) {
        // Stop when no row entity is found at that index.
        if (getModel().getEntryRowEntity(entryKey, row) == null) {
            return;
        }
        // App rows open the app detail form in a new tab, with the app id passed as pkId.
        if (KEY_APP_ENTRY.equals(entryKey)) {
            DynamicObject app = getModel().getEntryRowEntity(entryKey, row);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devpn_appdetail");
            parameter.setCustomParam("pkId", app.getString("bizappid"));
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            getView().showForm(parameter);
            return;
        }
        // Find the type whose entry key matches the clicked grid, then read that type's prefixed
        // id field.
        for (Map.Entry<String, String> entry : ENTRY_KEYS.entrySet()) {
            if (entry.getValue().equals(entryKey)) {
                DynamicObject page = getModel().getEntryRowEntity(entryKey, row);
                String formId = page.getString(entry.getKey() + "id");
                // A blank id opens nothing; an entry key that matches no type also ends without
                // action.
                if (StringUtils.isNotBlank(formId)) {
                    GotoDesignerUtils.gotoDesigner(PAGE_TYPES.get(entry.getKey()).getValue(), getView(), formId);
                }
                return;
            }
        }
    }
}
