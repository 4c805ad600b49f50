/*
 * A form plugin that lets a user pick extension business objects from a source tree of clouds,
 * apps and bills, copy them into a selected tree, and export the selection as one downloadable zip
 * package. The left tree is built once from the parent view's cached cloud and app nodes plus one
 * database query per app. Both trees are kept as JSON in the page cache under "leftRoot" and
 * "rightRoot", so later clicks, searches and the commit step rebuild them from there. On commit,
 * bills are regrouped by the app they really belong to, which is kept in each bill node's long
 * text. Each app's metadata is written under a per-request temp folder, zipped into a dm package
 * and hashed, then bundled with the other packages, stored in the temporary file cache and opened
 * as a URL. The instance map selectAppFileInfoMap is filled during the metadata export and read by
 * the packaging loop, so that export must run first.
 */
package kd.bos.devportal.bizobjext.exports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implements SearchEnterListener so that both tree search boxes are handled by search(), while the
 * three buttons are routed through click().
 */
public class BizObjExportPlugin extends AbstractFormPlugin implements BizObjExportPluginConstant, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(BizObjExportPlugin.class);
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Folder name placed under java.io.tmpdir to form LOCALPATH, the root of every export folder.
     */
    private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";
    private static final String FIRCUSTOMVARIABLE = "fircustomvariable";
    /**
     * Key in the parent view's page cache that must hold a JSON array of cloud nodes, each
     * carrying app nodes as children.
     */
    private static final String CacheId_TreeNodes = "nodes";   //云应用树节点缓存id
    private static final String Key_LeftSearch = "leftsearchap";    // 左树搜索框key
    private static final String Key_RightSearch = "rightsearchap";
    private static final String SUCCESS_MSG = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the ones click() switches on after lowercasing the control key.
        this.addClickListeners("btn_addnode", "btn_delnode", "commit");
        Search leftTreeSearch = getControl(Key_LeftSearch);
        leftTreeSearch.addEnterListener(this);
        Search rightTreeSearch = getControl(Key_RightSearch);
        rightTreeSearch.addEnterListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The left tree is filled from the cached cloud data, while the right tree starts with
        // only a hidden root; the "rightRoot" cache stays empty until the first add.
        TreeNode leftRoot = initLeftTree();
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewapsource");
        leftTree.addNode(leftRoot);
        leftTree.setRootVisible(false);

        // 右侧树初始化
        TreeNode rightRoot = new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
        rightRoot.setIsOpened(true);
        TreeView rightTree = (TreeView) this.getView().getControl("treeviewselect");
        rightTree.addNode(rightRoot);
        rightTree.setRootVisible(false);
    }

    /**
     * @Description 初始化左侧树数据
     **/
    private TreeNode initLeftTree() {
        // Requires the parent view to have cached the cloud array under this key, because the loop
        // below walks the parsed list directly.
        String treeJson = this.getView().getParentView().getPageCache().get(CacheId_TreeNodes);
        List<TreeNode> clouds = JSON.parseArray(treeJson, TreeNode.class);

        TreeNode leftRoot = new TreeNode("", "rootnode", ResManager.loadKDString("源数据", "BizObjExportPlugin_1", "bos-devportal-plugin"));
        leftRoot.setIsOpened(true);

        // 只保留含有业务对象的云节点
        List<TreeNode> exportLeftTree = new ArrayList<>();

        for (TreeNode cloudNode : clouds) {
            // Clouds are re-parented under this root's id "rootnode", which buildRightTreeNode
            // relies on to recognise a cloud's parent.
            cloudNode.setParentid(leftRoot.getId());

            List<TreeNode> appNodes = new ArrayList<>();
            appNodes = cloudNode.getChildren();
            List<String> removeAppNodeId = new ArrayList<>();   // 该列表保存的是被移除的节点id
            //根据applist的子节点，查询单据
            for (TreeNode appNode : appNodes) {
                // The app id still has its "app_" prefix here; getBillListByAppId strips it before
                // querying. An empty search text means no name filter is applied.
                List<Map<String, String>> billList = getBillListByAppId(appNode.getId(), "");

                if (billList.size() > 0) {
                    // Drops the four-character "app_" prefix, so "app_123" becomes "123"; bill
                    // nodes then use this bare id as their parent id, which buildRightTreeNode
                    // later matches against.
                    String appId = appNode.getId().substring(4);
                    appNode.setId(appId);

                    List<TreeNode> billNodes = new ArrayList<>(billList.size());
                    for (Map<String, String> bill : billList) {
                        TreeNode billNode = new TreeNode();
                        billNode.setId(bill.get("fid"));
                        billNode.setText(bill.get("fname"));
                        billNode.setParentid(appNode.getId());
                        billNode.setLongNumber(bill.get("fnumber"));
                        // The long text carries fbizappid, the app the bill actually belongs to,
                        // which confirmToExport later uses to group bills into packages.
                        billNode.setLongText(bill.get("fbizappid"));

                        billNodes.add(billNode);
                    }
                    appNode.setChildren(billNodes);
                } else {
                    // Apps with no bills keep their prefixed id, and that same id is used to
                    // remove them below; removal waits until after the loop so the child list is
                    // not changed while being iterated.
                    removeAppNodeId.add(appNode.getId());
                }
            }

            //去掉没用的应用节点
            for (String appNodeId : removeAppNodeId) {
                cloudNode.deleteChildNode(appNodeId);
            }


            // A cloud whose apps were all removed is left out of the tree entirely.
            if (cloudNode.getChildren() != null && cloudNode.getChildren().size() > 0) {
                exportLeftTree.add(cloudNode);
            }
        }
        leftRoot.addChildren(exportLeftTree);

        // The filtered tree is cached so the add step and the left search can rebuild it without
        // querying the database again.
        String leftTreeNodesValue = SerializationUtils.toJsonString(leftRoot);
        this.getPageCache().put("leftRoot", leftTreeNodesValue);

        return leftRoot;
    }


    @Override
    public void click(EventObject evt) {
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case "btn_addnode":
                this.addNode();
                break;
            case "btn_delnode":
                this.delNode();
                break;
            case "commit":
                commitExportData();
                break;
            default:
                break;
        }
    }

    /**
     * @Description 导出
     **/
    private void commitExportData() {

        // An empty string is what delNode caches once every node is removed, so isNotBlank treats
        // that the same as no selection.
        String rightNodeCache = this.getPageCache().get("rightRoot");
        TreeNode rightRoot = null;

        if (StringUtils.isNotBlank(rightNodeCache)) {
            rightRoot = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);

            try {
                confirmToExport(rightRoot);
            } catch (Exception e) {
                // Any exception from the export is logged and shown, and the view is still closed
                // afterwards on every path.
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("右树无数据请选择数据在提交。", "BizObjExportPlugin_2", "bos-devportal-plugin"));
        }
        this.getView().close();
    }

    /**
     * @Description 移除树节点
     **/
    private void delNode() {
        TreeView selectTree = (TreeView) this.getView().getControl("treeviewselect");
        // Checked ids come from the control's state, while the tree content is taken from the
        // cache below; both are kept in step.
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的数据。", "BizObjExportPlugin_3", "bos-devportal-plugin"));
            return;
        }
        // The root can be checked along with everything else, but it must never be deleted from
        // either the cache or the control.
        ids.remove("rootnode");

        String rightNodeCache = this.getPageCache().get("rightRoot");
        if (StringUtils.isNotBlank(rightNodeCache)) {
            TreeNode selectNode = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
            // Deletes each checked id from the cached copy; when nothing is left under the root,
            // the cache is blanked so commit reports that there is no data.
            ids.forEach(id -> selectNode.deleteChildNode(id));
            if (!CollectionUtils.isEmpty(selectNode.getChildren())) {
                rightNodeCache = SerializationUtils.toJsonString(selectNode);
                this.getPageCache().put("rightRoot", rightNodeCache);
            } else {
                this.getPageCache().put("rightRoot", "");
            }

        }

        selectTree.deleteNodes(ids);
        // Unchecks the root so a leftover checked state does not carry into the next removal.
        selectTree.uncheckNode("rootnode");
    }

    /**
     * @Description 建立导出源数据树节点
     **/
    private TreeNode buildRightTreeNode() {
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewapsource");
        // Each selected node is a map with "id", "parentid" and "text" entries taken from the
        // client's tree state.
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();

        String rightNodeCache = this.getPageCache().get("rightRoot");    // 右树节点缓存,增量添加时不会覆盖已勾选节点
        String leftRootCache = this.getPageCache().get("leftRoot");

        TreeNode leftRoot, rightRoot;
        // With no valid left tree there is nothing to copy from, so an empty root is returned and
        // the right-tree cache is left as it was.
        if (StringUtils.isBlank(leftRootCache)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。", "BizObjExportPlugin_4", "bos-devportal-plugin"));
            return new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
        } else {
            leftRoot = SerializationUtils.fromJsonString(leftRootCache, TreeNode.class);

            if (null == leftRoot || CollectionUtils.isEmpty(leftRoot.getChildren())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。", "BizObjExportPlugin_4", "bos-devportal-plugin"));
                return new TreeNode("", "rootnode", ResManager.loadKDString("已选元模型", "BizObjExportPlugin_0", "bos-devportal-plugin"));
            }
        }


        // Reusing the cached right tree makes each add incremental, keeping nodes chosen earlier.
        if (StringUtils.isNotBlank(rightNodeCache)) {
            rightRoot = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
        } else {
            rightRoot = new TreeNode("", "rootnode", ResManager.loadKDString("已选业务对象", "BizObjExportPlugin_5", "bos-devportal-plugin"));
        }

        for (Map<String, Object> selectNode : selectNodes) {
            String parentId = (String) selectNode.get("parentid");
            String id = (String) selectNode.get("id");
            String text = (String) selectNode.get("text");

            // A node already in the right tree is skipped, so checking it again adds nothing.
            TreeNode treeNode = rightRoot.getTreeNode(id);
            // 根据当前节点id来判断该节点是否已经被勾选过
            if (null == treeNode) {
                //treeNode为空，即当前节点在右树中还未创建

                TreeNode curNode = new TreeNode(parentId, id, text);

                TreeNode leftRootAppNode = new TreeNode();
                boolean isBillNode = false;

                // Cloud ids start with "cloud_", and app nodes have a cloud as their parent;
                // neither is a bill, so no app long text is copied for them.
                if (curNode.getId().startsWith("cloud_") || curNode.getParentid().startsWith("cloud_")) {
                    //currentNode为(app->cloud)或(cloud)，不需要设置业务对象所属应用
                    saveTreeNode(leftRoot, rightRoot, curNode, leftRootAppNode, isBillNode);
                    continue;
                }

                //currentNode为(bill),遍历源树找到当前节点所属的应用节点
                for (TreeNode cloudNode : leftRoot.getChildren()) {
                    List<TreeNode> appNodeList = cloudNode.getChildren();
                    for (TreeNode appNode : appNodeList) {
                        if (appNode.getId().equalsIgnoreCase(curNode.getParentid())) {
                            leftRootAppNode = appNode;
                            break;
                        }
                    }
                }

                isBillNode = true;
                saveTreeNode(leftRoot, rightRoot, curNode, leftRootAppNode, isBillNode);
            }
        }
        // The whole right tree is cached again after every add, so the cache always holds the
        // complete selection.
        String rightNode = SerializationUtils.toJsonString(rightRoot);

        this.getPageCache().put("rightRoot", rightNode);
        return rightRoot;
    }

    /**
     * @Description 迭代子节点
     **/
    private void saveTreeNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode, TreeNode leftRootAppNode, boolean isBillNode) {

        // Builds the missing ancestors of curNode one level per call. For a bill B under app A
        // under cloud C with none of them present: first a bare copy of A holding B is made, then
        // a bare copy of C holding that A, and the chain is attached at the first ancestor already
        // found in the right tree. Copies carry only id, parent id and text, not the other source
        // children.
        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);
        // 当前节点为被勾选节点、或者是云节点、或者是应用节点

        if (null == parentNode) {
            // 上层节点并没有被关联创建
            //去和源树进行匹配
            parentNode = leftRoot.getTreeNode(parentId);
            String parentParentId = parentNode.getParentid();//应用父亲
            // An empty parent id means the parent is the left root itself, so the upward walk
            // stops without attaching anything.
            if ("".equalsIgnoreCase(parentParentId)) {
                //父节点已是根节点，不再向上创建
                return;
            } else {
                // 勾选节点存在父节点，则迭代向上返回创立树
                TreeNode treeNode = new TreeNode(parentParentId, parentNode.getId(), parentNode.getText());
                // Only the first call can have isBillNode true; recursive calls pass false, so
                // only the bill itself gets the app long text.
                if (isBillNode) {
                    copyBillLongText(curNode, leftRootAppNode);
                }
                treeNode.addChild(curNode);
                saveTreeNode(leftRoot, rightRoot, treeNode, leftRootAppNode, false);//迭代向上返回创立父-子节点
                return;
            }
        } else {
            //父节点已存在于右树中
            //业务对象节点需带上所属应用id
            if (isBillNode) {
                copyBillLongText(curNode, leftRootAppNode);
            }
            parentNode.addChild(curNode);
        }
    }

    /**
     * The bill node takes the long text of the same bill under its app in the source tree.
     */
    private void copyBillLongText(TreeNode curNode, TreeNode leftRootAppNode) {
        // Matches the bill by id within the app's source children, ignoring case, and copies its
        // fbizappid long text so the right-tree bill keeps its real owning app.
        List<TreeNode> billNodeList = leftRootAppNode.getChildren();
        for (TreeNode billNode : billNodeList) {
            if (billNode.getId().equalsIgnoreCase(curNode.getId())) {

                curNode.setLongText(billNode.getLongText());
                break;
            }
        }
    }

    /**
     * @Description 添加树节点
     **/
    private void addNode() {
        TreeView rightTree = (TreeView) this.getView().getControl("treeviewselect");
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewapsource");

        // Unlike delNode, an empty check list returns silently without a tip.
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();

        if (leftSelectIds.isEmpty()) {
            return;
        }

        TreeNode selectedNode = buildRightTreeNode();     //每次传进来的都是一棵完整的树
        selectedNode.setIsOpened(true);


        //addNode 不会去除重复插入相同节点
        rightTree.deleteAllNodes();
        rightTree.addNode(selectedNode);
        rightTree.updateNode(selectedNode);

        // 树形结构展开后定位到当前节点
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String) selectNodeInfo.get("id");
            String parentNodeId = (String) selectNodeInfo.get("parentid");
            boolean isParent = (boolean) selectNodeInfo.get("isParent");

            if (isParent) {
                rightTree.showNode(nodeId);
                rightTree.expand(nodeId);
            } else {
                rightTree.showNode(parentNodeId);
                rightTree.expand(parentNodeId);
            }
        }

    }

    /**
     * @Description 根据应用id获取数据对象
     **/
    private List<Map<String, String>> getBillListByAppId(String nodeId, String searchText) {
        // Strips a "cloud_" prefix (six characters) or an "app_" prefix (four characters), for
        // example "app_123" becomes "123". The substring offsets assume the prefix is at the start
        // of the id.
        if (StringUtils.isNotBlank(nodeId)) {
            if (nodeId.contains("cloud_")) {
                nodeId = nodeId.substring(6);
            } else if (nodeId.contains("app_")) {
                nodeId = nodeId.substring(4);
            }
        }
        Map<String, Object> billList = new HashMap<>();
        SqlBuilder sql = new SqlBuilder();
        //只搜索有扩展表的业务对象
        sql.append(" select  distinct t1.fid ,t1.fbizappid,t2.fnumber , t2.fname from t_meta_formdesign t1 inner join t_meta_formdesign_l  t2 on t1.FID = t2.FID ")
                .append(" and t2.FLocaleId = ?", Lang.get())
                .append(" inner join t_meta_bizobj_ext  t3 on t1.FID = t3.FID  and t3.fstatus  = '3' ")
                .append("where  t3.FappId = ?", nodeId);
        if (StringUtils.isNotBlank(searchText)) {
            // The search text is wrapped in % wildcards and bound as a parameter, matching either
            // the form number or the localized name.
            sql.append(" and ( t1.fnumber like ? ", "%" + searchText + "%");
            sql.append(" or  t2.fname like ? ", "%" + searchText + "%");
            sql.append(")");
        }
        sql.append(" order by t2.fnumber");

        // The mapper collects every row into "result" and the distinct ids into "keyset"; only
        // "result" is used by this method. A query with no rows gives an empty list, which
        // initLeftTree treats as an app to drop.
        billList = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, Object> ret = new HashMap<>(2);
            Map<String, String> keyset = new HashMap<>(16);
            List<Map<String, String>> result = new ArrayList<>(16);
            while (rs.next()) {
                keyset.put(rs.getString("fid"), rs.getString("fid"));
                Map<String, String> row = new HashMap<>();
                row.put("fid", rs.getString("fid"));
                row.put("fname", rs.getString("fname"));
                row.put("fnumber", rs.getString("fnumber"));
                row.put("fbizappid", rs.getString("fbizappid"));
                result.add(row);
            }
            ret.put("keyset", keyset);
            ret.put("result", result);
            return ret;
        });

        List<Map<String, String>> result = new ArrayList<>();
        result = (List<Map<String, String>>) billList.get("result");

        return result;
    }


    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String SELECTTREENODES = "selecttreenodes";
    private static final String SCHEMAARRAY = "schemaarray";
    private static final String RESOURCE = "resource";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String KEY_MD5 = "md5";
    private static final String KEY_SHA256 = "sha256";


    protected static final String BIZAPPID = "bizappid";

    /**
     * Every export works below this folder in the JVM temp directory.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + DOWNLOADPATH;// %temp% 目录下
    
    protected static final String SELECT_APP_PATH = "selectapppath";
    protected static final String DETAILERRORINFO = "detailerrorinfo";
    protected static final String DATAMODEL = "datamodel";
    protected static final String MAIN = "main";
    protected static final String METADATA = "metadata";   // 元数据
    protected static final String DBSCHEMA = "dbschema";
    protected static final String PREINSDATA = "preinsdata";
    protected static final String KEY_ENTRY_RESOURCE = "sourceentryentity";
    protected static final String UPLOADSOURCE = "uploadsource";
    protected static final String KEY_RESOURCEENTRY_NAME = "sourcename";
    protected static final String KEY_RESOURCEENTRY_APPID = "resourceappid";
    protected static final String KEY_RESOURCEENTRY_TYPE = "resourcetype";
    protected static final String KEY_RESOURCEENTRY_URL = "sourceurl";
    protected static final String BEFORE_SQL = "beforesql";
    protected static final String NEXT_INFO = "nextinfo";
    protected static final String KEY_SOURCECONFIRM = "sourceconfirm";
    protected static final String KEY_RESOURCETYPE_JAR = "jar";
    protected static final String KEY_RESOURCETYPE_STATIC = "static";
    protected static final String APPIDSVALUE = "appidsvalue";
    protected static final String SELECTAPPIDS = "selectappids";
    protected static final String LEFTROOT = "leftroot";
    protected static final String KEY_CACHE_CONFSELECTAPPIDS = "confselectappids";
    // 源数据-左树节点信息
    protected static final String KEY_CACHE_CONFLEFTROOTNODE = "confleftroot";
    // 已选业务对象-右树节点信息
    protected static final String KEY_CACHE_CONFRIGHTROOTNODE = "confrightroot";
    protected static final String KEY_CACHE_CONFROOTNODEID = "confrootnode";
    protected static final String KEY_CACHE_CONFLEFTTREESELECTNODES = "conflefttreeselectnodes";

    // 应用id -> (应用文件名 -> sql脚本信息列表)
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<>();

    /**
     * @Description 导出选择确认--获取导出源文件
     * @Param rightRoot 已选业务对象树的根节点
     **/
    private void confirmToExport(TreeNode rightRoot) {
        // 选择的应用
        List<String> selectAppList = new ArrayList<>();
        // Regroups the right tree by each bill's real app id from its long text. For example, an
        // app node holding b1 (long text X) and b2 (long text Y) yields two groups, X to [b1] and
        // Y to [b2]; the set makes each real app id start a group only once.
        List<TreeNode> rightCloudNodes = rightRoot.getChildren();
        Set<String> allSelectAppIdSet = new HashSet<>();//所有应用的（real）ID集合
        Map<String, TreeNode> allAppNodesMap = new HashMap<>();//应用
        boolean haveDefaultAppid = false;
        //根据单据所属应用生成每个包
        for (TreeNode cloudNode : rightCloudNodes) {
            //云
            if (cloudNode.getChildren() != null && cloudNode.getChildren().size() > 0) {
                List<TreeNode> rightAppNodes = cloudNode.getChildren();
                for (TreeNode appNode : rightAppNodes) {
                    //应用
                    List<TreeNode> billNodes = appNode.getChildren();
                    for (TreeNode billNode : billNodes) {
                        //单据
                        String actualityAppId = billNode.getLongText();
                        if (!allSelectAppIdSet.contains(actualityAppId)) {
                            allSelectAppIdSet.add(actualityAppId);
                            //单据实际所属应用id
                            TreeNode actAppNode = new TreeNode();
                            actAppNode.setId(actualityAppId);
                            selectAppList.add(actualityAppId);

                            List<TreeNode> actbillNodes = new ArrayList<>();
                            for (TreeNode billNodeInfo : billNodes) {
                                if (billNodeInfo.getLongText().equalsIgnoreCase(actualityAppId)) {
                                    actbillNodes.add(billNodeInfo);
                                }
                            }
                            actAppNode.setChildren(actbillNodes);
                            allAppNodesMap.put(actualityAppId, actAppNode);
                        }
                    }
                }
            }
        }
        boolean patchChecked = true;

        // The first grouped app becomes the default app, so at least one bill must be selected.
        // Its lowercase cloud and app numbers name the outer package, for example cloud "fi" and
        // app "gl" give "fi-gl-dm".
        String defaultAppId = selectAppList.get(0);
        List<String> appNumberList = new ArrayList<>();

        AppMetadata defaultAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
        String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
        DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
        String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
        String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);
        // 压缩包的唯一路径(通过默认包名命名)
        String defaultZipPath = getZipPath(defaultAppId);
        // 导出所选应用的元数据
        if (selectAppList != null && !selectAppList.isEmpty()) {
            // Writes the metadata and fills selectAppFileInfoMap, which the packaging loop below
            // needs for every selected app.
            Map<String, Object> resultMap = metaConfirmToExport(allAppNodesMap, defaultZipPath);
            if (!Boolean.parseBoolean(resultMap.get(SUCCESS_MSG).toString())) {
                this.getView().showErrorNotification(resultMap.get("message").toString());
                return;
            } else {
                allSelectAppIdSet.addAll(selectAppList);
            }
        }

        // hasXmlMap stays null here, so every createAppXML call below is passed false.
        Map<String, Boolean> hasXmlMap = null;

        // 数据结构为<资源类型, <文件名, 编码值>>
        Map<String, Map<String, String>> md5Map = new HashMap<>();
        Map<String, Map<String, String>> shaMap = new HashMap<>();
        DynamicObjectCollection resourceEntryColl = this.getModel().getEntryEntity(KEY_ENTRY_RESOURCE);

        Set<String> jarAppNumSet = null;
        if (resourceEntryColl != null && !resourceEntryColl.isEmpty()) {
            // Resource rows come from the form's entry entity; any failed row stops the export
            // with the combined error message.
            Map<String, Object> resultMap = resourceConfirmToExport(resourceEntryColl, defaultZipPath, md5Map, shaMap);
            if (Boolean.parseBoolean(resultMap.get(SUCCESS_MSG).toString())) {
                jarAppNumSet = (Set<String>) resultMap.get("jarappnum");
            } else {
                this.getView().showErrorNotification(resultMap.get("message").toString());
                return;
            }
        }
        if (allSelectAppIdSet.isEmpty() && resourceEntryColl.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一项进行导出。", "BizObjExportPlugin_6", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 处理应用包信息
        List<String> appZipNames = new ArrayList<>();
        // 本地生成应用包，并记录每个dm包的编码值
        Map<String, String> appMD5Map = new HashMap<>();
        Map<String, String> appSHAMap = new HashMap<>();
        md5Map.put("dm", appMD5Map);
        shaMap.put("dm", appSHAMap);
        // Each app is laid out as defaultZipPath/appNumber/datamodel/version/main, where the
        // version comes from DevportalUtil.getAppVerion.
        for (String selectAppId : allSelectAppIdSet) {
            try {
                AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
                String selectAppNum = selectAppMeta.getNumber().toLowerCase();
                String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);
                appNumberList.add(selectAppNum);
                //1.应用目录
                String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
                //2.应用目录-datamodel
                String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);

                //3.应用目录-datamodel-版本-main
                String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);

                File deployDataExpFile;
                try {
                    deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
                    if (!deployDataExpFile.exists()) {
                        deployDataExpFile.mkdirs();
                    }
                } catch (IOException e) {
                    String errMsg = String.format(ResManager.loadKDString("安装包创建失败。失败原因：%s", "BizObjExportPlugin_7", BOS_DEVPORTAL_PLUGIN), e.getMessage());
                    logger.error(errMsg);
                    this.getView().showErrorNotification(errMsg);
                    return;
                }

                logger.info(String.format(ResManager.loadKDString("已选应用(%1$s)成功创建文件夹: %2$s", "BizObjExportPlugin_11", BOS_DEVPORTAL_PLUGIN), selectAppNum, deployDataExpPath));

                // Each entry becomes one xml under the main path listing its sql scripts; the key
                // set then becomes the file list in datamodel.xml.
                Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.get(selectAppId);
                for (Map.Entry<String, List<Map<String, String>>> entry : funcAppMap.entrySet()) {
                    List<Map<String, String>> sqlScriptList = entry.getValue();
                    String funcAppFile = entry.getKey();
                    boolean hasXmlFlag = hasXmlMap != null && hasXmlMap.get(selectAppId) != null && hasXmlMap.get(selectAppId);
                    // 在main路径下生成应用对应的xml
                    AppPackageUtil.createAppXML(funcAppFile, sqlScriptList, mainPath, hasXmlFlag);
                }
                // 生成datamodel.xml
                Set<String> funcAppFileNameSet = funcAppMap.keySet();
                AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);


                // 应用包名
                DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
                String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);

                appZipNames.add(appPackageName);
                List<String> fileList = new ArrayList<>();
                // Collects every file under datamodel and records the part after "datamodel", one
                // per line. For example ".../gl/datamodel/1.0/main/gl.xml" is listed as
                // "/1.0/main/gl.xml" on a system using "/".
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    // 文件清单本身不计入清单
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });

                String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist.txt");
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                //生成包
                zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);
                String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator, "dm", File.separator, appPackageName);
                // The dm zip is hashed after it is written and filed under its bare file name in
                // the "dm" group. The appId is null here, which is valid because getEncodeVal looks
                // up the app number only for files placed directly in a jar folder.
                getEncodeVal(null, dmPath, appMD5Map, appSHAMap);

                // 删除本地文件
                if (deployDataExpFile.exists()) {
                    AppUtils.deleteKd(deployDataExpFile);
                }
            } catch (Exception e) {
                // Any failure for one app stops the whole export with the stack trace shown.
                getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            }
        }
        String detailErrorInfo = getPageCache().get(DETAILERRORINFO);
        InputStream zipInput = null;
        try {
            if (patchChecked) {
                String pkVersion = "5.0.028";
                // 包的描述信息
                String pkgDesc = ResManager.loadKDString("压缩包指定", "BizObjExportPlugin_12", BOS_DEVPORTAL_PLUGIN);
                // Writes the package descriptor from the default app, version string, description,
                // dm package names, jar app numbers and the digest maps. jarAppNumSet is null when
                // there were no resource rows.
                AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, jarAppNumSet, defaultZipPath, md5Map, shaMap);
            } else {
                // 生成appinfo.xml文件
                String appSequenceInfo = getPageCache().get("appsequenceinfo");
                if (StringUtils.isNotBlank(appSequenceInfo)) {
                    appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
                }
                if (appNumberList != null && appNumberList.size() > 0) {
                    String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                    AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                }
            }

            // 生成errorInfo.txt文件
            if (StringUtils.isNotBlank(detailErrorInfo)) {
                // The error text cached under DETAILERRORINFO is shipped inside the package only
                // when it is not blank.
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo, packagePath);
            }
            // 压缩应用文件夹
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            // 下载压缩文件名
            String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");

            String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));

            Path dowloadFilePath = Paths.get(filePath);
            File downloadFile = new File(downloadPath);

            if (downloadFile.exists()) {
                try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                    // 压缩包大小
                    byte[] b = new byte[input.available()];
                    int len = input.read(b);
                    BigDecimal zipBigDecimal = new BigDecimal(len);
                    BigDecimal kbBigDecimal = new BigDecimal(1024);
                    BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                    logger.info(String.format(ResManager.loadKDString("安装包zip文件大小为：%s", "BizObjExportPlugin_10", BOS_DEVPORTAL_PLUGIN), kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
                } catch (Exception exception) {
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                }
            }

            zipInput = Files.newInputStream(dowloadFilePath);
            String zipName = ResManager.loadKDString("导出扩展对象", "BizObjExportPlugin_13", BOS_DEVPORTAL_PLUGIN);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat = sdf.format(date);
            // The stored file name is the localized label plus a yyyyMMddHHmmss timestamp, and the
            // returned URL is what the client opens.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
            logger.info(url);

            // Download permission data is saved before the URL is opened, keyed by the file id
            // taken from that URL.
            saveTempAttPermInfo(url);
            this.getView().openUrl(url);
        } catch (IOException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            //清理缓存
            clearValInPageCache(SCHEMAARRAY, SELECTTREENODES, LEFTROOT,
                    DETAILERRORINFO, APPIDSVALUE, SELECTAPPIDS, KEY_CACHE_CONFSELECTAPPIDS,
                    KEY_CACHE_CONFLEFTROOTNODE, KEY_CACHE_CONFRIGHTROOTNODE, KEY_CACHE_CONFROOTNODEID, KEY_CACHE_CONFLEFTTREESELECTNODES);

            try {
                if (zipInput != null) {
                    zipInput.close();
                }
                String filePath = FileUtils.cleanString(defaultZipPath);
                File zipFile = new File(filePath).getCanonicalFile();
                if (zipFile.exists()) {
                    // 删除本次导出的临时文件夹
                    AppUtils.deleteKd(zipFile);
                    // 包名文件夹为空时一并删除
                    String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                    appNumberStr = FileUtils.cleanString(appNumberStr);
                    File appNumberPath = new File(appNumberStr);
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();

                        logger.info(appNumberPath + "delete:" + deleteFlag);
                    }
                }
            } catch (Exception ioExp) {
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
            }
        }
        // The parent receives "success" only when the whole export reached this point.
        this.getView().returnDataToParent(SUCCESS_MSG);
        this.getView().close();
    }

    /**
     * Same naming as the default package: lowercase cloud number, app number and "-dm", for
     * example "fi-gl-dm".
     */
    private String getappPackageName(String appId) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appNum = appMeta.getNumber().toLowerCase();
        DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        String cloudNum = cldObj.getString("number").toLowerCase();
        return String.format("%1$s-%2$s-dm", cloudNum, appNum);
    }

    private String getDMPath(String appId) {
        String appPackageName = getappPackageName(appId);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", LOCALPATH, File.separator, appPackageName));
    }

    /**
     * @Description 获取应用zip包路径：LOCALPATH\\appPackageName\\traceId的sha256值
     **/
    private String getZipPath(String appId) {
        String dmPath = getDMPath(appId);

        // The trace id is hashed to 64 hex characters, so each request gets its own folder name
        // under the package folder.
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", dmPath, File.separator, traceIdHash));
    }

    /**
     * @param defaultZipPath 默认应用zip包路径
     * @return 导出结果，包含success及出错时的message
     */

    private Map<String, Object> metaConfirmToExport(Map<String, TreeNode> allAppNodesMap, String defaultZipPath) {
        // Exports each grouped app in turn and returns at the first failure with success false and
        // the exception message; otherwise success stays true.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(SUCCESS_MSG, true);
        for (Map.Entry<String, TreeNode> nodeEntry : allAppNodesMap.entrySet()) {
            String selectAppId = nodeEntry.getKey();
            TreeNode appNode = nodeEntry.getValue();

            List<String> pageIds = new ArrayList<>();
            List<String> scriptIds = new ArrayList<>();
            boolean appFlag = false;
            if (appNode.getChildren() != null && appNode.getChildren().size() > 0) {
                List<TreeNode> formNodes = appNode.getChildren();

                for (TreeNode formNode : formNodes) {
                    // Bill node ids are form ids, so they are exported as page metadata below.
                    String pageId = formNode.getId();
                    pageIds.add(pageId);
                }
            }

            //应用节点都被导出
            appFlag = true;

            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);
            DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
            selectCldObj.getPkValue().toString();
            String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
            String appPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));

            try {
                File appFile = new File(appPath).getCanonicalFile();
                if (!appFile.exists()) {
                    appFile.mkdirs();
                }

                // Registering with an empty list ensures the app number has an entry, so the
                // packaging loop writes its xml even when no sql scripts follow.
                updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());
                // 导出应用、页面、附加脚本元数据
                if (appFlag) {
                    DevportalUtil.expAppMetadata(selectAppId, appPath, "EXPORT_APP");
                }
                if (!pageIds.isEmpty()) {
                    for (String pageId : pageIds) {
                        // Ids with no row in bos_formmeta are skipped rather than failing the
                        // export.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
                        }
                    }
                }
                if (!scriptIds.isEmpty()) {
                    for (String scriptId : scriptIds) {
                        DevportalUtil.expScriptMeta(scriptId, appPath);
                    }
                }
                // 导出缓存中控件方案的预置数据脚本
                JSONArray schemaArray = JSONArray.parseArray(getPageCache().get(SCHEMAARRAY));
                if (schemaArray != null && !schemaArray.isEmpty()) {
                    for (Object scheamIdObj : schemaArray) {
                        String schemaId = (String) scheamIdObj;
                        String schemaSqlName = String.format("%s.sql", schemaId);
                        // Each schema id gives an <id>.sql file registered as a preinsdata KSQL
                        // script, routed by the ide_controlschema entity's database route, under
                        // this app's entry in selectAppFileInfoMap.
                        exportCustomSchemaSql(schemaId);

                        MainEntityType type = MetadataServiceHelper.getDataEntityType("ide_controlschema");
                        List<Map<String, String>> sqlList = new ArrayList<>();
                        sqlList.add(getSqlInfo(schemaSqlName, PREINSDATA, "KSQL", type.getDBRouteKey()));
                        updateFileDirInfo(selectAppId, selectAppNum, sqlList);
                    }
                }
            } catch (Exception e) {
                resultMap.put(SUCCESS_MSG, false);
                resultMap.put("message", e.getMessage());
                return resultMap;
            }
        }
        return resultMap;
    }

    /**
     * 获取应用导出目录
     *
     * @param defaultZipPath 默认压缩包目录
     * @param selectAppNum   应用编码
     */
    private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {
        // A blank path falls back to the zip path of the app passed in the form's "bizappid"
        // parameter. The result is defaultZipPath plus the app number, for example
        // ".../fi-gl-dm/<hash>/gl".
        if (StringUtils.isBlank(defaultZipPath)) {
            String defaultAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
            defaultZipPath = getZipPath(defaultAppId);
        }
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", defaultZipPath, File.separator, selectAppNum));
    }

    /**
     * 获取datamodel目录
     *
     * @param defaultZipPath 默认压缩包目录
     * @param selectAppNum   应用编码
     */
    private String getDataModelPath(String defaultZipPath, String selectAppNum) {
        String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s", exportPath, File.separator, DATAMODEL));
    }

    /**
     * @param defaultZipPath 默认目录
     * @param appVer         应用版本
     * @param selectAppNum   选择应用编码
     * @return main路径
     */
    private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {
        String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
        // Gives datamodel/version/main under the app folder, for example
        // ".../gl/datamodel/1.0/main".
        return FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s", datamodelPath, File.separator, appVer, File.separator, MAIN));
    }

    /**
     * 更新文件目录信息
     * 缓存选择应用id对应的文件目录信息及sql脚本
     *
     * @param selectAppId     应用id
     * @param funcAppFileName 应用编码
     * @param sqlList         应用id对应的sql执行文件
     */
    private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList) {
        // The first call for a file name stores the given list itself, and later calls append into
        // it. For example, the empty list registered before the schema loop becomes the list that
        // later receives each schema's sql entry.
        Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
        if (funcAppInfoMap == null) {
            funcAppInfoMap = new HashMap<>();
            funcAppInfoMap.put(funcAppFileName, sqlList);

            selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
        } else {
            List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
            if (sqlScriptlist == null) {
                funcAppInfoMap.put(funcAppFileName, sqlList);
            } else {
                sqlScriptlist.addAll(sqlList);
            }
        }
    }

    /**
     * 导出自定义控件方案相关联表数据
     *
     * @param schemaId 控件方案id，作为sql文件名
     */
    public void exportCustomSchemaSql(String schemaId) {
        // The folder comes from the SELECT_APP_PATH page-cache key, not from an argument, and the
        // sql goes into its preinsdata subfolder.
        String appPath = getPageCache().get(SELECT_APP_PATH);
        // 控件方案数据的insert语句
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);

        String prePath = appPath + File.separator + PREINSDATA;
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()) {
            preFile.mkdirs();
        }

        File schemaFile = new File(schemaFilePath);
        // An existing file is not rewritten, so one schema id is written once per folder; write
        // errors become a KDBizException, which metaConfirmToExport catches and reports.
        if (!schemaFile.exists()) {
            Path customZipPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            try (OutputStreamWriter outputSteramWriter = new OutputStreamWriter(Files.newOutputStream(customZipPath), UTF8)) {
                outputSteramWriter.write(insertSql);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 获取单个sql信息
     *
     * @param sqlFileName sql文件名
     * @param sqlFileType sql执行类型
     * @param dbType      数据库类型
     * @param dbroute     数据库路由
     * @return sql信息
     */
    private Map<String, String> getSqlInfo(String sqlFileName, String sqlFileType, String dbType, String dbroute) {
        // One script entry: file name, execution type, database type and route, in the form the
        // app xml lists consume.
        Map<String, String> sqlMap = new HashMap<>();
        sqlMap.put("sqlfilename", sqlFileName);
        sqlMap.put("sqlfiletype", sqlFileType);
        sqlMap.put("dbtype", dbType);
        sqlMap.put("dbroute", dbroute);
        return sqlMap;
    }

    /**
     * @Description 确认资源文件：包括jar、static资源文件
     **/
    private Map<String, Object> resourceConfirmToExport(DynamicObjectCollection resourceEntryColl, String defaultZipPath, Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap) {
        // The jar and staticResource digest groups are put into the caller's maps before the loop,
        // so they exist even when no row of that type succeeds.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(SUCCESS_MSG, true);
        Map<String, String> jarMD5Map = new HashMap<>();
        Map<String, String> jarSHAMap = new HashMap<>();
        Map<String, String> staticSourceMD5Map = new HashMap<>();
        Map<String, String> staticSourceSHAMap = new HashMap<>();
        md5Map.put(KEY_RESOURCETYPE_JAR, jarMD5Map);
        md5Map.put("staticResource", staticSourceMD5Map);
        shaMap.put(KEY_RESOURCETYPE_JAR, jarSHAMap);
        shaMap.put("staticResource", staticSourceSHAMap);
        Set<String> jarAppNumSet = new HashSet<>();
        for (DynamicObject entry : resourceEntryColl) {
            String resourceFileName = entry.getString(KEY_RESOURCEENTRY_NAME);
            DynamicObject resourceAppObj = entry.getDynamicObject(KEY_RESOURCEENTRY_APPID);
            String resourceAppId = resourceAppObj.getPkValue().toString();
            String resourceType = entry.getString(KEY_RESOURCEENTRY_TYPE);
            if (StringUtils.equalsIgnoreCase(KEY_RESOURCETYPE_JAR, resourceType)) {
                // Only jar rows add their app number to the set that is passed on to
                // createKdpkgsXML.
                jarAppNumSet.add(resourceAppObj.getString("number"));
            }
            String resourceUrl = entry.getString(KEY_RESOURCEENTRY_URL);
            try {
                // A failing row does not stop the loop; its message is merged in, so one bad row
                // marks the whole result as failed while the other rows are still exported.
                expRepource(resourceFileName, resourceUrl, resourceAppId, resourceType,
                        defaultZipPath, jarMD5Map, jarSHAMap, staticSourceMD5Map, staticSourceSHAMap);
            } catch (Exception e) {
                String appName = resourceAppObj.getLocaleString("name").getLocaleValue();
                String errMsg = String.format(ResManager.loadKDString("应用【%1$s】导出【%2$s】数据时出现错误", "BizObjExportPlugin_8", "bos-devportal-plugin"),
                        appName, resourceFileName);
                updateResultMap(resultMap, false, errMsg);
                logger.error(errMsg);
            }
        }
        resultMap.put("jarappnum", jarAppNumSet);
        return resultMap;
    }

    /**
     * @Description 导出页面配置的jar、静态资源文件
     **/
    private void expRepource(String resourceName, String resourceUrl, String resourceAppId, String resourceType, String expRootPath,
                             Map<String, String> jarMD5Map, Map<String, String> jarSHAMap, Map<String, String> staticSourceMD5Map, Map<String, String> staticSourceSHAMap) {

        // 资源文件相对路径
        String relativePath = null;

        // 编码对象
        Map<String, String> resourceMD5Map = new HashMap<>();
        Map<String, String> resourceSHAMap = new HashMap<>();

        // 判断是jar包还是static文件
        if (StringUtils.equalsIgnoreCase(KEY_RESOURCETYPE_JAR, resourceType)) {
            relativePath = resourceType;
            resourceMD5Map = jarMD5Map;
            resourceSHAMap = jarSHAMap;
        } else if (StringUtils.equalsIgnoreCase(KEY_RESOURCETYPE_STATIC, resourceType)) {
            relativePath = String.format("%1$s%2$s%3$s", RESOURCE, File.separator, UPLOADSOURCE);
            resourceMD5Map = staticSourceMD5Map;
            resourceSHAMap = staticSourceSHAMap;
        }

        // 导出静态文件或jar
        AppPackageUtil.exportJarOrStaticSource(expRootPath, resourceName, resourceUrl, relativePath);

        // 得到编码值
        String resourceFullPathStr = String.format("%1$s%2$s%3$s%4$s%5$s", expRootPath, File.separator, relativePath, File.separator, resourceName);
        // Hashes the file just exported. For a jar the parent folder is "jar", so its md5 gets the
        // app number prefix inside getEncodeVal.
        getEncodeVal(resourceAppId, resourceFullPathStr, resourceMD5Map, resourceSHAMap);
    }

    /**
     * @Description 计算文件的md5及sha256编码值，按文件名记录
     **/
    private void getEncodeVal(String appId, String fileFullPathStr, Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {
        // The digest key is the bare file name, so two files with the same name in one group leave
        // only the last digest.
        fileFullPathStr = FileUtils.cleanString(fileFullPathStr);
        Path fileFullPath = Paths.get(fileFullPathStr);

        Map<String, String> fileEncodeMap = encodeFile(fileFullPath);
        String md5Val = fileEncodeMap.get(KEY_MD5);
        String shaVal = fileEncodeMap.get(KEY_SHA256);
        // A file placed directly in a jar folder gets its md5 prefixed with the app number, for
        // example "app1-<md5>". This needs a non-null appId.
        if (fileFullPath.getParent() != null && StringUtils.equalsIgnoreCase(KEY_RESOURCETYPE_JAR, String.valueOf(fileFullPath.getParent().getFileName()))) {
            String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false).getNumber().toLowerCase();
            md5Val = String.format("%1$s%2$s%3$s", appNum, "-", md5Val);
        }
        // Separators are normalised to "/" so the file name after the last "/" is found on any
        // platform.
        fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
        String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);
        fileMD5Map.put(fileName, md5Val);
        fileSHAMap.put(fileName, shaVal);
    }

    /**
     * @Description 编码文件
     **/
    private Map<String, String> encodeFile(Path filePath) {
        // Reads the whole file into memory in 1024-byte chunks and takes hex md5 and sha256
        // digests of the same bytes. On any read error both values stay empty strings and the
        // error is only logged.
        Map<String, String> encodeMap = new HashMap<>(2);

        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath); ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
        }
        encodeMap.put(KEY_MD5, md5Val);
        encodeMap.put(KEY_SHA256, shaVal);
        return encodeMap;
    }

    /**
     * @Description 更新返回结果信息
     **/
    private void updateResultMap(Map<String, Object> resultMap, boolean newSucVal, Object newErrMsg) {
        // Success can only go from true to false: old true with new false gives false, and old
        // false stays false. Messages are joined with the line separator, so "A" then "B" becomes
        // "A", newline, "B".
        boolean oldSuccess = Boolean.parseBoolean(resultMap.get(SUCCESS_MSG).toString());
        Object oldErrMsgObj = resultMap.get("message");

        oldSuccess = oldSuccess ? newSucVal : oldSuccess;
        newErrMsg = oldErrMsgObj == null ? newErrMsg : StringUtils.join(new Object[]{oldErrMsgObj, System.lineSeparator(), newErrMsg});
        resultMap.put(SUCCESS_MSG, oldSuccess);
        resultMap.put("message", newErrMsg);
    }

    /**
     * 将文本信息写入指定文件
     *
     * @param detailErrorInfo 文本信息
     * @param packagePath     os文件本地路径
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        // Any existing file is deleted and a new one created before writing the UTF-8 bytes; if
        // creation fails nothing is written. IO errors are logged, not thrown.
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.info(packageFile + "delete:" + packageDelete);
            }
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                byte[] bytes = detailErrorInfo.getBytes(UTF8);
                fos.write(bytes);
            }
        } catch (IOException e) {
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }

    /**
     * 将数据包进行zip
     *
     * @param sourcePath     待打包源文件路径
     * @param appPackageName 应用包名
     * @param dmFileExpPath  zip包输出的根目录，包输出到其下的dm目录
     */
    private void zipDMFile(String sourcePath, String appPackageName, String dmFileExpPath) {
        // 获取文件信息
        JSONArray files = new JSONArray();
        File file = new File(sourcePath);
        // A missing source folder leaves the file list empty, so an empty zip is written.
        if (file.exists()) {
            files.add(sourcePath);
        }
        // zip路径
        File dmFile = new File(String.format("%1$s%2$s%3$s", dmFileExpPath, File.separator, "dm"));
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        // Output goes to dmFileExpPath/dm/appPackageName.zip, the same path confirmToExport hashes
        // afterwards. IO errors become a RuntimeException, which the per-app catch in
        // confirmToExport shows.
        String zipFilePath = dmFileExpPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存临时文件下载权限信息
     *
     * @param url 临时文件url
     */
    private void saveTempAttPermInfo(String url) {
        // Does nothing unless "checkTempAttUrlPerm" is present and true; it may arrive as a String
        // or a Boolean.
        Object checkSign = getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null) {
            return;
        }
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String) checkSign);
        } else {
            check = (boolean) checkSign;
        }

        if (!check) {
            return;
        }
        // 实体标识
        String entityNum = (String) getView().getFormShowParameter().getCustomParam("attDownloadRight_entityNum");
        // 应用标识
        String appid = (String) getView().getFormShowParameter().getCustomParam("attDownloadRight_appId");

        String tempFileId = UrlUtil.getParam(url, "id");

        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        // {"entityNum":"1","appId":"1"}
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);// 实体标识
        refEntitiyMap.put("appId", appid);// 引用应用id
        // The entity and app ids are stored as JSON under "TempFileCheckId:" plus the temp file id
        // taken from the URL's "id" parameter.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
    }

    /**
     * Removing a key that is not present is harmless, so callers can list every key they might
     * have set.
     */
    protected void clearValInPageCache(String... cacheKeys) {
        for (String cacheKey : cacheKeys) {
            this.getPageCache().remove(cacheKey);
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        String searchText = e.getText();
        if (StringUtils.equals(Key_LeftSearch, search.getKey())) {
            // Filtering works on a fresh copy parsed from the cache, so the cached full tree is
            // untouched and a blank search restores every node.
            String leftTreeNodesValue = this.getPageCache().get("leftRoot");
            TreeNode leftRoot = null;
            List<TreeNode> clouds = new ArrayList<>();
            if (StringUtils.isNotBlank(leftTreeNodesValue)) {
                leftRoot = SerializationUtils.fromJsonString(leftTreeNodesValue, TreeNode.class);
                clouds = leftRoot.getChildren();
            }
            if (StringUtils.isNotBlank(searchText)) {
                searchTree(searchText, clouds);
            }

            TreeView leftTree = (TreeView) this.getView().getControl("treeviewapsource");

            leftTree.deleteAllNodes();
            leftTree.addNode(leftRoot);
            leftTree.setRootVisible(false);
            leftTree.focusNode(leftRoot);

        } else if (StringUtils.equals(Key_RightSearch, search.getKey())) {

            // The filtered right view is not written back, so commit still uses the full cached
            // selection.
            String rightTreeNodesCacheValue = this.getPageCache().get("rightRoot");
            TreeNode rightRoot = new TreeNode();
            List<TreeNode> clouds = new ArrayList<>();
            if (StringUtils.isNotBlank(rightTreeNodesCacheValue)) {
                rightRoot = SerializationUtils.fromJsonString(rightTreeNodesCacheValue, TreeNode.class);
                clouds = rightRoot.getChildren();
            }

            if (StringUtils.isNotBlank(searchText)) {
                searchTree(searchText, clouds);
            }

            TreeView rightTree = (TreeView) this.getView().getControl("treeviewselect");

            rightTree.deleteAllNodes();

            rightRoot.setIsOpened(true);
            rightTree.addNode(rightRoot);
            rightTree.setRootVisible(false);
            rightTree.focusNode(rightRoot);
            rightTree.updateNode(rightRoot);
        }
    }

    /**
     * Matching uses case-sensitive contains on node text. A matching cloud keeps everything below
     * it; otherwise a matching app keeps all its bills; otherwise only matching bills stay. Apps
     * with no matching bill, including apps with no bills at all, are removed, and clouds left
     * with no app are dropped. For example, searching "Pay" in a cloud and app that do not match
     * keeps only a bill "Payment".
     */
    private static void searchTree(String searchText, List<TreeNode> clouds) {
        List<TreeNode> removCloudNode = new ArrayList<>();
        for (TreeNode cloudNode : clouds) {
            if (cloudNode.getText().contains(searchText)) {
                continue;
            } else {
                List<TreeNode> appNodes = new ArrayList<>();
                appNodes = cloudNode.getChildren();
                List<String> removeAppNodeId = new ArrayList<>();

                for (TreeNode appNode : appNodes) {
                    if (appNode.getText().contains(searchText)) {
                        continue;
                    } else {
                        List<TreeNode> billNodes = new ArrayList<>();
                        billNodes = appNode.getChildren();
                        List<String> removeBillId = new ArrayList<>();
                        for (TreeNode bill : billNodes) {
                            if (bill.getText().contains(searchText)) {
                                continue;
                            } else {
                                removeBillId.add(bill.getId());
                            }
                        }
                        // Equal counts mean no bill matched, so the whole app is marked for
                        // removal instead of removing its bills one by one.
                        if (removeBillId.size() == billNodes.size()) {
                            removeAppNodeId.add(appNode.getId());
                            continue;
                        } else {
                            for (String billID : removeBillId) {
                                //去除不匹配的单据
                                appNode.deleteChildNode(billID);
                            }
                        }
                    }
                }
                if (removeAppNodeId.size() == appNodes.size()) {
                    removCloudNode.add(cloudNode);
                    continue;
                } else {
                    for (String appID : removeAppNodeId) {
                        cloudNode.deleteChildNode(appID);
                    }
                }
            }
        }
        // Clouds are removed after the loop so the list is not changed while it is being iterated.
        for (TreeNode cloudNode : removCloudNode) {
            //去除节点
            clouds.remove(cloudNode);
        }

    }

}
