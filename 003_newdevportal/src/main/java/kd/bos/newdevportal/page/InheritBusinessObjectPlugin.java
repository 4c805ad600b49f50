/*
 * Lists form metadata records that the current business application, and the applications on its
 * inherit path, can inherit from, and opens a modal form that creates an inheriting object from
 * the chosen row. afterCreateNewData resolves the application id list and caches it as JSON under
 * "appIdsCache". Both the first load and every later search read that cached list back, so
 * searching depends on afterCreateNewData having run first. Each load clears and refills the entry
 * grid. The "next" button checks the chosen record's inherit flag before opening the modal. The
 * close callback hands the created page and unit ids to the parent view and opens the entity
 * designer.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InheritBusinessObjectPlugin extends AbstractFormPlugin implements SearchEnterListener, HyperLinkClickListener
        , TreeNodeClickListener {

    private static final String APP = "app";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String NEXT = "next";
    private static final String NUMBER = "number";
    private static final String FORM_ID = "formid";
    private static final String SEARCH_AP = "searchap";
    private static final String KEY_BIZ_APP_ID = "bizappid";//业务应用id
    private static final String KEY_SUCCESS = "success";//key，成功标识
    private static final String KEY_MESSAGE = "message";//key，异常信息
    private static final String KEY_MODEL_TYPE = "modeltype";//key，单据模板或者基础资料模板

    private static final String BASE_FORM_MODEL = "BaseFormModel";//基础资料模板
    private static final String BILL_FORM_MODEL = "BillFormModel";//单据模板

    private static final String ENTRY_ENTITY = "entryentity";//单据体
    private static final String BOS_FORM_META = "bos_formmeta";//实体设计
    /**
     * Action id used both when opening the modal in next and when matching its result in
     * closedCallBack, so the two uses must stay identical.
     */
    private static final String INHERIT_BUSINESS_OBJECT = "inheritBusinessObject_callBack";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";//资源项目标识
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String MODELTYPE = "modeltype";//字段标识，模板类型
    private static final String ISINHERIT = "isinherit";//字段标识，是否可继承
    private static final String TREE_VIEW_AP = "treeviewap";//树形控件


    @Override
    public void registerListener(EventObject e) {
        // Wires grid hyperlinks, Enter in the search box, the "next" button and tree node clicks
        // to this plugin.
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);

        Search search = this.getControl(SEARCH_AP);
        search.addEnterListener(this);

        this.addClickListeners(NEXT);

        TreeView tView = this.getControl(TREE_VIEW_AP);
        tView.addTreeNodeClickListener(this);
    }

    /**
     * 根据当前应用及其继承路径缓存应用id，并查询可继承的业务对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //标题
        String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
        Label inherit = this.getView().getControl("title");
        inherit.setText(title);

        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        String sql = "select fid,finheritpath from t_meta_bizapp where fid = ?";
        // Only the first result row is read, so the list holds at most the application's own id
        // followed by its inherit path entries; e.g. fid "x" with finheritpath "a,b" gives [x, a,
        // b]. A blank path leaves just [x], and an unknown id leaves the list empty. split does
        // not trim, so spaces after commas stay in the ids.
        List<String> appIdList = DB.query(DBRoute.meta, sql, new Object[]{bizAppId}, rs -> {
            List<String> appIds = new ArrayList<>(10);
            if (rs.next()) {
                String id = rs.getString(1);
                appIds.add(id);
                String finheritpath = rs.getString(2);
                if (StringUtils.isNotBlank(finheritpath)) {
                    String[] split = finheritpath.split(",");
                    appIds.addAll(Arrays.asList(split));
                }
            }
            return appIds;
        });

        // The page cache holds strings, so the list is stored as JSON and parsed again on each
        // search.
        getPageCache().put("appIdsCache", SerializationUtils.toJsonString(appIdList));

        // A null filter means the first load applies no name or number restriction.
        QFilter qFilter = null;//过滤条件对象

        selectCanInheritBusinessObj(qFilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // buildTreeNodes adds no children to the root, and the null or empty check below tolerates
        // that.
        TreeNode rootNode = this.buildTreeNodes();
        TreeView tView = this.getControl(TREE_VIEW_AP);
        tView.addNode(rootNode);

        List<TreeNode> children = rootNode.getChildren();
        if (children != null && !children.isEmpty()) {
            TreeNode treeNode = children.get(0);
            tView.focusNode(treeNode);
        }

        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        // When a business application id was passed in, the application tree container "treeflex"
        // is hidden.
        if (StringUtils.isNotBlank(bizAppId)) {//有业务应用id时隐藏应用树
            this.getView().setVisible(false, "treeflex");
        }
    }

    /**
     * 主应用树列表
     */
    private TreeNode buildTreeNodes() {

        return new TreeNode();
    }

    /**
     * 更新单据体
     */
    private void refreshEntryGrid(List<DynamicObject> values) {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        rows.clear();

        // Rows are built directly from the entry's type and added to the collection, and
        // updateView then pushes the rebuilt grid to the client.
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(ENTRY_ENTITY);
        int seq = 1;
        for (DynamicObject val : values) {

            DynamicObject row = new DynamicObject(entryType);
            DynamicObject formInfo = (DynamicObject) val.get("basedatafield");
            // Records without a basedatafield are skipped without using a sequence number, so seq
            // stays contiguous; three records where the second lacks it get seq 1 and 2.
            if (formInfo != null) {
                String formId = (String) formInfo.getPkValue();
                row.set("seq", seq);
                row.set(NUMBER, val.get("number"));
                row.set(NAME, val.get("name").toString());
                row.set(TYPE, val.get(MODELTYPE));
                // The app column holds the bizAppId form parameter, not the record's own bizappid.
                row.set(APP, bizAppId);
                row.set(FORM_ID, formId);

                rows.add(row);
                seq++;
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if (StringUtils.equals(SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    private void doSearch(String searchText) {
        QFilter numberOrNameFilter = null;
        // Empty text sends a null filter and reloads the full list; "ab" becomes "%ab%" and
        // matches a name or a number containing it.
        if (!searchText.equals("")) {
            String formatSearchText = String.format("%s%s%s", "%", searchText, "%");
            numberOrNameFilter = new QFilter(NAME, "like", formatSearchText);
            numberOrNameFilter.or(new QFilter(NUMBER, "like", formatSearchText));
        }
        selectCanInheritBusinessObj(numberOrNameFilter);
    }

    /**
     * 获取可继承的模板
     */
    private void selectCanInheritBusinessObj(QFilter numberOrNameFilter) {
        String appIdsCache = getPageCache().get("appIdsCache");
        List<String> appIdList = SerializationUtils.fromJsonString(appIdsCache, List.class);
        // Conditions are combined: application id in the cached list, type "0", and model type
        // base data or bill. The fourth element is null when there is no search text.
        QFilter[] qFilters = new QFilter[]{new QFilter(KEY_BIZ_APP_ID, "in", appIdList),
                new QFilter("type", "=", "0"),
                new QFilter(MODELTYPE, "in", Arrays.asList(BASE_FORM_MODEL, BILL_FORM_MODEL)),
                numberOrNameFilter};
        // The loaded records come back as a map keyed by primary key.
        Map<Object, DynamicObject> bosFormMeta = BusinessDataServiceHelper.loadFromCache(BOS_FORMMETA,
                "bizappid,modeltype,basedatafield,name,number", qFilters);
        //过滤掉非原生的。
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : bosFormMeta.entrySet()) {
            // Keeps only records whose own key equals the id of their basedatafield, so each
            // record kept refers to itself.
            if (entry.getKey().equals(entry.getValue().getString("basedatafield.id"))) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // HashMap iteration order decides row order, so the grid is not sorted by name or number.
        Collection<DynamicObject> values = map.values();
        List<DynamicObject> valueList = new ArrayList<>(values);
        refreshEntryGrid(valueList);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int index = evt.getRowIndex();
        // The clicked row's form id opens that form in the entity designer.
        String formId = (String) this.getModel().getValue(FORM_ID, index);
        DevportalUtil.gotoEntityDesigner(getView(), formId);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if (NEXT.equals(key)) {
            this.next();
        }
    }


    private void next() {
        //判断是否按行取选择
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selRows = grid.getSelectRows();
        // Blocks the step when the grid is empty or nothing is selected.
        if ((rowCount == 0) || (selRows == null) || (selRows.length < 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "InheritBusinessObjectPlugin_0",
                            BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        //获取数据信息
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        String name = (String) this.getModel().getValue(NAME, rowIndex);
        String bizAppId = (String) this.getModel().getValue(APP, rowIndex);
        String number = (String) this.getModel().getValue(NUMBER, rowIndex);
        String formId = (String) this.getModel().getValue(FORM_ID, rowIndex);
        String modeltype = (String) this.getModel().getValue(TYPE, rowIndex);

        String selectFields = "isinherit,modeltype";
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, selectFields);
        // Metadata that cannot be loaded counts as inheritable; only an explicit false flag
        // blocks.
        boolean isInHerit = parent == null ? true : parent.getBoolean(ISINHERIT);
        if (!isInHerit) {//若是不能继承
            String format = ResManager.loadKDString("本页面不允许被继承。", "InheritBusinessObjectPlugin_1",
                    BOS_DEVPORTAL_NEW_PLUGIN);
            this.getView().showTipNotification(format);
            return;
        }

        // A "PCLayout" row is replaced by the model type stored on its form metadata, so the modal
        // receives the underlying model type.
        if ("PCLayout".equals(modeltype) && parent != null) {
            modeltype = parent.getString(MODELTYPE);
        }
        //展示弹框
        FormShowParameter showParameter = new FormShowParameter();
        // The modal gets the chosen row's form id, app, number, name and model type as custom
        // parameters.
        showParameter.setFormId("bos_devpn_inheritbusobj2");//设定页面
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam(FORM_ID, formId);
        showParameter.setCustomParam(APP, bizAppId);
        showParameter.setCustomParam(NUMBER, number);
        showParameter.setCustomParam(NAME, name);
        showParameter.setCustomParam(MODELTYPE, modeltype);

        CloseCallBack closeCallBack = new CloseCallBack(this, INHERIT_BUSINESS_OBJECT);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);

    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        String actionId = event.getActionId();
        if (INHERIT_BUSINESS_OBJECT.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) event.getReturnData();
            // A null result or a missing success key leaves this form open and unchanged.
            if (map != null && map.get(KEY_SUCCESS) != null) {
                // On false, the message value from the result is shown as an error.
                if ((Boolean) map.get(KEY_SUCCESS)) {
                    String formId = (String) map.get("bizpageid");
                    String bizUnitId = (String) map.get("bizunitid");
                    Map<String, Object> returnData = new HashMap<String, Object>(2);
                    returnData.put("bizunitid", bizUnitId);
                    returnData.put("bizpageid", formId);
                    // The parent gets the ids first, then the designer opens, and only then does
                    // this form close.
                    this.getView().returnDataToParent(returnData);
                    DevportalUtil.gotoEntityDesigner(getView(), formId);

                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
                }
            }
        }
    }
}
