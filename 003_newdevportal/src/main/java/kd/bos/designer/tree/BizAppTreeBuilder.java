/*
 * Builds a two-level tree by querying the clouds, then the apps. Root "root" holds the clouds in
 * sequence order, and each cloud holds its non-extension apps in number order. Extension apps stay
 * out of the tree and are collected in a second pass into appExtIds under their original app,
 * because in number order the original may come after its extension. Call setRuntime before
 * buildTree to limit the apps to deployed ones.
 */
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务云、业务应用树：根下为云，云下为原始应用；扩展应用不进树，按原始应用记在appExtIds中。
 * 可整体序列化到页面缓存再还原。
 */
public class BizAppTreeBuilder {

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /** 扩展应用的类型 */
    private static final String TYPE_EXTEND = "2";
    /** 已部署（运行时可用）的应用状态 */
    private static final String DEPLOYED = "2";

    /** 为true时只取已部署的应用 */
    private boolean runtime;

    /**
     * Null until buildTree or setRootNode is called.
     */
    private TreeNode rootNode;

    /** 原始应用id -> 其扩展应用id */
    private Map<String, List<String>> appExtIds = new HashMap<>(16);

    public boolean isRuntime() {
        return runtime;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, List<String>> getAppExtIds() {
        return appExtIds;
    }

    public void setAppExtIds(Map<String, List<String>> appExtIds) {
        this.appExtIds = appExtIds;
    }

    /**
     * 构建树
     *
     * @return 根节点
     */
    public TreeNode buildTree() {
        // Every call starts a new root and drops the earlier tree.
        rootNode = new TreeNode();
        rootNode.setId("root");
        rootNode.setParentid("");
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        // With no filter, every cloud is read.
        DynamicObjectCollection clouds = QueryServiceHelper.query(BOS_DEVPORTAL_BIZCLOUD, "id,name", null,
                "sequence asc");
        for (DynamicObject cloud : clouds) {
            TreeNode node = new TreeNode();
            node.setId(cloud.getString("id"));
            node.setText(cloud.getString("name"));
            node.setParentid(rootNode.getId());
            cloudNodes.put(node.getId(), node);
            rootNode.addChild(node);
        }

        // When not runtime the filter is null, so apps of every deploy status are read.
        QFilter[] filters = runtime ? new QFilter[]{new QFilter("deploystatus", "=", DEPLOYED)} : null;
        DynamicObjectCollection apps = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP,
                "id,name,bizcloud,type,masterid,parentid", filters, "number asc");
        List<DynamicObject> extApps = new ArrayList<>(16);
        for (DynamicObject app : apps) {
            if (TYPE_EXTEND.equals(app.getString("type"))) {
                extApps.add(app);
                continue;
            }
            TreeNode cloudNode = cloudNodes.get(app.getString("bizcloud"));
            // An app whose cloud was not read is skipped and gets no appExtIds entry, so its
            // extension apps are dropped too.
            if (cloudNode == null) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setId(app.getString("id"));
            node.setText(app.getString("name"));
            node.setParentid(cloudNode.getId());
            cloudNode.addChild(node);
            // The empty list marks this app as a valid original for the second pass.
            appExtIds.put(node.getId(), new ArrayList<>(2));
        }
        // 扩展应用挂到其原始应用（masterid，没有时取parentid）
        for (DynamicObject extApp : extApps) {
            // masterid wins when it is not blank. For example, a blank masterid and a parentid of
            // "a1" attach the extension to a1's list.
            String originalId = StringUtils.isNotBlank(extApp.getString("masterid")) ? extApp.getString("masterid")
                    : extApp.getString("parentid");
            List<String> extIds = appExtIds.get(originalId);
            // An extension whose original is not in the tree, including one pointing at another
            // extension, is ignored.
            if (extIds != null) {
                extIds.add(extApp.getString("id"));
            }
        }
        return rootNode;
    }
}
