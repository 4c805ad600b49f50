/*
 * Drives a developer-portal list form that shows imported business-object extensions: a tree of
 * clouds and apps on the left and a card entry of extension records on the right. The tree comes
 * from the distinct cloud/app pairs in t_meta_bizobj_ext, reshaped into prefixed cloud_ and app_
 * nodes. Clicking a node, searching or sorting passes through refreshView or the sort handler, and
 * both of these rebuild the card rows. Importing or reloading a form creates or reuses an
 * extension app, saves blank extension metadata, links it to the business unit and writes the
 * bos_bizextmeta record, all inside one transaction. The page cache holds the current node id and
 * the tree JSON between requests, and the rootNode field holds the tree built during the current
 * request.
 */
package kd.bos.devportal.bizobjext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.bizobjext.imports.BillModel;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.FormmetaDaoPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.xdb.util.DateUtil;

/**
 * Form plugin that handles three kinds of event: tree node clicks, Enter in either search box, and
 * item clicks on the card grid. All three are registered in initialize.
 */
public class MyBizObjExtList extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, EntryGridBindDataListener {

    //系统标识
    public static final String SYSTEM_TYPE = "bos-devportal-plugin";

    //日志对象
    private static final Log log = LogFactory.getLog(MyBizObjExtList.class);
    /**
     * 业务扩展元数据实体
     */
    private static final String EXT_ENTITY_NAME = "bos_bizextmeta";
    /**
     * Key read from the result map that AppWriter.save returns; the value's toString is compared
     * with "true".
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ERRORS = "errors";

    //Key / key前缀标识
    private static final String Key_TreeView = "treeviewap";
    /**
     * Key of the card entry whose rows are deleted and rebuilt by every refresh and re-sort.
     */
    protected static final String Key_EntryEntity = "entryentity";
    protected static final String Key_Search = "search";

    /**
     * Second search box, which filters the cloud/app tree instead of the cards.
     */
    protected static final String Key_SearchCloud = "searchcloud";
    /**
     * Page cache key under which buildTreeNodes stores the JSON of the cloud nodes.
     */
    private static final String CacheId_TreeNodes = "nodes";
    /**
     * Page cache key for the id of the tree node whose cards are shown, such as "cloud_123" or
     * "app_456".
     */
    private static final String CacheId_CurrNode = "currnode";
    protected static final String CacheId_CurrView = "currview";
    /**
     * Id given to the synthetic "全部" root; refreshView adds no cloud or app filter for this id.
     */
    protected static final String Key_root_Id = "0";
    protected static final String Key_ID = "id";
    private static final String Key_Name = "name";
    private static final String Key_BizCloud = "bizCloud";
    protected static final String Key_CardId = "cardid";
    private static final String Key_CardName = "cardname";
    protected static final String Key_CardStatus = "cardstatus";
    protected static final String Key_View_Card = "1";
    /**
     * App node ids carry this 4-character prefix, and refreshView strips it with substring(4).
     */
    private static final String PREFIX_APP = "app_";
    /**
     * Cloud node ids carry this 6-character prefix, and refreshView strips it with substring(6).
     */
    private static final String PREFIX_CLOUD = "cloud_";
    private static final String Key_modeltype = "modeltype";
    private static final String Key_ModelTypeName = "modeltypename";
    private static final String Key_modifier = "modifier";
    private static final String Key_modifydate = "modifydate";

    private static final String Key_parentid = "parentid";
    private static final String Key_TestButton = "testbutton";
    private static final String Key_PublishButton = "publishbutton";
    private static final String Key_DeleteButton = "deletebutton";
    private static final String Key_RefreshButton = "refreshbutton";
    private static final String Key_ToBeTestIcon = "tobetesticon";
    private static final String Key_ToBePublishIcon = "tobepublishicon";
    private static final String Key_PublishedIcon = "publishicon";


    /**
     * Root of the most recently built tree. buildTreeNodes replaces it on each call, and
     * getRootNode builds it on demand when it is still null.
     */
    private TreeNode rootNode;


    protected static final String Key_BizApp_ID = "bizapp_id";
    protected static final String Key_BizAppID = "bizappid";
    protected static final String Key_BizCloudAppName = "bizcloudappname";
    private static final String Key_Fid = "fid";

    private static final String Key_number = "number";

    private static final String Key_Fnumber = "Fnumber";

    private static final String Key_bizapp = "bizapp";


