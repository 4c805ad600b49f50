/*
 * A plugin for a selection list that shows the registered scripts a page can use as plugins, lets
 * the user tick them and hands the chosen plugin descriptors back to the calling view. When the
 * form is created, afterCreateNewData works out the app id, the app's inherit path and the page id
 * from custom parameters. It then loads matching ide_pluginscript records, turns them into entry
 * rows through getRowInfos and addRowInfo, and records in the page cache which rows the caller's
 * "value" JSON already registers. afterBindData reads that cache to select those rows. On "ok",
 * confirm rebuilds the plugin list from the selected rows, and a hyperlink on a row opens the
 * script editor form. beforeClosed clears the shared cache keys.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * Handles the exit, ok and kde buttons through click, and the entry-grid hyperlinks through
 * hyperLinkClick.
 */
public class RegistKSPlugin extends AbstractListPlugin implements ClickListener, HyperLinkClickListener {

    /**
     * 单据插件配置参数表体标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 应用 id
     */
    private static final String BIZ_APP_ID = "bizappid";
    /**
     * 页面 id
     */
    private static final String BIZ_PAGE_ID = "bizpageid";
    /**
     * 脚本全路径名字段
     */
    private static final String CLASSNAME = "classname";
    /**
     * 脚本类型字段
     */
    private static final String SCRIPT_TYPE = "scripttype";
    /**
     * 脚本编号
     */
    private static final String SCRIPT_NUMBER = "scriptnumber";
    /**
     * 脚本名称
     */
    private static final String SCRIPT_NAME = "scriptname";
    /**
     * 脚本编号
     */
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    /**
     * 脚本 id
     */
    private static final String SCRIPT_ID = "scriptid";
    /**
     * 描述
     */
    private static final String DESCRIPTION = "description";
    /**
     * 已选择脚本对应的行索引
     */
    private static final String SELETED_INDEX = "seletedindex";

    /**
     * Entry field that holds the script's own number (txt_scriptnumber); the SCRIPT_NUMBER field
     * holds the class name instead.
     */
    private static final String NUMBER = "number";
    /**
     * Resource project name passed to ResManager when loading the localized script type names.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Custom parameter key under which the cloud id is passed to the script editor form.
     */
    private static final String BIZ_CLOUD_ID = "bizcloudid";

    public RegistKSPlugin() {
    }

    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
        // The keys must match the cases in click; a key that is missing here never reaches that
        // dispatch.
        this.addClickListeners(new String[]{"exit", "ok", "kde"});
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Routes hyperlink clicks on the entry grid's cells to hyperLinkClick, which only reacts
        // to the scriptnumber column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {

        AbstractGrid grid = this.getControl(ENTRY_ENTITY);
        // Written only by afterCreateNewData, and only when at least one row is preselected, so a
        // present value always has a first element.
        String rowIndexStr = this.getPageCache().get(SELETED_INDEX);
        if (StringUtils.isNotBlank(rowIndexStr)) {
            JSONArray selectedIndexs = (JSONArray) JSONArray.parse(rowIndexStr);
            int[] rowIndex = new int[selectedIndexs.size()];
            for (int i = 0; i < selectedIndexs.size(); i++) {
                rowIndex[i] = selectedIndexs.getIntValue(i);
            }
            // For example, a cached "[0,3]" selects rows 0 and 3 and passes row 0 as the focused
            // row.
            grid.selectRows(rowIndex, rowIndex[0]);
        }

