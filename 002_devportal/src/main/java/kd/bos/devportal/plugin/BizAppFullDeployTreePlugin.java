/*
 * Lets the user check configuration leaves in a left tree built for one app, collect them in a
 * right tree and remove them again, while recording in the page cache which apps the picks belong
 * to. Setup runs from afterCreateNewData: both roots are built, serialized into the page cache and
 * bound to their controls. The add button merges the left selection into a cached list and
 * rebuilds the whole right tree from that list by climbing each leaf's ancestors through childless
 * copies of the cached left tree. The delete button shrinks the cached list, recounts the app ids
 * and removes the checked nodes from both trees.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * summary：负责树表
 *
 */
public class BizAppFullDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener,
        ClickListener {

    /**
     * Used only to log how long building the left tree's children takes.
     */
    private static Log logger = LogFactory.getLog(BizAppFullDeployTreePlugin.class);

    /**
     * Both trees use this class as their node click listener; the five keys registered here are
     * the ones click dispatches on, so a new button needs an entry in both places.
     */
    @Override
    public void registerListener(EventObject e) {
        // 点击树节点
        TreeView confLeftTreeView = getView().getControl("conftree");
        confLeftTreeView.addTreeNodeClickListener(this);

        TreeView confRightTreeView = getView().getControl("conftreeselect");
        confRightTreeView.addTreeNodeClickListener(this);

        this.addClickListeners(new String[] {"confbtn_addnode", "confbtn_delnode", "beforeconf", "nextconf",
                "confconfirm"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 绑定树数据
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        // The app id comes from the form's custom parameter bizappid, and the trees are bound
        // before the parent's handler runs.
        confTreesBindData(bizAppId);
        super.afterCreateNewData(e);
    }

    /**
     * Both roots are cached as JSON because later add and delete clicks rebuild from these cached
     * copies rather than from the controls.
     */
    private void confTreesBindData(String appId) {
        List<String> appIdList = new ArrayList<>();
        appIdList.add(appId);
        // 绑定资源树数据
        TreeNode confLeftRootNode = renderNewConfTreeRoot("left", "confrootnode");
        // 获取根节点所有子节点，以树形式展开
        long start = new Date().getTime();
        // createConfLeftTreeNodes is inherited; the elapsed milliseconds around it are logged.
        confLeftRootNode.addChildren(createConfLeftTreeNodes(appIdList));
        long end = new Date().getTime();
        logger.info(
                // CHECKSTYLE:OFF
                String.format("【配置信息】页签左树构造所有子级节点共花费时间：%s ms", (end - start)));
        // CHECKSTYLE:ON

        // 创建对象勾选对象时用来缓存所有树节点的数据，从根节点开始一直到所有子级节点，取对象的时候，需要把所有数据填充完整
        this.getPageCache().put("confleftroot", SerializationUtils.toJsonString(confLeftRootNode));

        TreeView confLeftTreeView = (TreeView) this.getView().getControl("conftree");
        // Multi-select allows several nodes to be checked at once, and the visible root can be
        // checked, which is why the delete path unchecks it explicitly.
        confLeftTreeView.setMulti(true);
        confLeftTreeView.setRootVisible(true);
        confLeftTreeView.addNode(confLeftRootNode);

        // 生成空树，绑定到右侧树控件
        TreeNode confRightRootNode = renderNewConfTreeRoot("right", "confrootnode");
        // The right root is cached while still empty; getAllTreeNode deserializes a fresh copy of
        // it on every rebuild, so each rebuilt right tree starts from an empty root.
        this.getPageCache().put("confrightroot", SerializationUtils.toJsonString(confRightRootNode));
        TreeView confRightTreeView = (TreeView) this.getView().getControl("conftreeselect");
        confRightTreeView.setMulti(true);
        confRightTreeView.setRootVisible(true);
        confRightTreeView.addNode(confRightRootNode);
    }

    /**
     * 渲染根节点
     * 
     * @param position
     *            左树/右数
     * @param nodeId
     *            针对同一表单内不同树，节点Id值需不同
     */
    private TreeNode renderNewConfTreeRoot(String position, String nodeId) {
        // For the right tree this text is inserted into the second resource string through its %s.
        String nodeText = ResManager.loadKDString("功能配置", "BizAppFullDeployTreePlugin_0",
                "bos-devportal-plugin");
        if (StringUtils.equalsIgnoreCase(position, "right")) {
            nodeText = String.format(ResManager.loadKDString("已选%s", "BizAppFullDeployTreePlugin_1",
                    "bos-devportal-plugin"), nodeText);
        }
        // The empty parent id marks the root: the ancestor climb stops at a blank parent, and
        // getAllTreeNode replaces a blank-parent node with the cached right root. Both trees are
        // given the id confrootnode.
        TreeNode Root = new TreeNode("", nodeId, nodeText);
        Root.setIsOpened(true);
        return Root;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlkey = control.getKey();

        switch (controlkey) {
            // 资源树：添加按钮，将左侧树已勾选的一条或多条树节点，添加至右侧已选的树内
            case "confbtn_addnode":
                confRightTreeAddNodes();
                break;
            // 已选树：删除按钮，将右侧树已勾选的一条或多条树节点，删除
            case "confbtn_delnode":
                confRightTreeDelNodes();
                break;
            case "beforeconf":
                beforeStep(controlkey);
                break;
            case "nextconf":
                nextStep(controlkey);
                break;
            case "confconfirm":
                changeToConfirm();
                break;
            default:
                break;
        }
        // The parent handler runs for every key, including those handled here.
        super.click(evt);
    }

    /**
     * 添加配置信息节点至右侧已选树内
     */
    private void confRightTreeAddNodes() {
        TreeView confLeftTreeView = getView().getControl("conftree");
        TreeView confRightTreeView = getView().getControl("conftreeselect");
        List<Map<String, Object>> confLeftTreeSelectNodes = confLeftTreeView.getTreeState().getSelectedNodes();
        // With nothing checked, only a tip is shown and the cache is left unchanged.
        if (confLeftTreeSelectNodes.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选需要制作补丁的功能配置。",
                    "BizAppFullDeployTreePlugin_2", "bos-devportal-plugin"));
            return;
        }

        // 将当前所有已选树节点信息缓存
        confLeftTreeSelectNodes = updateCacheConfLeftSelectNodes(confLeftTreeSelectNodes, "add");

        // 生成右侧选择树
        TreeNode confRightTreeRootNode = createConfRightTreeNodes(confLeftTreeSelectNodes);
        // The rebuilt root carries every cached selection, not only the new ones; null means a
        // checked leaf could not be traced to a root, and the right tree is then left as it is.
        if (confRightTreeRootNode != null) {
            confRightTreeView.addNode(confRightTreeRootNode);
            confRightTreeView.updateNode(confRightTreeRootNode);
        }
    }

    /**
     * 更新树节点已选缓存信息
     * 
     * @param confSelectNodes
     *            已选树节点
     * @param type
     *            添加/删除
     */
    private List<Map<String, Object>> updateCacheConfLeftSelectNodes(List<Map<String, Object>> confSelectNodes,
                                                                     String type) {
        // Both branches work on the key conflefttreeselectnodes, so add and delete edit the same
        // cached selection list; both callers pass add or del, and any other type returns null.
        List<Map<String, Object>> confLeftTreeSelectNodeList = null;
        switch (type) {
            // 添加已选树节点
            case "add":
                // 左侧勾选的前置信息直接存缓存
                confLeftTreeSelectNodeList = (List) addValToPageCache("conflefttreeselectnodes", confSelectNodes);
                break;
            // 删除已选树节点
            case "del":
                // 取出缓存的、过滤出来保存
                confLeftTreeSelectNodeList = (List) delValInPageCache("conflefttreeselectnodes", confSelectNodes);
                break;
            default:
                break;
        }
        return confLeftTreeSelectNodeList;
    }

    /**
     * 将左侧勾选的树节点构建成右侧树，并缓存所选应用id及各应用节点
     * 
     * @param confLeftTreeSelectedNodeList
     *            左侧勾选的树节点
     */
    private TreeNode createConfRightTreeNodes(List<Map<String, Object>> confLeftTreeSelectedNodeList) {
        // The left root is read back from the cache and turned into a map of childless copies.
        // Every leaf in the list is then linked into those shared copies, so all leaves end up
        // under one root object, and the root returned is the one reached by the last leaf.
        TreeNode confRightTreeRootNode = null;
        Set<String> confSelectAppIds = new HashSet<>();
        Map<String, String> confRightTreeNodeMap = new HashMap<>();

        // 获取左侧树最顶层的节点
        TreeNode confLeftRootNode =
                SerializationUtils.fromJsonString(this.getPageCache().get("confleftroot"), TreeNode.class);
        // 左侧树的所有节点转换成map，用于在后续生成右树时进行填充数据
        Map<String, TreeNode> confLeftTreeAllNodeMap = getAllTreeNode(confLeftRootNode);

        // Entries are node maps from the tree state with keys id, text, parentid and isParent;
        // parent entries are skipped because their copies get linked in while climbing from the
        // leaves.
        for (Map<String, Object> selectNodeMap : confLeftTreeSelectedNodeList) {
            // 已选树区分子级还是非子级
            boolean isParent = Boolean.parseBoolean(selectNodeMap.get("isParent").toString());
            // 只处理叶子节点
            if (!isParent) {
                // 重新builder树
                Object parentNodeId = selectNodeMap.get("parentid");
                // A missing or blank parentid becomes an empty string, which the climb treats as
                // the root.
                String parentId = StringUtils.isBlank(parentNodeId) ? "" : parentNodeId.toString();
                String nodeId = selectNodeMap.get("id").toString();
                String text = selectNodeMap.get("text").toString();
                TreeNode confRightLeafNode = new TreeNode(parentId, nodeId, text);

                confRightTreeRootNode = createConfRightTreeNodes(confLeftTreeAllNodeMap, confRightLeafNode);
                // A single untraceable leaf aborts the whole build before the app id set and the
                // app nodes are cached.
                if (null == confRightTreeRootNode) {
                    return confRightTreeRootNode;
                }

                // 计算选择内容的所属应用
                String[] confTreeNodeIdArr = getConfTreeNodeIds(nodeId, confLeftRootNode, 0);
                // Index 0 is the app id; split always returns at least one element, so this index
                // exists.
                String confSelectAppId = confTreeNodeIdArr[0];
                // 应用id去重
                confSelectAppIds.add(confSelectAppId);
                // 缓存应用节点
                TreeNode confRightAppNode = confRightTreeRootNode.getTreeNode(confSelectAppId);
                // For app a the key is conf#a. A later leaf of the same app overwrites the entry
                // with a serialization that also includes the earlier leaves, because the nodes
                // are shared.
                confRightTreeNodeMap.put(String.format("conf#%s", confSelectAppId),
                        SerializationUtils.toJsonString(confRightAppNode));
            }
        }
        // 缓存
        this.getPageCache().put("confselectappids", SerializationUtils.toJsonString(confSelectAppIds));
        // The app id set is written even when it is empty, but the per-app entries are written
        // only when at least one leaf was processed.
        if (!confRightTreeNodeMap.isEmpty()) {
            this.getPageCache().put(confRightTreeNodeMap);
        }

        return confRightTreeRootNode;
    }

    /**
     * 左侧树所有节点存入map，key=节点id，value=不含子节点的节点副本（根节点取缓存的右侧空树根节点）
     * 
     * @param treeNode
     *            起始节点
     */
    private Map<String, TreeNode> getAllTreeNode(TreeNode treeNode) {
        // Each left-tree id is mapped recursively to a childless copy. The node with a blank
        // parent maps instead to a fresh copy of the cached right root, so the climb ends at a
        // node carrying the right root's id and text; if that cache entry is blank, the root maps
        // to null.
        Map<String, TreeNode> allNodeMap = new HashMap<>();
        // 当前节点的副本
        TreeNode tmpTreeNode = null;

        String parentNodeId = treeNode.getParentid();

        if (StringUtils.isNotBlank(parentNodeId)) {
            // 复制当前节点，不含子节点
            tmpTreeNode = new TreeNode(parentNodeId, treeNode.getId(), treeNode.getText());
        } else {
            // 获取缓存的空树
            String confRightRootNodeStr = this.getPageCache().get("confrightroot");
            if (StringUtils.isNotBlank(confRightRootNodeStr)) {
                tmpTreeNode = SerializationUtils.fromJsonString(confRightRootNodeStr, TreeNode.class);
            }
        }

        allNodeMap.put(treeNode.getId(), tmpTreeNode);
        List<TreeNode> children = treeNode.getChildren();

        if (children != null && !children.isEmpty()) {
            for (TreeNode child : children) {
                allNodeMap.put(child.getId(), new TreeNode(child.getParentid(), child.getId(), child.getText()));
                allNodeMap.putAll(getAllTreeNode(child));
            }
        }
        return allNodeMap;
    }

    /**
     * 将左侧勾选节点在所有树内容的父级子级比较，找到父级则将跟现在的左侧点位置一致，直至比较到根节点
     * 
     * @param allTreeNodeMap
     *            左侧树所有的树节点信息
     * @param treeNode
     *            左侧树勾选的子级（最底层）节点
     * @return 根节点，找不到父级时为null
     */
    private TreeNode createConfRightTreeNodes(Map<String, TreeNode> allTreeNodeMap, TreeNode treeNode) {
        // Example: for leaf c under b under root a, c is added to b's copy, b's copy to a's, and
        // a's copy is returned. For a second leaf d under b, d joins b's copy, and isContain skips
        // linking b into a again.
        TreeNode parentNode = null;

        String parentNodeId = treeNode.getParentid();

        // The parent is found by a case-insensitive scan over all map values rather than a lookup,
        // so each step scans the whole map. If no id matches, null is returned.
        if (StringUtils.isNotBlank(parentNodeId)) {
            Collection<TreeNode> allTreeNodes = allTreeNodeMap.values();
            for (TreeNode tmpNode : allTreeNodes) {
                if (StringUtils.equalsIgnoreCase(parentNodeId, tmpNode.getId())) {

                    // Without this check, climbing a shared ancestor chain a second time would
                    // attach the same child twice.
                    if (!isContain(tmpNode, treeNode)) {
                        tmpNode.addChild(treeNode);
                    }

                    parentNode = createConfRightTreeNodes(allTreeNodeMap, tmpNode);
                    break;
                }
            }
        } else {
            // A blank parent id means this node is the root and ends the recursion.
            parentNode = treeNode;
        }
        return parentNode;
    }

    // 判断一个父级树上是否存在子级树
    private boolean isContain(TreeNode parentNode, TreeNode childNode) {
        // Ids are compared ignoring case, and a null or empty child list gives false.
        boolean isContainFlag = false;
        List<TreeNode> children = parentNode.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode tmpNode : children) {
                if (StringUtils.equalsIgnoreCase(tmpNode.getId(), childNode.getId())) {
                    isContainFlag = true;
                    break;
                }
            }
        }
        return isContainFlag;
    }

    /**
     * 已选树删除按钮事件，删除已选树内一条或多条树节点
     */
    private void confRightTreeDelNodes() {
        // Selected node maps drive the cache removal and the app id recount, while checked ids
        // decide which nodes leave the controls. Right-tree ids equal left-tree ids, so the same
        // list, without confrootnode, also unchecks the left tree.
        TreeView confLeftTreeView = getView().getControl("conftree");
        TreeView confRightTreeView = getView().getControl("conftreeselect");
        List<Map<String, Object>> confRightTreeSelectNodes = confRightTreeView.getTreeState().getSelectedNodes();

        // 勾选节点的id集合
        List<String> ids = confRightTreeView.getTreeState().getCheckedNodeIds();
        // An empty checked list stops here, before any cache change.
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要移除的功能配置。",
                    "BizAppFullDeployTreePlugin_3", "bos-devportal-plugin"));
            return;
        }

        // 从缓存中移除已选树节点信息
        confRightTreeSelectNodes = updateCacheConfLeftSelectNodes(confRightTreeSelectNodes, "del");

        // The set is recounted from the leaves left in the cached list and overwrites the one
        // written by the add path; entries under conf# keys are not touched here.
        Set<String> confSelectAppIds = new HashSet<>();

        // 获取左侧树最顶层的节点
        TreeNode confLeftRootNode =
                SerializationUtils.fromJsonString(this.getPageCache().get("confleftroot"), TreeNode.class);
        // The list iterated here is the one returned by the cache removal, not the right tree's
        // raw selection.
        for (Map<String, Object> leftSelectNodeMap : confRightTreeSelectNodes) {
            String nodeId = leftSelectNodeMap.get("id").toString();
            // 已选树区分子级还是非子级
            boolean isParent = Boolean.parseBoolean(leftSelectNodeMap.get("isParent").toString());
            // 只处理叶子节点
            if (!isParent) {
                // 获取树节点内容对应的所属应用的id
                String[] confTreeNodeIdArr = getConfTreeNodeIds(nodeId, confLeftRootNode, 0);
                String confSelectAppId = confTreeNodeIdArr[0];
                // 应用id去重
                confSelectAppIds.add(confSelectAppId);
            }
        }

        // 覆盖已选中的应用id集合
        this.getPageCache().put("confselectappids", SerializationUtils.toJsonString(confSelectAppIds));

        // 根节点不删除
        ids.remove("confrootnode");
        // 已选树删除此节点
        confRightTreeView.deleteNodes(ids);
        // 取消根节点勾选
        confRightTreeView.uncheckNode("confrootnode");

        // 取消资源树勾选
        confLeftTreeView.uncheckNodes(ids);
    }

    /**
     * 按分隔符拆分节点id，第一段为所属应用id
     * 
     * @param nodeId
     *            当前树节点的id
     * @param confRootNode
     *            树的最顶层
     * @param startLevel
     *            起始层级
     * @return 拆分后的id段
     */
    String[] getConfTreeNodeIds(String nodeId, TreeNode confRootNode, int startLevel) {
        // The split pattern starts as "#", gets every inherited entity number found inside the id
        // appended, and gets a trailing "#" when the level is above 2. Example: "app#name" with no
        // matching entity number at level 2 splits on "#" into app and name; "app#E#k" with a
        // matching E at level 3 splits on "#E#" into app and k.
        String regex = "#";

        List<String> allEntityNums = new ArrayList<>();
        allEntityNums.addAll(EXPORTEDENTITYDATAUNDERAPP);
        allEntityNums.addAll(EXPORTEDENTITYDATA);
        // When several entity numbers match, they are concatenated in list order, the under-app
        // ones first, and inserted into the regex as they are.
        for (String entityNum : allEntityNums) {
            if (nodeId.contains(entityNum)) {
                regex = String.format("%1$s%2$s", regex, entityNum);
            }
        }

        // startLevel is used only here, as the level at which getNodeLevel starts counting.
        int nodeLevel = confRootNode.getNodeLevel(nodeId, startLevel);
        if (nodeLevel > 2) {
            regex = String.format("%s#", regex);
        }

        // If the pattern does not occur, the whole id comes back as the single element, so index 0
        // is then the full node id.
        return nodeId.split(regex);
    }
}
