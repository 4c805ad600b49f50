/*
 * Keeps one organization view as a lazily expanded tree, loading nodes through
 * OrgUnitServiceHelper. The root node, with each child level opened so far, is stored as JSON in
 * the page cache under "orgMobileRootTreeNode". initialize loads the root, falling back to the
 * default root when the requested id is not found; a later instance rebuilds that root from the
 * cache in getRootNode, and falls back to a placeholder when nothing was cached. query returns an
 * opened node's children from the cached tree; otherwise it fetches them, attaches them and
 * re-caches the tree. All service requests share the settings built in getOrgTreeParam.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgMobileTree {
    private IFormView formView;
    private long viewId;
    private String nameProperty;
    private String orderBy;
    private final static String CACHE_ROOT_TREENODE = "orgMobileRootTreeNode";
    /**
     * Null until initialize or getRootNode fills it.
     */
    private TreeNode rootNode;

    public OrgMobileTree(IFormView formView, long viewId, String nameProperty, String orderBy) {
        this.formView = formView;
        this.viewId = viewId;
        this.nameProperty = nameProperty;
        this.orderBy = orderBy;
    }

    public TreeNode initialize(long orgId, List<Long> rangeOrgIds) {
        return this.initialize(orgId, rangeOrgIds, true);
    }

    public TreeNode initialize(long orgId, List<Long> rangeOrgIds, boolean cacheRootNode) {
        // A null range means no restriction. An empty range means nothing is in range, so no
        // service call is made and, on a fresh instance, the placeholder root is used.
        if (rangeOrgIds == null || !rangeOrgIds.isEmpty()) {
            OrgTreeParam orgTreeParam = this.getOrgTreeParam(orgId, rangeOrgIds, null);
            this.rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
            // If the id cannot be found directly, search again without it to get the default root node
            if (this.rootNode == null && orgId != 0) {
                orgTreeParam.setId(0);
                this.rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
            }
        }
        if (this.rootNode == null) {
            this.emptyRootNode();
        } else {
            // The root starts unopened, so its children are still fetched on first access; a
            // non-leaf root gets an empty list so its hc flag reads true.
            this.rootNode.setIsOpened(false);
            if (!this.rootNode.isLeaf()) {
                this.rootNode.setChildren(new ArrayList<>());
            }
        }
        if (cacheRootNode) {
            this.cacheRootNode();
        }

        return this.rootNode;
    }

    private void emptyRootNode() {
        // Placeholder root with a blank id and localized text, not checkable; callers recognize it
        // by the blank id.
        this.rootNode = new TreeNode("", "",
                ResManager.loadKDString("暂无可选组织", "OrgMobileTree_0", "bos-designer-plugin", new Object[0]));
        this.rootNode.setCheckable(false);
    }

    public void cacheRootNode() {
        if (this.rootNode == null) {
            // A null root removes the cache entry instead of storing an empty value.
            this.formView.getPageCache().remove(CACHE_ROOT_TREENODE);
        } else {
            this.formView.getPageCache().put(CACHE_ROOT_TREENODE, SerializationUtils.toJsonString(this.rootNode));
        }

    }

    public TreeNode getRootNode() {
        if (this.rootNode == null) {
            String rootNodeCache = this.formView.getPageCache().get(CACHE_ROOT_TREENODE);
            if (StringUtils.isBlank(rootNodeCache)) {
                this.emptyRootNode();
            } else {
                // The cached JSON includes every opened level, so children fetched in earlier
                // requests are reused.
                this.rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            }
        }
        return this.rootNode;
    }

    public List<TreeNode> queryParentNodeById(String nodeId) {
        this.getRootNode();
        List<TreeNode> treeNodeList;
        // When the id is the root's, the path is only the root.
        if (Objects.equals(this.rootNode.getId(), nodeId)) {
            treeNodeList = new ArrayList<>(1);
            treeNodeList.add(this.rootNode);
        } else {
            TreeNode treeNode = this.rootNode.getTreeNode(nodeId);
            if (treeNode == null) {
                // A node that was never loaded into the cached tree is fetched by id, and its
                // ancestors are then found from its long number.
                treeNode = this.queryOne(Long.parseLong(nodeId));
            }
            if (treeNode == null) {
                return Collections.emptyList();
            } else {
                treeNodeList = this.queryParentNodeByNumber(treeNode.getLongNumber());
            }
        }
        return treeNodeList;
    }

    public List<TreeNode> queryParentNodeByNumber(String longNumber) {
        // A long number without "!" is a top-level number, so the path is just the root; otherwise
        // "A!B" is split into A and B, which are loaded by number and ordered by level.
        if (longNumber.indexOf("!") == -1) {
            List<TreeNode> parentNodes = new ArrayList<>(1);
            parentNodes.add(this.getRootNode());
            return parentNodes;
        }
        String[] numbers = StringUtils.split(longNumber, "!");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        OrgTreeParam orgTreeParam = this.getOrgTreeParam(0, null, numberFilter);
        orgTreeParam.setOrderBy("level");
        return this.query(orgTreeParam);
    }

    public TreeNode queryOne(long id) {
        OrgTreeParam orgTreeParam = this.getOrgTreeParam(id);
        return OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
    }

    public List<TreeNode> query(long orgId, List<Long> rangeOrgIds) {
        return this.query(orgId, rangeOrgIds, null);
    }

    public List<TreeNode> query(long orgId, QFilter customFilter) {
        return this.query(orgId, null, customFilter);
    }

    private List<TreeNode> query(long orgId, List<Long> rangeOrgIds, QFilter customFilter) {
        // An empty range returns an empty list without calling the service.
        if (rangeOrgIds != null && rangeOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        TreeNode rootTreeNode = this.getRootNode();
        TreeNode treeNode = null;
        // orgId 0 has no parent node in the tree, so the result is never attached or cached.
        if (orgId != 0L) {
            treeNode = rootTreeNode.getTreeNode(Long.toString(orgId));
        }

        return this.query(this.getOrgTreeParam(orgId, rangeOrgIds, customFilter), treeNode);

    }

    private List<TreeNode> query(OrgTreeParam orgTreeParam) {
        TreeNode rootTreeNode = this.getRootNode();
        TreeNode treeNode = null;
        if (orgTreeParam.getId() != 0L) {
            treeNode = rootTreeNode.getTreeNode(Long.toString(orgTreeParam.getId()));
        }

        return this.query(orgTreeParam, treeNode);
    }

    private List<TreeNode> query(OrgTreeParam orgTreeParam, TreeNode treeNode) {
        if (treeNode != null && treeNode.getIsOpened()) {
            // An opened node with null children yields a new empty list rather than null.
            return treeNode.getChildren() == null ? new ArrayList<>(0) : treeNode.getChildren();
        } else {
            List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(orgTreeParam);
            if (treeNode != null) {
                treeNode.setIsOpened(true);
                // An empty result is stored as null, which later marks the node as childless; the
                // whole tree is re-cached so the next request sees the node as opened.
                treeNode.setChildren(children.isEmpty() ? null : children);
                this.cacheRootNode();
            }
            return children;
        }
    }

    private OrgTreeParam getOrgTreeParam(long orgId, List<Long> rangeOrgIds, QFilter customFilter) {
        OrgTreeParam orgTreeParam = this.getOrgTreeParam(orgId);
        orgTreeParam.setOrgRangeList(rangeOrgIds);
        if (customFilter != null) {
            orgTreeParam.getCustomFilterList().add(customFilter);
        }
        return orgTreeParam;
    }

    private OrgTreeParam getOrgTreeParam(long orgId) {
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setId(orgId);
        orgTreeParam.setOrgViewId(this.viewId);
        // orgId 0 asks for the whole view as a flat list; other ids leave the build type unset.
        orgTreeParam.setTreeBuildType(orgId == 0 ? OrgTreeBuildType.QUERY_ALL_AS_LIST : null);
        orgTreeParam.setNameProperty(this.nameProperty);
        orgTreeParam.setOrderBy(this.orderBy);
        // Every request uses these same flags, including disabled and frozen organizations, so any
        // narrowing comes only from the range and custom filters.
        orgTreeParam.setBuildRootNodeInRange(true);
        orgTreeParam.setReturnTreeNodeOrMap(true);
        orgTreeParam.setCheckAbleInRange(true);
        orgTreeParam.setIncludeDisable(true);
        orgTreeParam.setIncludeFreeze(true);
        return orgTreeParam;
    }

}