        // 引擎类型为1时隐藏跳转到kde的'脚本'入口
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        // Any engine type other than "1", including none, leaves both controls visible.
        if ("1".equals(engineType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"kde", "vectorap"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 页面编号
        String bizPageNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
        // 应用 id
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        // 继承应用 id
        String inheritPath = "";
        // Stays empty when no page number is given, which later disables the fallback lookup of
        // the app through the page.
        String bizPageId = "";

        if (StringUtils.isNotBlank(bizPageNumber)) {
            // Returns null when no bos_formmeta record has this number, so the later isNotBlank
            // checks treat it as having no page.
            bizPageId = this.getPageIdByPageNumber(bizPageNumber);
            this.getPageCache().put(BIZ_PAGE_ID, bizPageId);
        }
        // 应用id不为空的情况
        if (StringUtils.isNotBlank(bizAppId)) {
            // The app's inherit path lists the ids of the apps it inherits from, so their scripts
            // are offered too.
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            inheritPath = appMeta.getInheritPath();
        } else {
            // 页面编号为空，没有可以注册的脚本
            if (StringUtils.isBlank(bizPageNumber)) {
                return;
            }
            // 页面 id 不为空的情况
            if (StringUtils.isNotBlank(bizPageId)) {
                // Without an app id parameter, the app that owns the page supplies both the id and
                // the inherit path; if none owns it, the form stays empty.
                DynamicObject appObject = BizAppServiceHelp.getBizAppByFormID(bizPageId);
                if (appObject == null) {
                    return;
                }
                bizAppId = appObject.getString("id");
                inheritPath = appObject.getString("inheritpath");
            }
        }
        JSONArray appIds = new JSONArray();
        // 存入继承应用id
        if (StringUtils.isNotBlank(inheritPath)) {
            // For example, inherit path "a,b" with app "c" gives appIds ["a","b","c"], and a path
            // "a" gives ["a","c"]; the app's own id is always added last.
            if (inheritPath.contains(",")) {
                String[] inheritPaths = inheritPath.split(",");
                for (String inherit : inheritPaths) {
                    appIds.add(inherit);
                }

            } else {
                appIds.add(inheritPath);
            }
        }
        // 存入应用id
        appIds.add(bizAppId);

        // 查询这个实体里对应应用下所有已有的脚本信息
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        // A blank engine type is treated as "0", both in this query and in hyperLinkClick.
        engineType = StringUtils.isBlank(engineType) ? "0" : engineType;
        QFilter engine = new QFilter("enginetype", "=", engineType);
        // Selects scripts owned by any app in appIds whose enginetype equals the resolved engine
        // type.
        QFilter[] filters = {new QFilter(BIZ_APP_ID, "in", appIds), engine};
        // The fields loaded here are the ones getRowInfos, addRowInfo and getClassNameByBizUnitId
        // read, and classname is passed as the sort field.
        DynamicObject[] scriptInfos = BusinessDataServiceHelper.load("ide_pluginscript",
                "id,txt_scriptname,txt_scriptnumber,description,cbox_script_type,classname,bizunitid,bizappid", filters,
                CLASSNAME);

        // With no scripts, no rows are created and no selection is cached, so afterBindData
        // selects nothing.
        if (scriptInfos.length == 0) {
            return;
        }

        // 生成行信息
        JSONArray rowInfos = this.getRowInfos(scriptInfos);
        // 单据插件控件 已经注册过的脚本信息
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        // The "value" parameter is the JSON of plugins already on the control; entries of the
        // engine's plugin Type with an FPK equal to a script id mark that row as preselected.
        List<Map<String, Object>> plugins = SerializationUtils.fromJsonStringToList(value, Map.class);

        // Filtering in getRowInfos can drop every script, leaving this list empty.
        if (rowInfos.size() > 0) {
            // Creates all rows first so that row i can be filled from rowInfos element i; the grid
            // indexes saved below therefore line up with the rows.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, rowInfos.size());

            JSONArray selectedIndexs = new JSONArray();
            for (int i = 0; i < rowInfos.size(); i++) {
                JSONObject scriptInfo = rowInfos.getJSONObject(i);
                String scriptType = scriptInfo.getString(SCRIPT_TYPE);
                // The scriptnumber column shows the full class name; confirm later reads it back
                // as the plugin's ClassName.
                this.getModel().setValue(SCRIPT_NUMBER, scriptInfo.get(CLASSNAME), i);
                this.getModel().setValue(NUMBER, scriptInfo.get(NUMBER), i);
                this.getModel().setValue(SCRIPT_NAME, scriptInfo.getString(SCRIPT_NAME), i);
                // Holds the localized type name built by addRowInfo, not the numeric type code.
                this.getModel().setValue(SCRIPT_TYPE, scriptType, i);
                this.getModel().setValue(SCRIPT_ID, scriptInfo.getString(SCRIPT_ID), i);
                this.getModel().setValue(BIZ_APP_ID, scriptInfo.getString(BIZ_APP_ID), i);
                this.getModel().setValue(DESCRIPTION, scriptInfo.getString(DESCRIPTION), i);
                // Compares against the caller's plugins using the same Type that confirm writes,
                // so scripts chosen earlier show up as ticked when the form is reopened.
                boolean isSelected = this.getIsSelectedRow(plugins, scriptInfo.getString("scriptid"));
                if (isSelected) {
                    selectedIndexs.add(i);
                }
            }

            // Stores the indexes as a JSON array string, for example "[1,4]", for afterBindData to
            // apply.
            if (selectedIndexs.size() > 0) {
                this.getPageCache().put(SELETED_INDEX, selectedIndexs.toJSONString());
            }

        }
    }

    /**
     * 生成插件信息
     */
    private JSONArray getRowInfos(DynamicObject[] scriptInfos) {
        // The custom parameter that picks which script type codes are listed; see the branches
        // below.
        String scriptTypeFilter = (String) this.getView().getFormShowParameter().getCustomParam("scripttypefilter");
        JSONArray rowInfos = new JSONArray();
        if (scriptInfos.length > 0) {
            for (int i = 0; i < scriptInfos.length; i++) {
                DynamicObject scriptInfo = scriptInfos[i];

                String className = scriptInfo.getString(CLASSNAME);

                // Scripts without a stored class name get one derived from their app, unit and
                // script number.
                if (className == null || className.trim().length() == 0) {
                    className = this.getClassNameByBizUnitId(scriptInfo.getString("bizappid"),
                            scriptInfo.getString("bizunitid"), scriptInfo.getString("txt_scriptnumber"));
                    // A script whose unit cannot be found yields no class name and gets no row.
                    if (className == null) {
                        continue;
                    }
                }
                String scriptType = scriptInfo.getString("cbox_script_type");

                // 工具类脚本不受过滤，总是加入
                if ("6".equals(scriptType)) {
                    JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                    rowInfos.add(rowInfo);
                } else if ("page".equals(scriptTypeFilter)) {// 表单插件、单据插件和列表插件
                    if ("1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("printpage".equals(scriptTypeFilter)) { // 打印插件
                    if ("12".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("mobpage".equals(scriptTypeFilter)) {// 移动端单据插件及表单、单据、列表插件
                    if ("9".equals(scriptType) || "1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("operate".equals(scriptTypeFilter)) { // 单据operate
                    if ("4".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("unittest".equals(scriptTypeFilter)) { // 单元测试
                    if ("5".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("webapi".equals(scriptTypeFilter)) { // webapi接入
                    if ("8".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("convertplugin".equals(scriptTypeFilter)) { // 单据转换插件
                    if ("10".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("writebackplugin".equals(scriptTypeFilter)) { // 单据反写插件
                    if ("11".equals(scriptType)) {
                        JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if (StringUtils.isBlank(scriptTypeFilter)) { // 不进行过滤，全都加到集合中
                    JSONObject rowInfo = this.addRowInfo(scriptType, className, scriptInfo);
                    rowInfos.add(rowInfo);
                }

            }
        }
        return rowInfos;
    }

    /**
     * 构造行信息对象
     */
    private JSONObject addRowInfo(String scriptType, String className, DynamicObject scriptInfo) {
        // The keys are the entry field names that afterCreateNewData copies into each row.
        JSONObject rowInfo = new JSONObject();
        // 脚本类型编号对应值
        String scriptTypeName = this.getScriptNameByIndex(scriptType);
        rowInfo.put(CLASSNAME, className);
        rowInfo.put(SCRIPT_NAME, scriptInfo.getString("txt_scriptname"));
        rowInfo.put(SCRIPT_TYPE, scriptTypeName);
        rowInfo.put(SCRIPT_ID, scriptInfo.getString("id"));
        rowInfo.put(BIZ_APP_ID, scriptInfo.getString("bizappid"));
        rowInfo.put(DESCRIPTION, scriptInfo.getString("description"));
        // The script's own number goes under NUMBER, while CLASSNAME holds the class name, which
        // may have been derived.
        rowInfo.put(NUMBER, scriptInfo.getString("txt_scriptnumber"));
        return rowInfo;
    }

    /**
     * 根据组件id 获取 classname
     */
    private String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String scriptNumber) {

        // Looks up the script's unit within its app; an unknown unit makes the caller skip the
        // script.
        AppFunctionPacketElement bizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (bizUnitInfo == null) {
            return null;
        }
        String bizUnitNumber = bizUnitInfo.getNumber();
        String parentUnitNumber = null;
        if (bizUnitInfo != null) {
            // A unit with a non-blank parent id gets the parent's number inserted before its own.
            if (bizUnitInfo.getParentId().trim().length() != 0) {
                String parentBizUnitId = bizUnitInfo.getParentId();
                AppFunctionPacketElement parentBizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(parentBizUnitId,
                        bizAppId, false);
                parentUnitNumber = parentBizUnitInfo.getNumber();
            }
        }
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppNumber = appInfo.getNumber();
        String BizCloudId = appInfo.getBizCloudID();
        // The app's cloud id leads to the cloud record, whose number becomes the first segment of
        // the class name.
        String bizCloudNumber = (String) BusinessDataServiceHelper
                .loadSingleFromCache(BizCloudId, "bos_devportal_bizcloud", "number").get("number");
        String className = null;
        if (parentUnitNumber == null) {
            // For example, cloud "Kd", app "Bos", unit "Demo" and script "MyPlugin" give
            // "kd.bos.demo.myplugin"; with parent unit "Base" it becomes
            // "kd.bos.base.demo.myplugin".
            className = bizCloudNumber + "." + bizAppNumber + "." + bizUnitNumber + "." + scriptNumber;
        } else {
            className = bizCloudNumber + "." + bizAppNumber + "." + parentUnitNumber + "." + bizUnitNumber + "."
                    + scriptNumber;
        }
        return className.toLowerCase();
    }

    /**
     * Engine type "1" registers the plugins as Type 4, any other value as Type 1.
     */
    private int getPluginType() {
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        return "1".equals(engineType) ? 4 : 1;
    }

    /**
     * 判断行是否已经注册
     */
    private boolean getIsSelectedRow(List<Map<String, Object>> plugins, String scriptId) {
        boolean isSelected = false;
        int type = getPluginType();
        for (Map<String, Object> plugin : plugins) {
            // A plugin matches only when both its Type equals the current plugin type and its FPK,
            // as text, equals the script id.
            if (plugin.get("Type") != null && type == (int) plugin.get("Type")) {
                if (plugin.get("FPK") != null && plugin.get("FPK").toString().equals(scriptId)) {
                    // The loop keeps scanning after a match; the result is true if any plugin
                    // matches, and false for an empty list.
                    isSelected = true;
                }
            }

        }

        return isSelected;
    }

    private String getPageIdByPageNumber(String bizPageNumber) {
        QFilter q = new QFilter("number", "=", bizPageNumber);
        QFilter[] filters = {q};
        // Queries bos_formmeta by number through the cache, reading only id and number.
        Map<Object, DynamicObject> pageObjects = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number",
                filters);
        if (pageObjects.size() > 0) {
            // If several records share the number, the first value of the returned map is used.
            return pageObjects.values().toArray(new DynamicObject[]{})[0].getString("id");
        }
        return null;
    }

    /**
     * 根据编号找脚本类型名称
     */
    public static String getScriptNameByIndex(String index) {
        // Maps a type code to a localized name; codes 1 to 12 are covered, and any other code
        // gives an empty string.
        switch (index) {
            case "1":
                return ResManager.loadKDString("表单插件", "RegistKSPlugin_0", BOS_DESIGNER_PLUGIN);
            case "2":
                return ResManager.loadKDString("单据插件", "RegistKSPlugin_1", BOS_DESIGNER_PLUGIN);
            case "3":
                return ResManager.loadKDString("列表插件", "RegistKSPlugin_2", BOS_DESIGNER_PLUGIN);
            case "4":
                return ResManager.loadKDString("操作插件", "RegistKSPlugin_3", BOS_DESIGNER_PLUGIN);
            case "5":
                return ResManager.loadKDString("单元测试插件", "RegistKSPlugin_4", BOS_DESIGNER_PLUGIN);
            case "6":
                return ResManager.loadKDString("工具类脚本", "RegistKSPlugin_5", BOS_DESIGNER_PLUGIN);
            case "7":
                return ResManager.loadKDString("流程插件", "RegistKSPlugin_6", BOS_DESIGNER_PLUGIN);
            case "8":
                return ResManager.loadKDString("web单据API插件", "RegistKSPlugin_7", BOS_DESIGNER_PLUGIN);
            case "9":
                return ResManager.loadKDString("移动端单据插件", "RegistKSPlugin_8", BOS_DESIGNER_PLUGIN);
            case "10":
                return ResManager.loadKDString("单据转换插件", "RegistKSPlugin_9", BOS_DESIGNER_PLUGIN);
            case "11":
                return ResManager.loadKDString("单据反写插件", "RegistKSPlugin_10", BOS_DESIGNER_PLUGIN);
            case "12":
                return ResManager.loadKDString("打印插件", "RegistKSPlugin_11", BOS_DESIGNER_PLUGIN);
            default:
                return "";
        }
    }

    @Override
    public void click(EventObject e) {
        // The control key decides the action; keys not listed here are ignored.
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case "exit":
                this.exit();
                break;
            case "ok":
                this.confirm(e);
                break;
            case "kde":
                this.gotoKDE();
                break;
            default:
                break;
        }
    }

    private void gotoKDE() {
        // 应用id
        String bizAppId;
        // 云id
        String bizCloudId;
        // 页面编号
        String bizPageNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
        // Without a page number there is no page or app to open the editor for, so nothing
        // happens.
        if (StringUtils.isBlank(bizPageNumber)) {
            return;
        }
        String bizPageId = this.getPageIdByPageNumber(bizPageNumber);
        DynamicObject appObject = BizAppServiceHelp.getBizAppByFormID(bizPageId);
        if (appObject == null) {
            return;
        }
        bizAppId = appObject.getString("id");
        // The cloud that holds the page's app is passed to the editor along with the app id.
        DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        bizCloudId = cloudObject.getString("id");

        FormShowParameter parameter = new FormShowParameter();
        // Opens the bos_devp_kde form in a new window and forwards fromProFormDesigner unchanged
        // from this form's own parameters.
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(BIZ_CLOUD_ID, bizCloudId);
        parameter.setCustomParam("fromProFormDesigner",
                this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));

        this.getView().showForm(parameter);
    }

    private void exit() {
        // Closes without returning data, so the caller's plugin list is left as it was.
        this.getView().close();
    }

    private void confirm(EventObject e) {
        // The initial capacity of 10 only sizes the list; any number of plugins can be added.
        List<Map<String, Object>> newPlugins = new ArrayList<>(10);
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        // 保留未关联脚本的插件，关联脚本的插件按表格选中行重新生成
        List<Map<String, Object>> plugins = SerializationUtils.fromJsonStringToList(value, Map.class);
        // Plugins without an FPK (not tied to a script) are kept unchanged. Every plugin with an
        // FPK is dropped, whatever its Type, and only the selected rows are added back, so
        // clearing a row's tick removes that registration.
        for (Map<String, Object> plugin : plugins) {
            if (plugin.get("FPK") == null) {
                newPlugins.add(plugin);
            }
        }
        // 按表格选中行生成注册的脚本插件
        AbstractGrid grid = this.getControl(ENTRY_ENTITY);
        // Indexes of the ticked rows; none ticked means only the plugins kept above are returned.
        int[] selectIndex = grid.getEntryState().getSelectedRows();
        // getIsSelectedRow expects the same type when preselecting.
        int type = getPluginType();
        for (int i = 0; i < selectIndex.length; i++) {
            String bizAppId = this.getModel().getValue(BIZ_APP_ID, selectIndex[i]).toString();
            String scriptId = this.getModel().getValue(SCRIPT_ID, selectIndex[i]).toString();
            // The scriptnumber column holds the class name, as set in afterCreateNewData.
            String className = this.getModel().getValue(SCRIPT_NUMBER, selectIndex[i]).toString();
            String description = this.getModel().getValue("Description", selectIndex[i]).toString();
            // For example, a value holding one plugin without FPK and one with FPK "100", plus
            // ticked rows 0 and 2, returns the first plugin followed by two new entries built from
            // those rows.
            Map<String, Object> plugin = new HashMap<>();
            plugin.put("Description", description);
            plugin.put("ClassName", className);
            plugin.put("FPK", scriptId);
            plugin.put("BizAppId", bizAppId);
            // Newly registered plugins are returned as enabled.
            plugin.put("Enabled", true);
            plugin.put("Type", type);
            newPlugins.add(plugin);
        }

        // The list is handed to the parent before the form closes.
        this.getView().returnDataToParent(newPlugins);
        this.getView().close();

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        String fieldName = arg.getFieldName();
        // Only links in the scriptnumber column, which shows the class name, open the editor.
        if (SCRIPT_NUMBER.equals(fieldName)) {
            int rowIndex = arg.getRowIndex();
            // Page id cached by afterCreateNewData; it is absent when no page number was given.
            String bizPageId = this.getPageCache().get(BIZ_PAGE_ID);
            String bizAppId = this.getModel().getValue("bizappid", rowIndex).toString();
            List<String> scriptIds = new ArrayList<>();
            // 页面 id 不为空的情况
            if (StringUtils.isNotBlank(bizPageId)) {
                AbstractMetadata metadata = null;
                try {
                    metadata = MetadataDao.readMeta(bizPageId, MetaCategory.Form);
                    bizAppId = metadata.getBizappId();
                } catch (Exception e) {
                    // Any metadata read failure is rethrown as a business exception carrying the
                    // original message.
                    throw new KDBizException(e.getMessage());
                }

                List<Plugin> list = null;
                // Only form and print metadata give a plugin list; for other kinds the list stays
                // null and requireNonNull throws a NullPointerException.
                if (metadata instanceof FormMetadata) {
                    list = ((FormMetadata) metadata).getRootAp().getPlugins();
                } else if (metadata instanceof PrintMetadata) {
                    list = ((PrintMetadata) metadata).getRootAp().getPlugins();
                }
                Objects.requireNonNull(list);
                String fScriptId = "";
                if (list != null) {
                    Iterator<Plugin> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Plugin plugin = iterator.next();
                        fScriptId = plugin.getFpk();
                        scriptIds.add(fScriptId);
                    }
                }
            }
            // 云id
            String bizCloudId = BizCloudServiceHelp.getBizCloudByAppID(bizAppId).getString("id");
            // 脚本id
            String bizScriptId = this.getModel().getValue(SCRIPT_ID, rowIndex).toString();

            String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
            engineType = StringUtils.isBlank(engineType) ? "0" : engineType;

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setFormId("bos_devp_kde");
            parameter.setCustomParam(BIZ_APP_ID, bizAppId);
            parameter.setCustomParam(BIZ_CLOUD_ID, bizCloudId);
            parameter.setCustomParam("fromProFormDesigner",
                    this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
            parameter.setCustomParam("bizscriptid", bizScriptId);
            parameter.setCustomParam("bizpagenumber",
                    this.getView().getFormShowParameter().getCustomParam("bizpagenumber"));

            // 表单id
            if (StringUtils.isNotBlank(scriptIds) && scriptIds.contains(bizScriptId)) {
                parameter.setCustomParam("bizformid", bizPageId);
            }
            // 引擎类型为1时改为打开 ide_register_ts_plugin 界面
            if ("1".equals(engineType)) {
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.setFormId("ide_register_ts_plugin");
            }

            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the two keys afterCreateNewData writes, so they do not reach the next use of this
        // form.
        this.getPageCache().remove(BIZ_PAGE_ID);
        this.getPageCache().remove(SELETED_INDEX);
    }

}