    @Override
    public void initialize() {
        // Binds click handling on the main toolbar, the tree, both search boxes and the card grid.
        // Each control handles only the listener it is given here.
        super.initialize();
        this.addItemClickListeners("tbar_main");

        TreeView tView = (TreeView) this.getControl(Key_TreeView);
        tView.addTreeNodeClickListener(this);

        Search search = (Search) this.getControl(Key_Search);
        search.addEnterListener(this);
        Search searchCloud = (Search) this.getControl(Key_SearchCloud);
        searchCloud.addEnterListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getControl(Key_EntryEntity);
        entryGrid.addItemClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    /**
     * Hands the model a clone of the original main entity type instead of the original instance.
     * The checked clone exception is rethrown unchecked, so the form fails to open if cloning is
     * refused.
     */
    public void getEntityType(GetEntityTypeEventArgs e){
        MainEntityType old = e.getOriginalEntityType();
        MainEntityType newType = null;
        try {
            newType = (MainEntityType) old.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        e.setNewEntityType(newType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built and focused before the cards are loaded, because markTargetPage looks
        // up nodes on the root that buildTreeNodes has just stored.
        TreeNode rootNode = this.buildTreeNodes(null);
        TreeView tView = (TreeView) this.getControl(Key_TreeView);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");

        if (rootNode.getChildren() != null && rootNode.getChildren().size() > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"showifempty"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"nodata"});

            // The bizcloudId parameter is used as the node id. refreshView filters only when that
            // id contains a cloud_ or app_ prefix, so any other value loads every extension.
            this.refreshView(bizCloudId, "", "");
        } else {
            this.showEmptyTip();
        }
        this.getView().setVisible(true, new String[]{"entryentity"});
        // Selecting the target card needs the rows that refreshView just created, so this step
        // runs last.
        if (StringUtils.isNotBlank(bizAppId)) {
            this.markTargetPage(bizCloudId, bizAppId);
        }
    }

    /**
     * 定位到入参指定的云和应用
     */
    @Override
    public void afterBindData(EventObject e) {
        // The cloud and app parameters are applied again after binding. markTargetPage runs even
        // when bizappId is blank, and in that case it only focuses the cloud node.
        super.afterBindData(e);
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        this.markTargetPage(bizCloudId, bizAppId);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    public void treeNodeClick(TreeNodeEvent e) {
        // Clicking the node that is already current returns early, so its cards are not reloaded
        // and the search text and sort order are kept.
        String newNodeId = (String) e.getNodeId();
        String currNodeId = this.getPageCache().get(CacheId_CurrNode);
        if (newNodeId.equals(currNodeId)) {
            return;
        }
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Clears the card search box on the client and resets the sort selector. The new node's
        // cards are then shown unfiltered and in default order, and the node id is cached after
        // they render.
        proxy.invokeControlMethod("search", "setSearchCondition", new Object[]{""});
        this.sortOrderChangeToDefault();

        this.refreshView(newNodeId, "", "");
        this.getPageCache().put(CacheId_CurrNode, newNodeId);
    }

    protected TreeNode getRootNode() {
        // Builds the tree lazily. buildTreeNodes stores the root in the field as a side effect,
        // and its return value is not needed here.
        if (this.rootNode == null) {
            this.buildTreeNodes(null);
        }

        return this.rootNode;
    }

    /**
     * @param clouds 云信息
     */
    protected TreeNode buildTreeNodes(List<TreeNode> clouds) {
        // With null input the clouds are read from the database. A caller such as the cloud search
        // passes a ready-made, already filtered list instead.
        if (clouds == null) {

            List<Object> bizObjCloudData = this.getBizObjCloudData();
            // Element 0 of the query result holds the list of cloud/app pair maps. When it is
            // empty, a bare root with null children is returned, and the page cache is not
            // written.
            if (bizObjCloudData != null && ((ArrayList) bizObjCloudData.get(0)).size() == 0) {
                TreeNode root = new TreeNode();
                root.setId("0");
                String text = ResManager.loadKDString("全部", "MyBizObjExtList_1", SYSTEM_TYPE);
                root.setText(text);
                root.setParentid("");
                root.setIsOpened(true);
                root.setChildren(clouds);
                this.rootNode = root;
                return this.rootNode;
            }
            clouds = this.getCloudAndAppNodes(bizObjCloudData);
        }
        TreeNode root = new TreeNode();
        root.setId("0");
        String text = ResManager.loadKDString("全部", "MyBizObjExtList_1", SYSTEM_TYPE);
        root.setText(text);
        root.setParentid("");
        root.setIsOpened(true);
        root.setChildren(clouds);
        this.rootNode = root;

        // Only the cloud list is serialized, not the root itself. The cache therefore always holds
        // the tree that was built last, including a search-filtered one.
        String json = SerializationUtils.toJsonString(clouds);
        this.getPageCache().put(CacheId_TreeNodes, json);

        return root;
    }

    public List<Object> getBizObjCloudData() {
        // DISTINCT gives each cloud/app pair once, ordered by cloud and then app. Rows with the
        // same pair collapse into one map.
        String sql = "SELECT distinct fbizcloudid,fappid FROM t_meta_bizobj_ext order by fbizcloudid,fappid";
        SqlParameter[] param = null;
        ResultSetHandler<List<Object>> action = rs -> {
            List<Map<String, String>> tempIdList = new ArrayList(10);
            while (rs.next()) {
                Map<String, String> cloudApp = new HashMap<>();
                cloudApp.put("fbizcloudid", rs.getString("fbizcloudid"));
                cloudApp.put("fappid", rs.getString("fappid"));

                tempIdList.add(cloudApp);
            }
            // The pair list is wrapped as the only element of a one-element list. Callers reach it
            // with get(0) and a cast to ArrayList.
            return Collections.singletonList(tempIdList);
        };
        return DB.query(DBRoute.meta, sql, param, action);
    }

    public void search(SearchEnterEvent e) {
        //检索触发，需要排序规则重置为默认排序规则。
        this.sortOrderChangeToDefault();

        Search search = (Search) e.getSource();
        if (StringUtils.equals(Key_Search, search.getKey())) {
            // The selected search fields decide the type. When fieldName lists exactly one field,
            // that name (for example "number" or "name") becomes the type; any other count keeps
            // "All", which refreshView treats as matching number or name.
            List<Map<String, Object>> searchFields = e.getSearchFields();
            String searchType = "All";
            if (searchFields != null) {
                ArrayList searchTypeList = (ArrayList) searchFields.get(0).get("fieldName");
                if (searchTypeList.size() == 1) {
                    searchType = (String) searchTypeList.get(0);
                }
            }

            String searchText = e.getText();
            String currNodeId = this.getPageCache().get(CacheId_CurrNode);
            // The search is applied to the node that was last clicked. Focus then moves to the
            // root id, while the cached current node keeps the filter that was just applied.
            this.refreshView(currNodeId, searchText, searchType);
            TreeNode root = new TreeNode();
            root.setId(Key_root_Id);
            TreeView tv = (TreeView) this.getControl(Key_TreeView);
            tv.focusNode(root);
        } else if (StringUtils.equals(Key_SearchCloud, search.getKey())) {
            String searchText = e.getText();
            // The cloud search rebuilds the tree from a filtered cloud list. buildTreeNodes also
            // overwrites the cached tree JSON with this filtered list.
            List<TreeNode> clouds = this.getAllCloudAndAppForSearch(searchText);
            TreeNode rootNode = this.buildTreeNodes(clouds);
            TreeView tView = (TreeView) this.getControl(Key_TreeView);
            tView.updateNode(rootNode);
        }
    }

    protected void refreshView() {
        TreeView tv = (TreeView) this.getControl(Key_TreeView);
        // Reloads the cards for whichever node the client reports as focused, with no search text.
        String currNodeId = tv.getTreeState().getFocusNodeId();
        this.refreshView(currNodeId, "", "");
    }

    /**
     * 刷新右侧卡片数据
     *
     * @param nodeId     检索节点id
     * @param searchText 检索文本
     */
    public void refreshView(String nodeId, String searchText, String searchType) {

        List<QFilter> filters = new ArrayList<>(1);

        // Each node id maps to at most one filter. For example, "cloud_88" becomes bizcloud = "88"
        // and "app_42" becomes bizapp = "42". A blank id or the root id "0" adds no filter.
        if (StringUtils.isNotBlank(nodeId) && !Key_root_Id.equals(nodeId)) {
            // 若点击的为云节点
            if (nodeId.contains(PREFIX_CLOUD)) {
                QFilter cloudFilter = new QFilter("bizcloud", "=", nodeId.substring(6));
                filters.add(cloudFilter);
            } else if (nodeId.contains(PREFIX_APP)) {
                QFilter appFilter = new QFilter("bizapp", "=", nodeId.substring(4));
                filters.add(appFilter);
            }
        }
        Map<Object,DynamicObject> bizObjs = new HashMap<>();
        // A search text is first resolved to form numbers in the metadata tables. Cards are then
        // restricted to those numbers with an "in" filter on number.
        if (StringUtils.isNotBlank(searchText)) {

            Map<String,String> billList = new HashMap<>();
            SqlBuilder sql = new SqlBuilder();
            // Joins the localized name row for the current language and keeps only bill and
            // base-data models. The condition (fid <> fentityid or fmasterid = ' ') is applied to
            // the design rows.
            sql.append(" select  distinct t1.fnumber  from t_meta_formdesign t1 inner join t_meta_formdesign_l  t2 on t1.FID = t2.FID ",new Object[0])
                    .append(" and t2.FLocaleId = ?",Lang.get()).append("where  (", new Object[0])
                    .append("t1.fid <> t1.fentityid  or t1.fmasterid = ' ')  and " ,new Object[]{})
                    .append(" t1.fmodeltype in ('BillFormModel','BaseFormModel') ",new Object[0]);
            if (StringUtils.isNotBlank(searchText)){
                // The branches pick the columns to match. "number" matches fnumber only and "name"
                // matches the localized name; any other type, such as "All", ORs both. Each branch
                // opens the parenthesis that is closed below.
                if (Key_number.equalsIgnoreCase(searchType)) {
                    sql.append(" and ( t1.fnumber like ? ", new Object[]{"%" + searchText + "%"});
                } else if (Key_Name.equalsIgnoreCase(searchType)) {
                    sql.append(" and ( t2.fname like ? ", new Object[]{"%" + searchText + "%"});
                } else {
                    sql.append(" and ( t1.fnumber like ? ", new Object[]{"%" + searchText + "%"});
                    sql.append(" or  t2.fname like ? ", new Object[]{"%" + searchText + "%"});
                }
                sql.append(")",new Object[0]);
            }
            sql.append(" order by t1.fnumber",new Object[0]);

            // The numbers are kept as map keys so that each appears once. Only the key set is used
            // in the filter.
            billList = DB.query(DBRoute.meta, sql, rs -> {
                Map<String,String> ret = new HashMap<>(16);
                while ( rs.next() ){
                    ret.put(rs.getString("fnumber"),rs.getString("fnumber"));
                }
                return ret;
            });

            // When no form matches, the cards panel is hidden, the no-data panel is shown, and the
            // method returns before the card entry is touched.
            if(billList.size()<=0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"showcards"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodata"});
                return;
            }else{
                filters.add(new QFilter(Key_number, "in", billList.keySet()));
            }
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"showcards"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodata"});
        bizObjs = MyBizObjExtUtils.loadBizObjList(filters);
        // Existing rows are cleared before the empty check. A filter that matches nothing
        // therefore leaves an empty card entry.
        this.getModel().deleteEntryData(Key_EntryEntity);

        if (bizObjs == null || bizObjs.isEmpty()) {
            return;
        }

        this.renderCardEntry(bizObjs);
    }

    private List<TreeNode> getCloudAndAppNodes(List<Object> bizObjCloudData) {
        // Null input or an empty outer list gives an empty list. An empty inner pair list still
        // reaches the subsystem tree call.
        if (bizObjCloudData == null || bizObjCloudData.size() == 0)
            return new ArrayList(0);

        //<云id,应用id>
        Set<String> cloudSet = new HashSet<>();
        Set<String> appSet = new HashSet<>();
        ArrayList<HashMap<String, String>> cloudAndAppList = (ArrayList) bizObjCloudData.get(0);
        // Collects the distinct cloud ids and app ids separately. The pairing between them is not
        // kept, and the subsystem tree decides which apps sit under which cloud.
        for (HashMap<String, String> map : cloudAndAppList) {
            cloudSet.add(map.get("fbizcloudid"));
            appSet.add(map.get("fappid"));
        }

        String[] cloudArray = null;
        String[] appArray = null;
        // An empty set leaves its array null rather than zero-length, and the null is passed on to
        // getSubsysTree.
        if (cloudSet.size() > 0) {
            cloudArray = new String[cloudSet.size()];
            cloudArray = cloudSet.toArray(cloudArray);
        }
        if (appSet.size() > 0) {
            appArray = new String[appSet.size()];
            appArray = appSet.toArray(appArray);
        }

        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree(cloudArray, appArray, null, "app", false, false, false);
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }

        if (clouds == null) {
            return new ArrayList(0);
        }
        List<TreeNode> cloudsReslut = new ArrayList<>(clouds.size());
        Iterator cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            // Each cloud gets a fresh node with a "cloud_" id and data "cloud". A cloud with null
            // children is removed from the source list and left out of the result.
            TreeNode cloud = (TreeNode) cloudIterator.next();
            TreeNode cloudNew = new TreeNode();
            cloudNew.setText(cloud.getText());
            String cloudNodeId = "cloud_" + cloud.getId();
            cloudNew.setId(cloudNodeId);
            cloudNew.setData("cloud");
            List<TreeNode> apps = cloud.getChildren();
            if (apps == null) {
                cloudIterator.remove();
                continue;
            }

            cloudNew.setChildren(new ArrayList<>());
            // The app nodes are reused rather than copied. Their ids are rewritten in place to
            // "app_" plus the old id, and their parent is set to the prefixed cloud id, so "7"
            // under cloud "3" becomes "app_7" with parent "cloud_3".
            for (TreeNode app : apps) {
                TreeNode appNew = app;
                String appNodeId = "app_" + app.getId();
                appNew.setId(appNodeId);
                appNew.setParentid(cloudNodeId);
                appNew.setData("app");
                cloudNew.addChild(appNew);
            }

            cloudsReslut.add(cloudNew);
        }

        return cloudsReslut;
    }


    protected void markTargetPage(String bizCloudId, String bizAppId) {
        if (StringUtils.isNotBlank(bizCloudId)) {
            TreeView tView = (TreeView) this.getControl(Key_TreeView);
            // Looks up the node by the given id and makes it the cached current node, so later
            // searches and refreshes use this cloud.
            TreeNode node = this.getRootNode().getTreeNode(bizCloudId, 10);
            tView.focusNode(node);
            this.getPageCache().put(CacheId_CurrNode, bizCloudId);
        }
        if (StringUtils.isNotBlank(bizAppId)) {
            this.getPageCache().get(CacheId_CurrView);
            EntryGrid grid = this.<EntryGrid>getControl(Key_EntryEntity);
            // The app id is compared with each row's fid column. When no row matches, -1 is passed
            // to selectRows.
            int rowIndex = this.findRowById(Key_EntryEntity, bizAppId);
            grid.selectRows(rowIndex, true);
        }
    }


    private int findRowById(String entryEntityKey, String bizAppId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
        String idKey = Key_Fid;
        // Linear scan in row order. The first row whose fid equals the given id wins, and -1 means
        // no row matched.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject info = entryEntity.get(i);
            if (bizAppId.equals(info.getString(idKey))) {
                return i;
            }
        }
        return -1;
    }

