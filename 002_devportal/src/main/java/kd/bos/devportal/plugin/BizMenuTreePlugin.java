/*
 * Lets the user walk a tree of published clouds, then apps, first-level menus and second-level
 * menus, pick an app or menu row in a grid, and send that row's data map to the parent view.
 * afterCreateNewData draws the root node with one node per cloud and lists the clouds in the grid.
 * A tree click or expansion goes through queryTreeNodeChildren, which loads the node's children
 * and writes their data to the page cache under NODE_CACHE, keyed by tree id. treeNodeClick copies
 * that map to ENTRY_CACHE and lists the children in the grid. click then rebuilds the key for the
 * focused row, reads the map from ENTRY_CACHE and returns it.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class BizMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, TreeNodeQueryListener {

    /**
     * Page-cache key for the JSON map written by the last node expansion: child tree id mapped to
     * the data that confirm would return for that child.
     */
    public static final String NODE_CACHE = "node_cache";
    /**
     * Page-cache key for a copy of NODE_CACHE, taken when a node click fills the grid.
     * queryTreeNodeChildren also runs on a plain tree expansion and overwrites NODE_CACHE, so
     * confirm reads this copy to keep its lookups in step with the rows on screen.
     */
    private static final String ENTRY_CACHE = "entry_cache";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String MENU_TREE = "menutreeview";
    private static final String MENU_ENTRY_ENTITY = "menuentryentity";

    private static final String ALL_MENUS = "allmenus";

    private static final String CLOUD_NODE = "cloudnode";

    private static final String APP_NODE = "appnode";

    private static final String FIRST_MENU_NODE = "firmenunode";

    private static final String SECOND_MENU_NODE = "secmenunode";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_TREE_ID = "treeid";

    /**
     * Suffix added to a cloud id to form its tree node id, e.g. cloud "100" becomes
     * "100_bizcldid"; BIZ_CLOUD_ID is the same text without the underscore and is the one used in
     * endsWith checks.
     */
    private static final String KEY_BIZCLDID = "_bizcldid";

    private static final String CLOUD_ID = "cloudid";
    private static final String CLOUD_NUMBER = "cloudnumber";
    private static final String CLOUD_NAME = "cloudname";

    private static final String APP_ID = "appid";
    private static final String APP_NUMBER = "appnumber";
    private static final String APP_NAME = "appname";
    /**
     * Suffix added to an app id to form its tree node id and its cache key, e.g. app "200" becomes
     * "200_bizappid".
     */
    private static final String KEY_BIZ_APPID = "_bizappid";

    private static final String KEY_LEVEL = "level";
    private static final String KEY_LEVEL_TYPE = "leveltype";
    private static final String PAGE_NUM = "pagenum";

    private static final String MENU_ID = "menuid";
    private static final String MENU_NAME = "menuname";
    private static final String MENU_NUMBER = "menunumber";

    private static final String MENU_ID_2 = "menuid2";
    private static final String MENU_NAME_2 = "menuname2";
    private static final String MENU_NUMBER_2 = "menunumber2";

    private static final String BTN_CONFIRM = "confirm";

    private static final String REF_FORM_NUMBER = "refFormNumber";

    /**
     * Endings tested with endsWith to tell cloud and app node ids apart; menu node ids end with
     * FIRST_MENU_NODE or SECOND_MENU_NODE instead.
     */
    private static final String BIZ_CLOUD_ID = "bizcldid";
    private static final String BIZ_APP_ID = "bizappid";

    private static final Log logger = LogFactory.getLog(BizMenuTreePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The tree gets both a click and a query listener because both events reach
        // queryTreeNodeChildren; the grid row listener only raises early warnings.
        this.addClickListeners(BTN_CONFIRM);

        TreeView menuTree = this.getView().getControl(MENU_TREE);
        menuTree.addTreeNodeClickListener(this);
        menuTree.addTreeNodeQueryListener(this);

        AbstractGrid grid = this.getControl(MENU_ENTRY_ENTITY);
        grid.addRowClickListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree and the grid are built from the same cloud list, so the grid first shows one
        // row per cloud.
        renderMenuTree();
        renderEntry();
    }

    private void renderMenuTree() {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        String rootNodeTitle = ResManager.loadKDString("菜单树", "BizMenuTreePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]);
        // Root node with parent "" and id ALL_MENUS; every cloud node names ALL_MENUS as its
        // parent.
        TreeNode rootNode = new TreeNode("", ALL_MENUS, rootNodeTitle);

        List<String> clouds = getSysRuntimeCloud();

        if (clouds != null) {
            for (String cloud : clouds) {
                JSONObject appAndCloudInfo = JSONObject.parseObject(cloud);
                JSONObject cloudInfo = appAndCloudInfo.getJSONObject("cloudinfo");

                String bizCloudId = cloudInfo.getString("id");
                String bizCloudName = cloudInfo.getString("name");
                String bizCloudNumber = cloudInfo.getString("number");

                String cloudTreeId = bizCloudId + KEY_BIZCLDID;
                TreeNode cloudNode = new TreeNode(ALL_MENUS, cloudTreeId, bizCloudName);

                // An empty child list makes the cloud node show as expandable; its apps load only
                // when it is clicked or expanded.
                List<TreeNode> appNode = new ArrayList<>(10);
                cloudNode.addChildren(appNode);
                treeNodes.add(cloudNode);

            }
        }

        // The finished root, cloud nodes included, is serialized into the page cache under
        // treeNode_cache; expCloudNode reads it back to clear the children of a cloud that has no
        // published apps.
        rootNode.addChildren(treeNodes);
        TreeView menuTree = this.getView().getControl("menutreeview");
        menuTree.addNode(rootNode);
        menuTree.focusNode(rootNode);
        menuTree.showNode(ALL_MENUS);

        //缓存菜单树
        this.getPageCache().put("treeNode_cache", SerializationUtils.toJsonString(rootNode));
    }

    private void renderEntry() {
        List<String> clouds = getSysRuntimeCloud();

        IDataModel model = this.getModel();
        // Rows are cleared before the empty check, so a null or empty cloud list leaves an empty
        // grid rather than old rows.
        model.deleteEntryData(MENU_ENTRY_ENTITY);
        if (clouds == null || clouds.isEmpty()) {
            return;
        }
        // All rows are created first, then filled by index. treeid holds the raw cloud id and
        // pagenum is blank; the cloudnode level type makes confirm and entryRowClick reject these
        // rows.
        model.batchCreateNewEntryRow(MENU_ENTRY_ENTITY, clouds.size());
        for (int i = 0; i < clouds.size(); i++) {
            JSONObject appAndCloudInfo = JSONObject.parseObject(clouds.get(i));
            JSONObject cloudInfo = appAndCloudInfo.getJSONObject("cloudinfo");

            model.setValue(KEY_LEVEL, getLevelName(CLOUD_NODE), i);
            model.setValue(KEY_LEVEL_TYPE, CLOUD_NODE, i);
            model.setValue(KEY_NAME, cloudInfo.getString("name"), i);
            model.setValue(KEY_TREE_ID, cloudInfo.getString("id"), i);
            model.setValue(PAGE_NUM, "", i);
        }

    }

    /**
     * Maps a level type to its localized label for the grid's level column; any other value gives
     * "".
     */
    public String getLevelName(String level) {
        String levelName = "";
        switch (level) {
            case CLOUD_NODE:
                levelName = ResManager.loadKDString("云节点", "BizMenuTreePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                break;
            case APP_NODE:
                levelName = ResManager.loadKDString("应用节点", "BizMenuTreePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                break;
            case FIRST_MENU_NODE:
                levelName = ResManager.loadKDString("一级菜单节点", "BizMenuTreePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                break;
            case SECOND_MENU_NODE:
                levelName = ResManager.loadKDString("二级菜单节点", "BizMenuTreePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        return levelName;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Runs the same expansion as a tree query, so NODE_CACHE is rewritten for the clicked
        // node, in the branches that write it, before it is read and copied to ENTRY_CACHE.
        queryTreeNodeChildren(new TreeNodeEvent(evt.getSource(), "", nodeId));
        String nodeCache = this.getPageCache().get(NODE_CACHE);
        // The copy is made even when the value is blank, so a node with nothing cached also leaves
        // confirm nothing to look up.
        this.getPageCache().put(ENTRY_CACHE, nodeCache);
        if (!StringUtils.isNotBlank(nodeCache)) {
            //置灰实体区域
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
            return;
        }
        getView().setVisible(Boolean.TRUE, MENU_ENTRY_ENTITY);
        this.getView().setVisible(Boolean.FALSE, "showtips");

        Map<String, Map<String, Object>> nodeCacheMap = SerializationUtils.fromJsonString(nodeCache, Map.class);
        // Cloud node: the apps are fetched again from the service instead of read from the cache.
        // Each row's treeid is the raw app id, which confirm turns back into the "<id>_bizappid"
        // key that expCloudNode cached.
        if (nodeId.endsWith(BIZ_CLOUD_ID)) {
            //展示该云下应用
            String cloudId = nodeId.split("_")[0];
            List<String> appsInfo = BizAppServiceHelp.getRuntimeMainConsoleInfoByCloudId(cloudId);
            logger.info(cloudId + " : BizAppServiceHelp.getRuntimeMainConsoleInfoByCloudId(cloudId) : " + SerializationUtils.toJsonString(appsInfo));
            IDataModel model = this.getModel();
            model.deleteEntryData(MENU_ENTRY_ENTITY);
            if (appsInfo == null || appsInfo.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
                this.getView().setVisible(Boolean.TRUE, "showtips");
                return;
            }
            this.getView().setVisible(Boolean.TRUE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.FALSE, "showtips");

            model.batchCreateNewEntryRow(MENU_ENTRY_ENTITY, appsInfo.size());
            for (int i = 0; i < appsInfo.size(); i++) {
                JSONObject appInfo = JSONObject.parseObject(appsInfo.get(i));
                String bizAppId = appInfo.getString("id");
                String bizAppName = appInfo.getString("name");


                model.setValue(KEY_LEVEL, getLevelName(APP_NODE), i);
                model.setValue(KEY_LEVEL_TYPE, APP_NODE, i);
                model.setValue(KEY_NAME, bizAppName, i);
                model.setValue(KEY_TREE_ID, bizAppId, i);
                model.setValue(PAGE_NUM, "", i);
            }
        } else if (nodeId.endsWith(BIZ_APP_ID)) {
            // App node: the rows are the first-level menus that expAppNode cached, with menuid and
            // menuname supplying each row's id and name.
            setEntry(nodeCacheMap, FIRST_MENU_NODE, MENU_ID, MENU_NAME);
        } else if (nodeId.endsWith(FIRST_MENU_NODE)) {
            // First-level menu node: the rows are the second-level menus cached by expFirMenuNode.
            // They never become tree nodes and appear only here.
            setEntry(nodeCacheMap, SECOND_MENU_NODE, MENU_ID_2, MENU_NAME_2);
        }

        // Clearing the grid state drops the focus row of the previous list so it cannot point into
        // the new rows.
        AbstractGrid grid = this.getView().getControl(MENU_ENTRY_ENTITY);
        grid.clearEntryState();


    }

    /**
     * Fills the grid from cached child data, one row per map value, in the map's iteration order.
     * menuId and menuName choose which keys of each value supply treeid and name, e.g. menuid2 and
     * menuname2 for second-level menus. pagenum takes the bound form number so that confirm can
     * refuse menus that already have a page.
     */
    private void setEntry(Map<String, Map<String, Object>> nodeCacheMap, String level, String menuId, String menuName) {
        if (nodeCacheMap.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
            return;
        }
        Collection<Map<String, Object>> values = nodeCacheMap.values();
        List<Map<String, Object>> listData = new ArrayList<>(values);

        IDataModel model = this.getModel();
        model.deleteEntryData(MENU_ENTRY_ENTITY);
        if (listData.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, MENU_ENTRY_ENTITY);
        this.getView().setVisible(Boolean.FALSE, "showtips");

        model.batchCreateNewEntryRow(MENU_ENTRY_ENTITY, listData.size());
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> info = listData.get(i);
            model.setValue(KEY_LEVEL, getLevelName(level), i);
            model.setValue(KEY_LEVEL_TYPE, level, i);
            model.setValue(KEY_NAME, info.get(menuName), i);
            model.setValue(KEY_TREE_ID, info.get(menuId), i);
            model.setValue(PAGE_NUM, info.get(REF_FORM_NUMBER), i);
        }

    }

    @Override
    public void click(EventObject evt) {
        // Only the confirm button is handled; any other click returns at once.
        String key = ((Control) evt.getSource()).getKey();
        if (!BTN_CONFIRM.equalsIgnoreCase(key)) {
            return;
        }

        EntryGrid grid = (EntryGrid) getView().getControl(MENU_ENTRY_ENTITY);
        //获取当前选中所在行
        int row = grid.getEntryState().getFocusRow();

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(MENU_ENTRY_ENTITY);
        if (-1 == row || dynamicObjects == null || dynamicObjects.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BizMenuTreePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), 2000);
            return;
        }

        String id = (String) this.getModel().getValue(KEY_TREE_ID, row);
        String level = (String) this.getModel().getValue(KEY_LEVEL_TYPE, row);
        String pageNumber = (String) this.getModel().getValue(PAGE_NUM, row);

        // Cloud rows, and rows with any other level type, are rejected, so only app and menu rows
        // can be returned.
        if (!APP_NODE.equalsIgnoreCase(level) && !FIRST_MENU_NODE.equalsIgnoreCase(level) && !SECOND_MENU_NODE.equalsIgnoreCase(level)) {
            getView().showTipNotification((ResManager.loadKDString("请选择应用或菜单节点。", "BizMenuTreePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0])), 2000);
            return;
        }

        String nodeCache = this.getPageCache().get(ENTRY_CACHE);
        Map<String, Map<String, Object>> nodeCacheMap = SerializationUtils.fromJsonString(nodeCache, Map.class);
        // The grid holds raw ids, so the cache key is rebuilt from the level. For example, a
        // first-level menu row with treeid "m1" looks up "m1_firmenunode".
        Map<String, Object> returnData = nodeCacheMap.get(id + getSuffixByLevel(level));

        // App rows are returned without the bound-page check; their pagenum is always blank.
        if (APP_NODE.equalsIgnoreCase(level)) {
            getView().returnDataToParent(returnData);
            getView().close();
            return;
        }

        // A menu already bound to a form page is refused with a prompt to unbind it first; the
        // parent only receives menus whose refFormNumber is blank.
        if (StringUtils.isNotBlank(pageNumber)) {
            getView().showTipNotification(ResManager.loadKDString("请先解绑菜单绑定的页面后再发布轻分析菜单。", "BizMenuTreePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * Gives the suffix that turns a grid treeid into its cache key; any level outside the three
     * gives "", so no cached key would match.
     */
    private String getSuffixByLevel(String level) {
        String suffix = "";
        switch (level) {
            case APP_NODE:
                suffix = "_" + BIZ_APP_ID;
                break;
            case FIRST_MENU_NODE:
                suffix = "_" + FIRST_MENU_NODE;
                break;
            case SECOND_MENU_NODE:
                suffix = "_" + SECOND_MENU_NODE;
                break;
            default:
                break;
        }
        return suffix;
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        if (-1 == row) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BizMenuTreePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), 2000);
            return;
        }

        String level = (String) this.getModel().getValue(KEY_LEVEL_TYPE, row);
        if (!APP_NODE.equalsIgnoreCase(level) && !FIRST_MENU_NODE.equalsIgnoreCase(level) && !SECOND_MENU_NODE.equalsIgnoreCase(level)) {
            getView().showTipNotification((ResManager.loadKDString("请选择应用或菜单节点。", "BizMenuTreePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0])), 2000);
            return;
        }
        if (APP_NODE.equalsIgnoreCase(level)) {
            return;
        }
        String pageNum = (String) this.getModel().getValue(PAGE_NUM, row);
        if (StringUtils.isNotBlank(pageNum)) {
            getView().showTipNotification(ResManager.loadKDString("请先解绑菜单绑定的页面后再发布轻分析菜单。", "BizMenuTreePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }


    }

    /**
     * 获取系统已发布的云
     */
    private List<String> getSysRuntimeCloud() {
        // Clouds are read from the entity cache ordered by sequence. The method returns null
        // rather than an empty list when there are none, and both callers check for that.
        String selectFields = "id, sequence, number, name";
        List<String> info = new ArrayList<>();
        Map<Object, DynamicObject> cloudMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", selectFields, null, "sequence");
        if (cloudMap == null || cloudMap.size() == 0) {
            return null;
        }
        // The same two JSON objects are reused for every cloud. This works because each entry is
        // serialized to a string before cloudInfo is cleared. Each string has the form
        // {"cloudinfo":{"id","number","name","sequence"}}.
        JSONObject cloudValue = new JSONObject();
        for (DynamicObject cloud : cloudMap.values()) {
            try {
                String cloudId = cloud.getString("id");
                JSONObject cloudInfo = new JSONObject();
                Short sequence = ((short) cloud.getInt("sequence"));
                cloudInfo.put("id", cloudId);
                cloudInfo.put("number", cloud.getString(KEY_NUMBER));
                cloudInfo.put("name", cloud.getLocaleString(KEY_NAME).getLocaleValue());
                cloudInfo.put("sequence", sequence);
                cloudValue.put("cloudinfo", cloudInfo);
                info.add(cloudValue.toJSONString());
                cloudInfo.clear();
            } catch (Exception e) {
                // A cloud whose fields fail to read is logged and left out; the remaining clouds
                // still load.
                logger.error(e);
            }
        }
        return info;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Dispatches on the ending of the node id. The endings differ, so at most one branch runs,
        // and the root and second-level ids match none. The branches that find children record
        // them in NODE_CACHE for treeNodeClick.
        String nodeId = (String) event.getNodeId();

        List<TreeNode> treeNodes = new ArrayList<>(10);
        TreeView treeView = new TreeView();
        // The event's source, when present, is the tree that receives the new nodes.
        if (StringUtils.isNotBlank(event.getSource())) {
            treeView = (TreeView) event.getSource();
        }
        // A blank id returns before any branch or cache write.
        if (!StringUtils.isNotBlank(nodeId)) {
            return;
        }
        if (nodeId.endsWith(BIZ_CLOUD_ID)) {
            //点击云节点
            expCloudNode(nodeId, treeNodes, treeView);

        }

        if (nodeId.endsWith(BIZ_APP_ID)) {
            //点击应用节点
            expAppNode(nodeId, treeNodes, treeView);
        }


        if (nodeId.endsWith(FIRST_MENU_NODE)) {
            //一级菜单节点
            expFirMenuNode(nodeId);
        }

    }

    /**
     * Adds one expandable node per published app under the cloud node and caches each app's
     * seven-entry return data under its tree id. For example, app "200" under "100_bizcldid"
     * becomes node "200_bizappid" with level appnode.
     */
    private void expCloudNode(String nodeId, List<TreeNode> treeNodes, TreeView treeView) {
        String cloudId = nodeId.split("_")[0];

        String bizCloudNumber = (String) BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", "number").get(KEY_NUMBER);
        String bizCloudName = ((ILocaleString) BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", KEY_NAME).get(KEY_NAME)).getLocaleValue();
        List<String> appsInfo = BizAppServiceHelp.getRuntimeMainConsoleInfoByCloudId(cloudId);
        if (appsInfo == null || appsInfo.isEmpty()) {
            //未查询到已发布应用，置灰实体区域
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");

            //从缓存的菜单树中清空该云节点的子节点
            String cache = this.getPageCache().get("treeNode_cache");
            // With no apps, the cloud node is found in the tree cached by renderMenuTree, its
            // children are removed, and the node is pushed back to the view, so it no longer shows
            // an empty expandable branch.
            if (StringUtils.isNotBlank(cache)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(cache, TreeNode.class);
                TreeNode currentNode = rootNode.getTreeNode(nodeId, 10);

                if (currentNode != null) {
                    currentNode.setChildren(null);
                    treeView.updateNode(currentNode);
                }

            }
            return;
        }
        this.getView().setVisible(Boolean.TRUE, MENU_ENTRY_ENTITY);
        this.getView().setVisible(Boolean.FALSE, "showtips");

        // Each key is the app's tree id, matching what confirm rebuilds from the raw app id plus
        // "_bizappid".
        Map<String, Map<String, Object>> nodeCache = new HashMap<>(appsInfo.size());
        for (int i = 0; i < appsInfo.size(); i++) {
            JSONObject appInfo = JSONObject.parseObject(appsInfo.get(i));
            String bizAppId = appInfo.getString("id");
            String bizAppNumber = appInfo.getString(KEY_NUMBER);
            String bizAppName = appInfo.getString(KEY_NAME);

            String appTreeId = bizAppId + KEY_BIZ_APPID;
            Map<String, Object> appReturnData = new HashMap<>(7);
            appReturnData.put(KEY_LEVEL, APP_NODE);
            appReturnData.put(CLOUD_ID, cloudId);
            appReturnData.put(CLOUD_NUMBER, bizCloudNumber);
            appReturnData.put(CLOUD_NAME, bizCloudName);
            appReturnData.put(APP_ID, bizAppId);
            appReturnData.put(APP_NUMBER, bizAppNumber);
            appReturnData.put(APP_NAME, bizAppName);
            TreeNode appNode = new TreeNode(nodeId, appTreeId, bizAppName, appReturnData);
            // An empty child list marks the app node as expandable, so its menus load on demand.
            List<TreeNode> tn = new ArrayList<>(10);
            appNode.addChildren(tn);

            treeNodes.add(appNode);
            nodeCache.put(appTreeId, appReturnData);

        }
        treeView.addNodes(treeNodes);
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeCache));
    }

    /**
     * Adds a tree node for each menu whose parent id equals the app id, which are the first-level
     * menus. Each node's data carries the cloud, the app, the menu and the bound form number.
     */
    private void expAppNode(String nodeId, List<TreeNode> treeNodes, TreeView treeView) {
        String bizAppId = nodeId.split("_")[0];

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number, name, bizcloud.id");

        if (dynamicObject == null) {
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
            // Storing null in NODE_CACHE makes treeNodeClick hide the grid and show the tips.
            this.getPageCache().put(NODE_CACHE, null);
            return;
        }

        String bizAppNumber = dynamicObject.getString(KEY_NUMBER);
        String bizAppName = ((ILocaleString) (dynamicObject.get(KEY_NAME))).getLocaleValue();
        String bizCloudId = dynamicObject.getString("bizcloud.id");

        DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number, name");
        String bizCloudNumber = cloudObject.getString(KEY_NUMBER);
        String bizCloudName = ((ILocaleString) (cloudObject.get(KEY_NAME))).getLocaleValue();

        // When no app metadata is cached, the method returns without touching the tree or
        // NODE_CACHE.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMeta == null) {
            return;
        }
        List<AppMenuInfo> menuInfos = AppMetadataCache.getAppMenusInfoByAppId(bizAppId);

        if (menuInfos.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
            this.getPageCache().put(NODE_CACHE, null);
            return;
        }

        Map<String, Map<String, Object>> nodeCache = new HashMap<>(menuInfos.size());
        for (AppMenuInfo menu : menuInfos) {
            // Menus with a blank parent, or a parent other than the app, are skipped; their
            // children are handled by expFirMenuNode.
            if (StringUtils.isBlank(menu.getParentId()) || !StringUtils.equals(menu.getParentId(), bizAppId)) {
                continue;
            }
            String menuId = menu.getId();
            String menuTreeId = menuId + "_" + FIRST_MENU_NODE;
            // The menu number is the menu id itself.
            String menuNumber = menu.getId();
            String menuName = menu.getName() == null ? null : menu.getName().getLocaleValue();
            // A menu without a name gets a localized placeholder name.
            String unknownName = ResManager.loadKDString("无名菜单", "BizMenuTreePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            menuName = menuName == null ? unknownName : menuName;
            Map<String, Object> returnData = new HashMap<>(10);
            returnData.put(KEY_LEVEL, FIRST_MENU_NODE);
            returnData.put(CLOUD_ID, bizCloudId);
            returnData.put(CLOUD_NUMBER, bizCloudNumber);
            returnData.put(CLOUD_NAME, bizCloudName);
            returnData.put(APP_ID, bizAppId);
            returnData.put(APP_NUMBER, bizAppNumber);
            returnData.put(APP_NAME, bizAppName);
            returnData.put(MENU_ID, menuId);
            returnData.put(MENU_NUMBER, menuNumber);
            returnData.put(MENU_NAME, menuName);
            returnData.put(REF_FORM_NUMBER, menu.getFormId());
            TreeNode firstMenuNode = new TreeNode(nodeId, menuTreeId, menuName, returnData);
            treeNodes.add(firstMenuNode);
            nodeCache.put(menuTreeId, returnData);
        }

        treeView.addNodes(treeNodes);
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeCache));

    }

    /**
     * Collects the second-level menus of a first-level menu. The node id does not carry the app,
     * so the app number is read from the menu runtime table by menu id and then resolved to the
     * app id. Results are cached under "<id>_secmenunode" and never added to the tree.
     */
    private void expFirMenuNode(String nodeId) {
        String firMenuNodeId = nodeId.split("_")[0];

        SqlParameter[] parameters = new SqlParameter[]{new SqlParameter(":fid", 12, firMenuNodeId)};
        String sql = "select fappid from t_meta_menuruntime where fid = ?";
        String bizAppNumber = DB.query(DBRoute.meta, sql, parameters, new ResultSetHandler<String>() {

            @Override
            public String handle(ResultSet resultSet) throws Exception {
                // Only the first matching row is read; with no row the app number is "".
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return "";
            }
        });
        String bizAppId = BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number, name, bizcloud.id");
        String bizAppName = ((ILocaleString) (dynamicObject.get(KEY_NAME))).getLocaleValue();
        String bizCloudId = dynamicObject.getString("bizcloud.id");

        DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "number, name");
        String bizCloudNumber = cloudObject.getString(KEY_NUMBER);
        String bizCloudName = ((ILocaleString) (cloudObject.get(KEY_NAME))).getLocaleValue();

        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMeta == null) {
            return;
        }
        List<AppMenuInfo> menuInfos = AppMetadataCache.getAppMenusInfoByAppId(bizAppId);

        // Menus are indexed by id so the parent menu's number and name can be found for every
        // child.
        Map<String, AppMenuInfo> appMenuInfoMap = new HashMap<>(menuInfos.size());
        for (AppMenuInfo menuInfo : menuInfos) {
            appMenuInfoMap.put(menuInfo.getId(), menuInfo);
        }
        Map<String, Map<String, Object>> nodeCache = new HashMap<>(menuInfos.size());
        for (AppMenuInfo secMenu : menuInfos) {
            if (StringUtils.isBlank(secMenu.getParentId()) || !firMenuNodeId.equals(secMenu.getParentId())) {
                continue;
            }

            String secMenuId = secMenu.getId();
            String secMenuNumber = secMenu.getId();

            // If the first-level menu is not in the app's list, its number and name stay "".
            AppMenuInfo parentMenu = appMenuInfoMap.get(firMenuNodeId);

            String parentNumber = "";
            String parentName = "";

            if (null != parentMenu) {
                parentNumber = parentMenu.getId();
                parentName = parentMenu.getName() == null ? null : parentMenu.getName().getLocaleValue();
            }

            String secMenuName = secMenu.getName() == null ? null : secMenu.getName().getLocaleValue();
            String unknownName = ResManager.loadKDString("无名菜单", "BizMenuTreePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            secMenuName = secMenuName == null ? unknownName : secMenuName;
            Map<String, Object> returnData = new HashMap<>(13);
            returnData.put(KEY_LEVEL, SECOND_MENU_NODE);
            returnData.put(CLOUD_ID, bizCloudId);
            returnData.put(CLOUD_NUMBER, bizCloudNumber);
            returnData.put(CLOUD_NAME, bizCloudName);
            returnData.put(APP_ID, bizAppId);
            returnData.put(APP_NUMBER, bizAppNumber);
            returnData.put(APP_NAME, bizAppName);
            // The first-level id, number and name are stored alongside the second-level ones, so
            // the parent receives both levels.
            returnData.put(MENU_ID, firMenuNodeId);
            returnData.put(MENU_NUMBER, parentNumber);
            returnData.put(MENU_NAME, parentName);
            returnData.put(MENU_ID_2, secMenuId);
            returnData.put(MENU_NUMBER_2, secMenuNumber);
            returnData.put(MENU_NAME_2, secMenuName);
            returnData.put(REF_FORM_NUMBER, secMenu.getFormId());

            nodeCache.put(secMenuId + "_" + SECOND_MENU_NODE, returnData);
        }

        // An empty result still overwrites NODE_CACHE with an empty map. treeNodeClick then passes
        // its blank check, and setEntry finds the map empty and keeps the grid hidden.
        if (nodeCache.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, MENU_ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "showtips");
        }
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeCache));

    }


}
