/*
 * Base for guide pages where the user picks an app from a cloud and app tree and then sees that
 * app's forms. afterBindData builds the tree from all clouds and apps and, when the caller passed
 * bizAppId, selects that app at once. Tree clicks and searches both store their input in the page
 * cache and reload through loadForms, which reads both cached values, so each filter survives the
 * other event. Subclasses fill their grid in refreshEntryGrid.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 向导页基类：左侧云、应用树，右侧为所选应用下可选的页面（按页签类型 pageType 过滤），支持按编码、名称搜索
 */
public abstract class AbstractGuidPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String TREE_VIEW = "treeviewap";
    private static final String SEARCH = "searchap";
    private static final String CACHE_CURR_NODE = "currNodeId";
    private static final String CACHE_SEARCH_TEXT = "searchText";
    /**
     * Cloud node ids get this prefix so that clicks on them can be told apart from app ids and
     * ignored.
     */
    private static final String CLOUD_PREFIX = "cloud_";
    /**
     * Fields loaded for each form and handed to refreshEntryGrid.
     */
    private static final String FORM_FIELDS = "id,number,name,modeltype,type,inheritpath,masterid,basedatafield,bizappid,isv";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        Search search = this.getControl(SEARCH);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = this.getControl(TREE_VIEW);
        if (treeView == null) {
            return;
        }
        // Hidden root with an empty id; clouds hang under it and apps under their cloud.
        TreeNode root = new TreeNode("", "root", "");
        DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name", null);
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,bizcloud", null);
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            TreeNode cloudNode = new TreeNode(root.getId(), CLOUD_PREFIX + cloudId, cloud.getString("name"));
            for (DynamicObject app : apps) {
                // Each cloud scans every app, so cost grows with clouds times apps; an app whose
                // cloud is not in the loaded list never appears.
                if (cloudId.equals(app.getString("bizcloud.id"))) {
                    cloudNode.addChild(new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name")));
                }
            }
            root.addChild(cloudNode);
        }
        treeView.addNode(root);
        // When opened with a bizAppId, the page remembers it, focuses its node and fills the grid,
        // as a click would.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        if (StringUtils.isNotBlank(bizAppId)) {
            this.getPageCache().put(CACHE_CURR_NODE, bizAppId);
            treeView.focusNode(new TreeNode(null, bizAppId, null));
            this.refreshEntryGrid(this.loadForms());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        // Cloud nodes are not selectable; the current app and the grid stay unchanged.
        if (nodeId.startsWith(CLOUD_PREFIX)) {
            return;
        }
        this.getPageCache().put(CACHE_CURR_NODE, nodeId);
        this.refreshEntryGrid(this.loadForms());
    }

    @Override
    public void search(SearchEnterEvent e) {
        // The text is cached even when blank, which drops the name and number filter on the next
        // load.
        this.getPageCache().put(CACHE_SEARCH_TEXT, e.getText());
        this.refreshEntryGrid(this.loadForms());
    }

    /**
     * 当前选中的应用节点id
     */
    protected String getCurrNodeId() {
        return this.getPageCache().get(CACHE_CURR_NODE);
    }

    /**
     * 所选应用下页签类型对应的页面，含其扩展（供子类判断是否已被扩展）
     */
    protected List<DynamicObject> loadForms() {
        String bizAppId = this.getCurrNodeId();
        // With no app selected yet, an empty list is returned, so the grid is cleared.
        if (StringUtils.isBlank(bizAppId)) {
            return new ArrayList<>();
        }
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("bizappid", "=", bizAppId)));
        // A blank pageType falls back to "0". When no model types come back, no modeltype filter
        // is added and all forms of the app are returned.
        List<String> modelTypes = DevportalModelTypes.getModelTypesByType(
                StringUtils.isBlank(pageType) ? "0" : pageType);
        if (!modelTypes.isEmpty()) {
            filters.add(new QFilter("modeltype", "in", modelTypes));
        }
        String searchText = this.getPageCache().get(CACHE_SEARCH_TEXT);
        if (StringUtils.isNotBlank(searchText)) {
            // Matches the text anywhere in name or number. Example: "sal" becomes "%sal%".
            String like = "%" + searchText + "%";
            filters.add(new QFilter("name", "like", like).or(new QFilter("number", "like", like)));
        }
        // Returned as a new ArrayList so that subclasses may add or remove entries.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bos_formmeta", FORM_FIELDS,
                filters.toArray(new QFilter[0]))));
    }

    /**
     * 用页面刷新表格
     */
    protected abstract void refreshEntryGrid(List<DynamicObject> forms);

    /**
     * 表格标识
     */
    protected abstract String getEntryEntityKey();
}