    private void renderCardEntry(Map<Object, DynamicObject> bizObjs) {
        Set<Object> allKeys = new HashSet<>(16);
        allKeys.addAll(bizObjs.keySet());

        // One entry row is created for each map entry, and the rows are filled in the map's
        // iteration order.
        int rowCount = allKeys.size();
        this.getModel().batchCreateNewEntryRow("entryentity", rowCount);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        EntryGrid entryGrid = (EntryGrid) this.getControl(Key_EntryEntity);
        for (Map.Entry<Object, DynamicObject> entry : bizObjs.entrySet()) {
            DynamicObject app = entry.getValue();
            DynamicObject row = entryEntity.get(index);
            // renderCardRow fills the row from the loaded extension object and sets which buttons
            // and icons are visible on the card at the same index.
            this.renderCardRow(row, app, entryGrid, index);
            ++index;
        }
        // A single view update after all rows are filled pushes the whole entry to the client.
        this.getView().updateView("entryentity");

    }

    private void renderCardRow(DynamicObject row, DynamicObject app, EntryGrid entryGrid, int index) {

        // The status picks seven flags: test, publish, delete and refresh buttons, then
        // to-be-tested, to-be-published and published icons. For example, TOBETEST shows test,
        // delete and the to-be-tested icon. A status outside the four cases leaves visibility as
        // it was.
        int deployStatus = app.getInt("status");
        if (deployStatus == BizObjExtStatusEnum.INIT.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, false, true, false,
                    false, false, false);
        } else if (deployStatus == BizObjExtStatusEnum.TOBETEST.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, true, false, true, false,
                    true, false, false);

        } else if (deployStatus == BizObjExtStatusEnum.TOBEPUBLISH.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, true, true, false,
                    false, true, false);

        } else if (deployStatus == BizObjExtStatusEnum.PUBLISHED.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, false, false, true,
                    false, false, true);
        }

        /**
         * 云 / 应用
         */
        DynamicObject cloud = app.getDynamicObject(Key_BizCloud);
        // A missing cloud or app becomes the text "null" in the combined label. For example, a
        // cloud named "Finance" with no app gives "Finance/null".
        String cloudName = cloud == null ? null : cloud.getString("name");
        row.set(Key_CardId, app.getString("id"));
        row.set(Key_Fid, app.getString("id"));
        row.set(Key_BizAppID, app.getString("bizapp_id"));
        DynamicObject bizApp = app.getDynamicObject(Key_bizapp);
        String appName = bizApp == null ? null : bizApp.getString("name");
        row.set(Key_BizCloudAppName, cloudName + "/" + appName);

        QFilter[] formMetaFilters = null;
        // Looks up the form metadata by the extension's number to get the display name. If several
        // rows match, the last one sets the card name; if none match, the card name is left unset.
        QFilter appRelFormFilter = new QFilter("number", "in", app.getString("number"));
        formMetaFilters = new QFilter[]{appRelFormFilter};
        String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid,createdate,modifydate,modifierid,masterid,isextended,isinherit,enabled";
        try (DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, formMetaFilters, "number asc")) {

            Iterator<Row> iter = formMetaDataSet.iterator();
            while (iter.hasNext()) {
                Row row1 = iter.next();
                String name = row1.getString("name");
                String fnumber = "(" + app.getString("number") + ")";
                row.set(Key_CardName, name + fnumber);
            }
            // Both renderers store the status in the cardstatus column, and the status sort and
            // orderChangeRenderCardRow read it from there.
            row.set(Key_CardStatus, deployStatus);
        }

        // Any model type other than bill or base data is labelled as a layout, which covers the
        // LayOutModel value that saveImportExt writes.
        if ("BillFormModel".equals(app.getString(Key_modeltype))) {
            row.set(Key_ModelTypeName, ResManager.loadKDString("单据", "MyBizObjExtList_2", SYSTEM_TYPE));
        } else if ("BaseFormModel".equals(app.getString(Key_modeltype))) {
            row.set(Key_ModelTypeName, ResManager.loadKDString("基础资料", "MyBizObjExtList_3", SYSTEM_TYPE));
        } else {
            row.set(Key_ModelTypeName, ResManager.loadKDString("布局", "MyBizObjExtList_4", SYSTEM_TYPE));
        }
        if (app.getDynamicObject(Key_modifier) != null) {
            row.set(Key_modifier, app.getDynamicObject(Key_modifier).get(2));
        } else {
            row.set(Key_modifier, "");
        }

        // The modify date is stored as formatted text. Because the pattern is fixed-width and runs
        // from year to second, sorting these strings also sorts them by time.
        row.set(Key_modifydate, DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(app.getDate(Key_modifydate)));
        row.set(Key_Fnumber,app.getString(Key_number));
        row.set(Key_modeltype,app.getString(Key_modeltype));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the sort selector are handled. The default, and any unrecognized value,
        // sorts by modify date descending.
        if ("orderbyfield".equalsIgnoreCase(e.getProperty().getName())) {

            /**
             * 修改日期
             */
            String orderExpr = "modifydate,desc";
            String orderby = (String) this.getModel().getValue("orderbyfield");
            if(!"default".equals(orderby)){
                //模型类型
                if("modeltypeorder".equals(orderby)){
                    orderExpr = "modeltype,asc";
                }
                //状态
                if("statusorder".equals(orderby)){
                    orderExpr = "cardstatus,asc";
                }
                //修改人
                if("modifierorder".equals(orderby)){
                    orderExpr = "modifier,asc";
                }
            }


            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(Key_EntryEntity);
            if(entryentity == null || (entryentity!= null && entryentity.size() == 0)){
                return;
            }
            // The expression holds the column and the direction; for example, "modeltype,asc"
            // splits into ["modeltype", "asc"]. The column values are compared as strings, and the
            // comparator negates the result for any direction other than "asc".
            final String[] orderBys = orderExpr.split(",");
            entryentity.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    int result= 0;
                    String one = "";
                    String two = "";

                    one = o1.getString(orderBys[0]);
                    two = o2.getString(orderBys[0]);
                    result= one.compareTo(two);
                    if(result!= 0)
                        if(!orderBys[1].equals("asc")) result= -1*result;
                    return result;
                }
            });
            // The sorted rows are copied into freshly created rows. Visibility of each card's
            // buttons and icons follows the new index.
            this.renderCardEntry(entryentity);
        }


    }


    private void orderChangeRenderCardRow(DynamicObject row, DynamicObject app, EntryGrid entryGrid, int index) {

        // Reads from an existing card row instead of an extension object, so status and names come
        // from the card columns that renderCardRow wrote earlier.
        int deployStatus = app.getInt("cardstatus");
        if (deployStatus == BizObjExtStatusEnum.INIT.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, false, true, false,
                    false, false, false);
        } else if (deployStatus == BizObjExtStatusEnum.TOBETEST.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, true, false, true, false,
                    true, false, false);

        } else if (deployStatus == BizObjExtStatusEnum.TOBEPUBLISH.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, true, true, false,
                    false, true, false);

        } else if (deployStatus == BizObjExtStatusEnum.PUBLISHED.value) {
            setIconButtonVisible((CardEntry) entryGrid, index, false, false, false, true,
                    false, false, true);
        }

        /**
         * 云 / 应用
         */

        row.set(Key_BizAppID, app.getString(Key_BizAppID));
        row.set(Key_CardId, app.getString(Key_CardId));
        row.set(Key_CardStatus, deployStatus);
        row.set(Key_modeltype, app.getString(Key_modeltype));
        row.set(Key_ModelTypeName, app.getString(Key_ModelTypeName));
        row.set(Key_CardName, app.getString(Key_CardName));
        row.set(Key_modifier, app.getString(Key_modifier));

        row.set(Key_modifydate, app.getString(Key_modifydate));
        row.set(Key_Fid, app.getString(Key_Fid));
        row.set(Key_Fnumber,app.getString("Fnumber"));
        row.set(Key_BizCloudAppName, app.getString(Key_BizCloudAppName));


    }

    private static void setIconButtonVisible(CardEntry entryGrid, int index, boolean testButtonBoolean, boolean publishButtonBoolean, boolean deleteButtonBoolean, boolean refreshButtonBoolean,
                                             boolean toBeTestIconBoolean, boolean toBePublishIconBoolean, boolean publishedIcon) {
        // Each flag maps to one child control of the card at the given row index, and the seven
        // calls cover every button and icon that the status logic controls.
        entryGrid.setChildVisible(testButtonBoolean, index, new String[]{Key_TestButton});
        entryGrid.setChildVisible(publishButtonBoolean, index, new String[]{Key_PublishButton});
        entryGrid.setChildVisible(deleteButtonBoolean, index, new String[]{Key_DeleteButton});
        entryGrid.setChildVisible(refreshButtonBoolean, index, new String[]{Key_RefreshButton});
        entryGrid.setChildVisible(toBeTestIconBoolean, index, new String[]{Key_ToBeTestIcon});
        entryGrid.setChildVisible(toBePublishIconBoolean, index, new String[]{Key_ToBePublishIcon});
        entryGrid.setChildVisible(publishedIcon, index, new String[]{Key_PublishedIcon});
    }

    private void renderCardEntry(DynamicObjectCollection dynamicObjectCollection) {
        int rowCount = dynamicObjectCollection.size();
        // The rows are copied into a plain list before deleteEntryData runs, so the loop below
        // reads the sorted objects from a list that clearing the entry does not touch.
        List<DynamicObject> dynamicObjectList = new ArrayList(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            dynamicObjectList.add(dynamicObject);
        }
        this.getModel().deleteEntryData(Key_EntryEntity);
        this.getModel().batchCreateNewEntryRow("entryentity", rowCount);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        EntryGrid entryGrid = (EntryGrid) this.getControl(Key_EntryEntity);
        for (DynamicObject dynamicObject : dynamicObjectList) {
            DynamicObject app = dynamicObject;
            DynamicObject row = entryEntity.get(index);
            this.orderChangeRenderCardRow(row, app, entryGrid, index);
            ++index;
        }
        this.getView().updateView("entryentity");
    }

    private List<TreeNode> getAllCloudAndAppForSearch(String searchText) {
        List<Object> bizObjCloudData = this.getBizObjCloudData();
        List<TreeNode> clouds = this.getCloudAndAppNodes(bizObjCloudData);
        List<TreeNode> searchResultCloudAndApp = new ArrayList(10);
        // Blank text returns the full tree. Otherwise the match is a case-sensitive substring test
        // on node text.
        if (StringUtils.isBlank(searchText)) {
            return clouds;
        }
        for (TreeNode node : clouds) {
            String name = node.getText();
            if (StringUtils.isBlank(name)) continue;
            // A cloud whose name matches is kept with all its apps. Otherwise only its matching
            // apps are kept, and the cloud is dropped when none match. For example, "Fin" keeps
            // cloud "Finance" whole, while cloud "Ops" keeps only its app "Fin Report".
            if (name.contains(searchText)) {
                searchResultCloudAndApp.add(node);
            } else if (node.getChildren().size() > 0) {
                List<TreeNode> cloudChildNode = new ArrayList(10);
                for (TreeNode appNode : node.getChildren()) {
                    String appName = appNode.getText();
                    if (StringUtils.isBlank(appName) || !appName.contains(searchText)) continue;
                    cloudChildNode.add(appNode);
                }
                if (cloudChildNode.size() > 0) {
                    node.getChildren().clear();
                    node.setChildren(cloudChildNode);
                    searchResultCloudAndApp.add(node);
                }
            }
        }
        return searchResultCloudAndApp;
    }

    /**
     * Switches the page into the empty state: the tree, cards and no-data panels are hidden and
     * the empty-state panel is shown.
     */
    private void showEmptyTip() {
        Label maintip = (Label) this.getControl("mainemptytip");
        maintip.setText(ResManager.loadKDString("暂无数据，请先 ", "MyBizObjExtList_5", SYSTEM_TYPE));
        this.getView().setVisible(Boolean.FALSE, new String[]{Key_TreeView});
        this.getView().setVisible(Boolean.FALSE, new String[]{"showcards"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"showifempty"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodata"});
    }

    /**
     * 重新刷新左侧树形和右侧单据体
     */
    public void refreshTreeAndCard(String fid) {
        // Rebuilds the tree from the database and resets the current node to "", so the cards
        // reload unfiltered before the given card is selected.
        TreeNode rootNode = this.buildTreeNodes(null);
        TreeView tView = this.<TreeView>getControl(Key_TreeView);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);
        tView.updateNode(rootNode);

        if (rootNode.getChildren() != null && rootNode.getChildren().size() > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"showifempty"});
            this.getView().setVisible(Boolean.TRUE, new String[]{Key_TreeView});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showcards"});
            // Clearing the cached node makes later refreshes of the selected node load every
            // extension, matching the focused root.
            this.getPageCache().put(CacheId_CurrNode, "");
            this.refreshView("", "", "");
        } else {
            this.showEmptyTip();
        }

        this.getView().setVisible(true, new String[]{"entryentity"});

        if (StringUtils.isNotBlank(fid)) {
            this.markTargetCard(fid);
        }
    }


    /**
     * 刷新树形和卡片，并按当前选中节点刷新卡片
     */
    public void refreshSelectedNode() {
        // Unlike refreshTreeAndCard, this keeps the cached current node and reloads its cards, and
        // afterwards reselects the cloud and app passed in at open time.
        TreeNode rootNode = this.buildTreeNodes(null);
        TreeView tView = this.<TreeView>getControl(Key_TreeView);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);
        tView.updateNode(rootNode);
        String bizCloudId = (String) this.getView().getFormShowParameter().getCustomParam("bizcloudId");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");

        // Like the other refresh paths, this one checks for null children. An empty tree built
        // from the no-data branch shows the empty tip.
        if (rootNode.getChildren() != null && rootNode.getChildren().size() > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"showifempty"});
            this.getView().setVisible(Boolean.TRUE, new String[]{Key_TreeView});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showcards"});
            String currNodeId = this.getPageCache().get(CacheId_CurrNode);
            this.refreshView(currNodeId, "", "");
        } else {
            this.showEmptyTip();
        }
        this.getView().setVisible(true, new String[]{"entryentity"});

        if (StringUtils.isNotBlank(bizAppId)) {
            this.markTargetPage(bizCloudId, bizAppId);
        }
    }

    /**
     * 重新加载指定的扩展表单
     *
     * @param id 扩展表单id
     */
    public void reloadForm(String id) {
        //1、校验表单id和状态
        //2、查询对应源表单
        //3、新建扩展表单数据（基础配置、业务单元、应用）
        //4、删除原扩展表单数据
        log.info("开始重新加载单据，单据Id={}", id);
        // Reload flow: validate the record, find the newest form in the chain, skip the reload if
        // the record already points at it, then save a new extension in place of the old one.
        DynamicObject dynamicObject = this.validateForm(id);
        if (dynamicObject == null)
            return;
        String number = dynamicObject.getString("number");
        BillModel lastExtBill = this.getLastExtId(number);
        if (lastExtBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询扩展单据异常，请核对数据。", "MyBizObjExtList_6", SYSTEM_TYPE));
            log.error("查询单据的最后一个平行扩展单据为空。请检查数据。fid={},number={}", id, number);
            return;
        }
        // The extension record's id equals the form id that was saved for it, so a match here
        // means no newer form exists in the inheritance chain.
        if (id.equals(lastExtBill.getFid())) {
            this.getView().showTipNotification(ResManager.loadKDString("此对象已是最新数据，无需重新加载。", "MyBizObjExtList_7"
                    , SYSTEM_TYPE));
            return;
        }
        //查询单据原元数据
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
        if (formMeta == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到查询单据元数据信息。", "MyBizObjExtList_8", SYSTEM_TYPE));
            log.warn("未获取到单据number的相关数据。单据number：{}", number);
            return;
        }

        // Runs in reload mode, which deletes the old extension record by number before writing the
        // new one, all inside one transaction.
        this.saveFormAndBindForm(formMeta, true);
        this.refreshSelectedNodeData();

        this.getView().showSuccessNotification(ResManager.loadKDString("重新加载成功。", "MyBizObjExtList_10", SYSTEM_TYPE));
    }

    private DynamicObject validateForm(String id) {
        if (StringUtils.isBlank(id)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "MyBizObjExtList_15", SYSTEM_TYPE));
            log.error("重新加载扩展单据失败，未获取到单据的fid。");
            return null;
        }
        // Reads only number and status. The number links the record to its source form in every
        // later step.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EXT_ENTITY_NAME, "number,status"
                , new QFilter[]{new QFilter("id", "=", id)});

        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取扩展单据为空。", "MyBizObjExtList_16", SYSTEM_TYPE));
            log.error("重新加载扩展单据失败，根据重载的fid未在bos_bizextmeta实体中查询到相关数据。fid={}", id);
            return null;
        }
        String status = dynamicObject.getString("status");
        return dynamicObject;
    }

    protected List<String> selectImportedFormNumber() {
        // Returns every number in t_meta_bizobj_ext without DISTINCT, so a number can appear more
        // than once.
        String sql = "SELECT fnumber FROM t_meta_bizobj_ext ";
        ResultSetHandler<List<String>> action = rs -> {
            List<String> tempNumberList = new ArrayList(10);
            while (rs.next()) {
                tempNumberList.add(rs.getString("fnumber"));
            }
            return tempNumberList;
        };
        return DB.query(DBRoute.meta, sql, action);
    }

    /**
     * 保存选择的对象
     */
    protected void saveSelectData(ClosedCallBackEvent evn) {
        // Returns silently when the selection dialog is cancelled or nothing is selected. Only the
        // first selected row is imported.
        if (evn.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evn.getReturnData();
        int[] rowKeys = selectedRows.getRowKeys();
        if (rowKeys.length == 0) {
            return;
        }
        String fid = (String) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject formData = BusinessDataServiceHelper.loadSingleFromCache(fid, "bos_formmeta");

        if (formData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到查询单据元数据信息。", "MyBizObjExtList_8", SYSTEM_TYPE));
            log.warn("未获取到单据number的相关数据。单据Id：{}", fid);
            return;
        }
        String number = formData.getString("number");

        // Each form number can be imported once. Reload removes the old record by number before
        // saving the new one, which keeps a single record per number.
        if (QueryServiceHelper.exists(EXT_ENTITY_NAME, new QFilter[]{new QFilter("number", "=", number)})) {
            log.warn("该业务对象已经被导入过。{}", fid);
            this.getView().showTipNotification(ResManager.loadKDString("该业务对象已经被导入过。", "MyBizObjExtList_13", SYSTEM_TYPE));
            return;
        }

        this.saveFormAndBindForm(formData, false);
        // The form's primary key is passed on to select the matching card after the tree and cards
        // are rebuilt.
        this.refreshTreeAndCard(fid);

        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "MyBizObjExtList_0"
                , SYSTEM_TYPE));
    }

    private void saveFormAndBindForm(DynamicObject data, boolean isReload) {
        String number = data.getString("number");
        // The new extension inherits from the last form in the chain: its form id becomes the
        // parent, and its unit id and entity id are reused.
        BillModel billModel = this.getLastExtId(number);
        String oriUnitId = billModel.getUnitId();
        String extBizAppId = data.getString("bizappid");
        String oriFormId = billModel.getFid();
        String modelType = data.getString("modeltype");
        String parentEntityId = billModel.getEntityId();
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // The extension number is derived from the number of the last form in the chain, not from
        // the imported number, and checked for uniqueness.
        String extPageNumber = this.getDefaultExtNumber(billModel.getNumber(), metaDataUtil);
        String extPageName = data.getString("name");
        // Clears the model's changed flag before saving.
        this.getModel().setDataChanged(false);

        Map<String, Object> map = new HashMap();
        map.put("bizunitid", oriUnitId);
        map.put("name", extPageName);
        map.put("id", extPageNumber);
        map.put("modelType", modelType);
        map.put("parentId", oriFormId);
        map.put("devType", "2");
        map.put("subSysId", 99);

        // An entity id is passed only when the parent form's entity differs from its own id and
        // the model is not a print model.
        if (!parentEntityId.equals(oriFormId) && !"PrintModel".equals(modelType)) {
            map.put("entityId", parentEntityId);
        }
        Map<String, Object> save = new HashMap();

        // App creation, metadata save, unit relation, optional removal and the extension record
        // share one transaction. Any exception marks it for rollback and is rethrown to the
        // caller.
        try (TXHandle ch = TX.required("mdl_BizObjImportPlugin_saveFormAndBindForm")) {
            try {
                //——创建对应的扩展应用
                extBizAppId = this.selectOrMakeExtApp(extBizAppId);
                map.put("bizappid", extBizAppId);
                //根据元数据的相关基础信息，创建其元数据
                Map<String, Object> content = metaDataUtil.createBlankModel(map);
                content.put("isDeveloper", true);
                boolean isLayout = false;
                if (content.containsKey("formmeta")) {
                    Map<String, Object> formdata = (Map) content.get("formmeta");
                    String entityId = (String) formdata.get("EntityId");
                    String fid = (String) formdata.get("Id");
                    // The new form counts as a layout when its entity id is non-empty and differs
                    // from its own id, and saveImportExt then records the model type as
                    // LayOutModel.
                    isLayout = StringUtils.isNotEmpty(entityId) && !entityId.equals(fid);
                }
                //保存元数据到元数据库
                save = this.saveMetadata(content);
                // A missing success flag counts as success. On failure the message and the joined
                // error texts become "message:errors", or just the errors when the message is
                // empty.
                if (save.get("success") != null && !(Boolean) save.get("success")) {
                    String msg = (String) save.get("message");
                    List<ErrorInfo> errorInfos = (List) save.get("errors");
                    String errors = this.buildErrMsg(errorInfos);

                    if (StringUtils.isEmpty(msg)) {
                        msg = errors;
                    } else {
                        msg = msg + ":" + errors;
                    }
                    log.error("保存扩展页面失败,message:{}", msg);
                    throw new KDBizException(msg);
                }
                //保存应用与业务单元、单据关联
                String formId = (String) content.get("id");
                // Links the extension app, the original business unit and the new form id in the
                // unit-to-form relation entity.
                DynamicObject newUnitrelform = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                newUnitrelform.set("bizapp", extBizAppId);
                newUnitrelform.set("bizunit", oriUnitId);
                newUnitrelform.set("form", formId);
                MainEntityType unitrelformEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[]{newUnitrelform});

                if (isReload) {
                    //重新加载时，删除原扩展实例
                    boolean isSuccess = this.removeExt(number);
                    if (!isSuccess) {
                        log.error("重新加载时，删除扩展表的数据异常。单据number={}", number);
                        throw new KDBizException(ResManager.loadKDString("原单删除异常，详情请查看日志。", "MyBizObjExtList_11", SYSTEM_TYPE));
                    }
                }
                //保存扩展表实例数据
                this.saveImportExt(data, billModel.getFid(), formId, isLayout, extBizAppId);
            } catch (Exception exp) {
                ch.markRollback();
                throw exp;
            }
        }

    }

    private String buildErrMsg(List<ErrorInfo> errorList) {
        List<String> list = new ArrayList(10);
        // Concatenates the error texts without separators and then changes each ideographic full
        // stop to a full-width comma, except the final character. For example, two sentences join
        // as "A，B。".
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (String c : list) {
            str.append(c);
        }
        for (int i = 0; i < str.length() - 1; ++i) {
            if (str.charAt(i) == '\u3002') {
                str.setCharAt(i, '\uff0c');
            }
        }
        return str.toString();
    }

    private Map<String, Object> saveMetadata(Map<String, Object> content) {
        // Uses the standard designer save path, but the writer's plugin leaves saveRuntimeMeta
        // empty, so only that step of the save does nothing.
        DesignerData designerData = new DesignerData() {
            protected MetadataWriter getMetadataWriter(String modelType) {
                return new MetadataWriter(modelType) {
                    public Map<String, Object> save(Boolean isDraft, AbstractMetadata... metadatas) {
                        // The plugin is replaced before super.save runs, so the save uses this
                        // no-op plugin.
                        this.plugIn = new FormmetaDaoPlugin() {
                            public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
                            }
                        };
                        return super.save(isDraft, metadatas);
                    }
                };
            }
        };
        return designerData.save(content);
    }

    private boolean removeExt(String number) {
        // Deletes every extension record with the number. The result is true when at least one row
        // was removed.
        int result = DeleteServiceHelper.delete(EXT_ENTITY_NAME, new QFilter[]{new QFilter("number", "=", number)});
        return result > 0;
    }

    private String selectOrMakeExtApp(String extBizAppId) {
        /** 根据应用id和当前ISV号获取应用扩展，如果没有获取到，根据父应用，生成新的扩展应用；
         * 获取到多个时，取继承路径最长的一个
         */
        QFilter parentFilter = new QFilter("masterid", "=", extBizAppId);
        QFilter isvFilter = new QFilter("isv", "=", ISVService.getISVInfo().getId());
        QFilter[] filters = {parentFilter, isvFilter};

        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", filters);

        // When the current ISV has no extension of the app, the parent app object is turned into a
        // new one: a generated id, the parent as parentid, the parent appended to inheritpath,
        // type "2" and number plus "_pdext".
        if (dynamicObjectMap.isEmpty()) {
            DynamicObject parentApp = BusinessDataServiceHelper.loadSingleFromCache(extBizAppId, "bos_devportal_bizapp");
            String parentId = parentApp.getString("id");
            extBizAppId = ID.genStringId();
            parentApp.set("parentid", parentId);
            // Keeps the existing master id when there is one, so every extension in a chain points
            // at the same root app.
            parentApp.set("masterid", StringUtils.isBlank(parentApp.get("masterid")) ? parentId : parentApp.get("masterid"));
            parentApp.set("inheritpath", parentApp.get("inheritpath") + "," + parentId);
            parentApp.set("type", "2");
            parentApp.set("id", extBizAppId);
            parentApp.set("number", parentApp.getString("number")+"_pdext");
            parentApp.set("type","2");

            AppMetadata appMetadata = AppMetaServiceHelper.getAppMetadata(parentApp);
            AppWriter appWrite = new AppWriter();
            Map<String, Object> result = appWrite.save(appMetadata);
            if (!"true".equalsIgnoreCase(result.get(KEY_SUCCESS).toString())) {
                log.error("查询或者生成默认扩展应用失败。应用id={}", extBizAppId);
                throw new KDBizException(result.get("message") + "");
            }
            // Clears the cached app lists for all users after the new extension app is saved.
            PermissionServiceHelper.clearAllUserAppCache();
        } else {
            String[] inheritPaths = new String[0];
            for (DynamicObject dyn : dynamicObjectMap.values()) {
                // Picks the candidate with the most comma-separated segments in inheritpath. For
                // example, "a,b,c" beats "a,b", and on a tie the first one seen is kept.
                if (dyn.getString("inheritpath").split(",").length > inheritPaths.length) {
                    extBizAppId = dyn.getString("id");
                    inheritPaths = dyn.getString("inheritpath").split(",");
                }
            }
        }
        return extBizAppId;
    }

    /**
     * 生成默认扩展编码，长度不超过25
     *
     * @param number      原number
     * @param metaDataUtil 元数据工具类
     * @return 唯一标识
     */
    private String getDefaultExtNumber(String number, MetaDataUtil metaDataUtil) {
        // Appends the suffix and cuts the number to 25 characters. Each retry replaces the last
        // character with a single digit, so the length never grows.
        number = number + "_pdext";
        if (number.length() > 25) {
            number = number.substring(0, 25);
        }
        for (int index = 1; ; ) {
            boolean exists = metaDataUtil.checkNumber(number);
            if (!exists) {
                log.info("第{}次尝试自动生成唯一编码成功,number={},", index, number);
                break;
            }
            log.info("第{}次尝试自动生成唯一编码失败,number={},", index, number);
            if (index >= 10) {
                log.error("尝试10生成编码失败，取消尝试。");
                throw new KDBizException(ResManager.loadKDString("生成默认编码失败，详情请检查日志。", "MyBizObjExtList_12"
                        , SYSTEM_TYPE));
            }
            // Tries "x_pdext", then "x_pdex1" through "x_pdex9". After the tenth existing number
            // the method throws, so at most ten numbers are checked.
            number = number.substring(0, number.length() - 1) + (index++);
        }

        return number;
    }

    private void saveImportExt(DynamicObject data, String parentId, String fid, Boolean isLayout
            , String extBizAppId) {
        //保存扩展实体中的数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EXT_ENTITY_NAME);
        String bizappid = data.getString("bizappid");
        // Cloud and app come from the imported form's own app, not from the extension app. A
        // missing app throws and rolls back the surrounding transaction.
        DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter[]{new QFilter("id", "=", bizappid)});
        if (appObj == null) {
            log.error("获取应用对应云信息异常。应用id:{}", bizappid);
            throw new KDBizException(ResManager.loadKDString("获取应用对应云信息异常。", "MyBizObjExtList_14", SYSTEM_TYPE));
        }
        String cloudId = appObj.getString("bizcloud.id");
        // The record id is the id of the new extension form. findRowById and reloadForm compare
        // against this value.
        dynamicObject.set("id", fid);
        dynamicObject.set("status", "0");
        dynamicObject.set("number", data.getString("number"));
        dynamicObject.set("bizcloud", cloudId);
        // App and master id both use the app's master id, or the app id when that is blank, so the
        // tree groups extensions under the root app.
        dynamicObject.set("bizapp", StringUtils.isBlank(appObj.getString("masterid")) ? bizappid : appObj.getString("masterid"));
        dynamicObject.set("masterid", StringUtils.isBlank(appObj.getString("masterid")) ? bizappid : appObj.getString("masterid"));

        dynamicObject.set("parentid", parentId);
        dynamicObject.set("modeltype", isLayout ? "LayOutModel" : data.getString("modeltype"));
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private BillModel getLastExtId(String number) {
        //根据number查询masterid
        String masterId = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        // The same master id fills both placeholders (type 12 is VARCHAR) and matches the base
        // form and its extensions. Each row overwrites the model, so the row whose inheritpath
        // sorts last is returned.
        String sql = "select a.fid,a.fnumber,b.fbizunitid,a.fentityid  from t_meta_formdesign a \n left join t_meta_bizunitrelform b  on a.fid=b.fformid \n where (a.fmasterid  =? or a.fid = ?) order by a.finheritpath ";
        SqlParameter[] parameter = {new SqlParameter("masterid", 12, masterId),
                new SqlParameter("masterid", 12, masterId)};
        BillModel billModel = new BillModel();
        return DB.query(DBRoute.meta, sql, parameter, rs -> {
            while (rs.next()) {
                billModel.setFid(rs.getString("fid"));
                billModel.setNumber(rs.getString("fnumber"));
                billModel.setUnitId(rs.getString("fbizunitid"));
                billModel.setEntityId(rs.getString("fentityid"));
            }
            return billModel;
        });
    }

    /**
     * 判断当前ISV是否为空
     *
     * @return true：为空；false：不为空
     */
    public Boolean isNotExist() {
        String currentIsv = ISVService.getISVInfo().getId();
        // True when the current ISV id is blank.
        return StringUtils.isBlank(currentIsv) ? true : false;

    }

    public void refreshSelectedNodeData() {
        // Reloads the cards for the cached node without rebuilding the tree.
        String currNodeId = this.getPageCache().get(CacheId_CurrNode);
        this.refreshView(currNodeId, "", "");
    }

    protected void markTargetCard(String fId) {
        if (StringUtils.isNotBlank(fId)) {
            this.getPageCache().get(CacheId_CurrView);
            EntryGrid grid = this.<EntryGrid>getControl(Key_EntryEntity);
            // Selects the card whose fid column equals the given id, passing -1 when no card
            // matches.
            int rowIndex = this.findRowById(Key_EntryEntity, fId);
            grid.selectRows(rowIndex, true);
        }
    }

    /**
     * 当触发检索时，清空排序规则值。
     */
    public void sortOrderChangeToDefault(){
        // Resets the sort selector to "default" only when it holds some other value, so later card
        // refreshes render in the default order.
        String orderby = (String) this.getModel().getValue("orderbyfield");
        if(!"default".equals(orderby)){
            this.getModel().setValue("orderbyfield", "default");
        }
    }
}
