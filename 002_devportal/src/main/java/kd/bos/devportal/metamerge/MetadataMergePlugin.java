/*
 * Runs a three-tab wizard that compares two serialized metadata documents, either a form/page or
 * an app. The user checks the differences to merge in a tree, the wizard builds the merged
 * document, runs compliance checks on it and hands it back to the calling form. Loading goes
 * through an IXmlCompare from XmlCompareFactory, and the two comparison results are stored as JSON
 * in the page cache. From them it builds TreeView nodes colored as added, removed or edited. Only
 * xmlCompare is held on the instance; trees, checked nodes, search position, error flag and merged
 * XML all live under page cache keys. For that reason buildXml and checkMeta call loadMetadata
 * again before using xmlCompare. The flow is: check nodes on the select tab, then nextselect
 * builds the merged XML into an iframe, nextcompare fills the check grid, and btnok returns the
 * merged XML unless a check row failed.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.DcTreeNodeUtil;
import kd.bos.metadata.vercompare.IXmlCompare;
import kd.bos.metadata.vercompare.MergeContext;
import kd.bos.metadata.vercompare.XmlCompareFactory;
import kd.bos.metadata.vercompare.XmlFormMetadata;
import kd.bos.metadata.vercompare.app.XmlAppMetadata;

/**
 * 页面、APP元数据合并
 */
public class MetadataMergePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    /**
     * Receives the exceptions caught while loading, comparing or building the trees, before the
     * user is shown a tip.
     */
    private static final Log log = LogFactory.getLog(MetadataMergePlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call for the tip messages.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Key of the TreeView on which the user checks the differences to merge.
     */
    private static final String TREE_VIEW = "treeviewap";
    /**
     * Cache key for a snapshot of the diff-only tree taken in afterBindData. buildTree reads it to
     * recreate the ancestors of filtered leaves.
     */
    private static final String DIFF_TREE = "diffTree";
    // 只显示差异项
    private static final String SHOW_DIFF = "showdiff";
    /**
     * Entry field of the property grid that receives the property name, with its caption appended
     * when one exists.
     */
    private static final String PROPERTY_NAME = "propertyname";
    /**
     * Entry field of the property grid that receives the tree node text, colored by the node's
     * add, remove or edit color.
     */
    private static final String ELEMENT_NAME = "elementname";

    // 增加节点
    private static final String NODE_COLOR_ADD = "#1BA854";
    // 删除节点
    private static final String NODE_COLOR_REMOVE = "#FB2323";
    // 修改节点
    private static final String NODE_COLOR_EDIT = "#FF991C";
    /**
     * Property grid column that receives the "currValue" entry of a property map.
     */
    private static final String CURRENT = "current";
    /**
     * Property grid column that receives the "baseValue" entry of a property map.
     */
    private static final String TARGET = "target";
    /**
     * Cache key (spelled with a zero) for the tree currently displayed. Search, clicks, checks and
     * expand/collapse all read the tree from here, so any path that replaces the displayed tree
     * must write it here again.
     */
    private static final String TREE_N0DE_CACHE = "treeNodeCache";
    /**
     * Cache key for the nodes counted as selected. buildXml turns them into the id list passed to
     * the merge.
     */
    private static final String SELECT_TREE_NODES = "selectTreeNodes";
    /**
     * Cache key for the ids of the selected nodes. editTreeNode uses it to skip nodes that are
     * already selected.
     */
    private static final String SELECT_TREE_INDEX = "selectTreeIndex";
    /**
     * Memo of the full tree, so switching showdiff back and forth does not rebuild it from
     * ALL_DC_TREE.
     */
    private static final String ALL_TREE_NODE = "allTreeNode";
    /**
     * Memo of the diff-only tree. buildXml also passes this tree to the merge, whichever view is
     * shown.
     */
    private static final String DIFF_TREE_NODE = "diffTreeNode";
    /**
     * Ids of every node of the full tree, filled when that tree is first built.
     */
    private static final String ALL_IDS = "allIds";
    /**
     * Ids of every node of the diff tree. deleteIds uses them to trim the selection when the full
     * tree is shown again.
     */
    private static final String DIFF_IDS = "diffIds";
    /**
     * Ids of the tree currently displayed, rewritten whenever afterBindData or the combofield
     * filter puts a new tree in place.
     */
    private static final String CURRENT_TREE_IDS = "currentTreeIds";
    /**
     * Entry entity that lists the properties of the clicked node.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Entry entity that lists the compliance check results.
     */
    private static final String CHECK_ENTRY_ENTITY = "checkentryentity";

    /**
     * Keys of the wizard navigation buttons that click routes to beforeStep or nextStep.
     */
    private static final String NEXT_SELECT = "nextselect";
    private static final String BEFORE_COMPARE = "beforecompare";
    private static final String NEXT_COMPARE = "nextcompare";
    private static final String BEFORE_CHECK = "beforecheck";
    private static final String BTN_OK = "btnok";

    /**
     * Tab container and its three tab keys: select, compare, check.
     */
    private static final String TAB_AP = "tabap";
    private static final String SELECT = "select";
    private static final String COMPARE = "compare";
    private static final String CHECK = "check";
    /**
     * Cache key for compareToNode called with true; getLeftTreeNode builds the diff-only tree from
     * it.
     */
    private static final String INIT_DC_TREE = "initDcTree";
    /**
     * Cache key for compareToNode called with false; the full tree is built from it.
     */
    private static final String ALL_DC_TREE = "allDcTree";
    /**
     * Holds the lastDym custom parameter. It serves as the fallback merge result and as the second
     * document sent to the iframe.
     */
    private static final String BASE_DYM = "basedym";
    /**
     * Merged XML built on the compare step; btnOk returns it to the parent.
     */
    private static final String MERGE_DYM = "mergedym";
    /**
     * Fields of the check grid, plus the two status values written to it. btnOk compares each row
     * against FAIL.
     */
    private static final String CHECK_NAME = "checkname";
    private static final String DESCRIPTION = "description";
    private static final String STATUS = "status";
    private static final String DETAIL = "detail";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    // 检查项操作列
    private static final String OPERATION_COLUMN = "operationcolumnap";
    /**
     * Filter combo whose values "add", "remove" and "edit" restrict the tree to leaves of one
     * color; any other value restores the full diff tree.
     */
    private static final String COMBO_FIELD = "combofield";
    /**
     * Cache keys for the diff-tree leaves sorted by color in afterBindData.
     */
    private static final String ADD_TREE_NODE = "addTreeNode";
    private static final String REMOVE_TREE_NODE = "removeTreeNode";
    private static final String EDIT_TREE_NODE = "editTreeNode";
    /**
     * Iframe that shows the compare page built by handleXmlToIframe; stepping back to the select
     * tab clears it.
     */
    private static final String IFRAME = "iframeap";

    /**
     * Search control, plus the cache keys that let a repeated search text step through earlier
     * matches.
     */
    private static final String SEARCH_AP = "searchap";
    private static final String SEARCH_TEXT = "searchText";
    private static final String SEARCH_INDEX = "searchIndex";
    private static final String NODE_LIST = "nodeList";

    // 展开树向量
    private static final String UNFOLD_VECTOR = "unfoldvector";
    /**
     * Expand and collapse buttons. Each pair is shown or hidden so that only the action that
     * changes the current state is visible.
     */
    private static final String UNFOLD = "unfold";
    private static final String COLLAPSE_VECTOR = "collapsevector";
    private static final String COLLAPSE = "collapse";

    /**
     * Set once showdiff has been toggled. From then on refreshTree trims the selection when the
     * full tree is shown.
     */
    private static final String IS_CHANGE = "isChange";

    /**
     * Expand state of the tree, "1" or "0". Toggling showdiff applies it to the newly built tree.
     */
    private static final String CURRENT_STATUS = "currentStatus";

    /**
     * Set when the form comparison yields fewer than two top-level nodes. setMeta then skips the
     * entity map, and checkFormMetadata gets a null entity.
     */
    private static final String IS_LAYOUT = "isLayout";

    /**
     * Not kept in the page cache. It is set only by loadFormMetadata or loadAppMetadata, so code
     * that needs it calls loadMetadata first.
     */
    private IXmlCompare xmlCompare;

    /**
     * Routes tree clicks and checks, search enter and the navigation and expand/collapse buttons
     * to this plugin; click then dispatches on the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        Search search = this.getView().getControl(SEARCH_AP);
        search.addEnterListener(this);

        this.addClickListeners(NEXT_SELECT, BEFORE_COMPARE, NEXT_COMPARE, BEFORE_CHECK, BTN_OK, UNFOLD_VECTOR, UNFOLD, COLLAPSE_VECTOR, COLLAPSE);
    }

    /**
     * Loads and compares both documents, then caches multiLang/localeId, lastDym and the display
     * name and number. getRootNode and getNumber use the name and number later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 限制树组件为正式Checked状态
        proxy.setFieldProperty(TREE_VIEW, "restrictCheckEffectiveArea", true);

        // Runs before the isShowInfo check below because loadMetadata checks it itself. A failed
        // load has already set the exception flag by the time the check runs.
        this.loadMetadata();

        // On missing parameters or a failed load, name and number stay uncached, so the root node
        // text falls back to "".
        if (this.isShowInfo()){
            return;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object multiLang = parameter.getCustomParam("multiLang");
        // Any non-blank multiLang value is cached, but buildXml turns on multi-language merging
        // only when the cached text is exactly "true".
        if (StringUtils.isNotBlank(multiLang)){
            this.getPageCache().put("multiLang", (String) multiLang);
            String localeId = (String) parameter.getCustomParam("localeId");
            this.getPageCache().put("localeId", localeId);
        }

        String lastDym = (String) parameter.getCustomParam("lastDym");
        this.getPageCache().put(BASE_DYM, lastDym);

        String name = null, number = null;
        // With multiLang the name and number come from the design metadata of the compare object,
        // otherwise from its form or app metadata. When metaType is neither page, blank nor app,
        // xmlCompare was never set and both stay null.
        if (xmlCompare instanceof XmlFormMetadata) {
            if (StringUtils.isNotBlank(multiLang)){
                name = ((XmlFormMetadata)xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getName();
                number = ((XmlFormMetadata)xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getNumber();
            } else {
                name = ((XmlFormMetadata)xmlCompare).getForm().getBaseSerializer().getFormMetadata().getName().toString();
                number = ((XmlFormMetadata)xmlCompare).getForm().getBaseSerializer().getFormMetadata().getKey();
            }

        } else if (xmlCompare instanceof XmlAppMetadata) {
            if (StringUtils.isNotBlank(multiLang)){
                name = ((XmlAppMetadata)xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getName();
                number = ((XmlAppMetadata)xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getNumber();
            } else {
                name = ((XmlAppMetadata)xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getName().toString();
                number = ((XmlAppMetadata)xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getNumber();
            }
        }
        this.getPageCache().put("name", name);
        this.getPageCache().put("number", number);
    }

    /**
     * Builds the diff tree for the select tab, marks every node selected, sorts the leaves by
     * color and fills the property grid for the root.
     */
    @Override
    public void afterBindData(EventObject e) {

        if (this.isShowInfo()){
            return;
        }

        String res = this.getPageCache().get("exception");
        if (StringUtils.equals("true", res)) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // The tree starts fully expanded, so only the collapse buttons stay visible.
        this.getView().setVisible(false, UNFOLD, UNFOLD_VECTOR);

        try {
            // Builds (or takes from the memo) the diff-only tree and makes it the displayed tree.
            TreeNode rootNode = this.initTreeNode(true);
            this.getCurrentTreeIds(rootNode);
            // This snapshot stays fixed after this point; buildTree depends on it to find the
            // parents of filtered nodes.
            this.getPageCache().put(DIFF_TREE, SerializationUtils.toJsonString(rootNode));
            List<String> ids = new ArrayList<>(10);
            List<TreeNode> addTreeNode = new ArrayList<>(10);
            List<TreeNode> removeTreeNode = new ArrayList<>(10);
            List<TreeNode> editTreeNode = new ArrayList<>(10);
            List<TreeNode> selectTreeNodes = new ArrayList<>(10);
            // Walks every node: all ids go to ids and all nodes to selectTreeNodes, so the whole
            // diff tree starts selected. Leaves are also sorted into the three color lists.
            this.getChildList(rootNode, ids, addTreeNode, removeTreeNode, editTreeNode, selectTreeNodes);
            // Records the ids of that initial selection for editTreeNode.
            this.createIndex(selectTreeNodes);
            setNodeIsOpen(rootNode, true);
            this.getPageCache().put(DIFF_IDS, SerializationUtils.toJsonString(ids));
            this.getPageCache().put(ADD_TREE_NODE, SerializationUtils.toJsonString(addTreeNode));
            this.getPageCache().put(REMOVE_TREE_NODE, SerializationUtils.toJsonString(removeTreeNode));
            this.getPageCache().put(EDIT_TREE_NODE, SerializationUtils.toJsonString(editTreeNode));
            this.getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
            // 1标识展开 0标识折叠
            this.getPageCache().put(CURRENT_STATUS, "1");
            // Checking the root checks the whole tree in the view, which matches the all-selected
            // list cached above.
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            treeView.checkNode(rootNode);
            // 对比显示元数据差异
            this.setEntryEntity(rootNode);
        } catch (NullPointerException | IndexOutOfBoundsException exception) {
            log.error(exception);
            this.getView().showTipNotification(ResManager.loadKDString("当前元数据文件异常，请重试", "MetadataMergePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            this.getPageCache().put("exception", "true");
        }
    }

    /**
     * 加载表单、APP元数据
     */
    private void loadMetadata() {

        // Picks the form or app comparison from the metaType custom parameter and caches the type
        // for later steps.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (this.isShowInfo()){
            return;
        }
        String metaType = (String) parameter.getCustomParam("metaType");
        String baseDym = (String) parameter.getCustomParam("baseDym");
        String lastDym = (String) parameter.getCustomParam("lastDym");
        // A blank metaType is treated as page. Any other value loads nothing and caches no type.
        if (StringUtils.equals("page", metaType) || StringUtils.isBlank(metaType)) {
            this.getPageCache().put("metaType", "page");
            this.loadFormMetadata(lastDym, baseDym);
        } else if (StringUtils.equals("app", metaType)) {
            this.loadAppMetadata(lastDym, baseDym);
            this.getPageCache().put("metaType", metaType);
        }
    }

    /**
     * Returns true when the page is already marked failed or either document parameter is null. In
     * the null case it shows a tip and sets the flag, so the tip appears only on the first call;
     * later calls return through the flag check.
     */
    private boolean isShowInfo(){
        String exception = this.getPageCache().get("exception");
        if (StringUtils.equals("true", exception)) {
            return true;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String baseDym = (String) parameter.getCustomParam("baseDym");
        String lastDym = (String) parameter.getCustomParam("lastDym");
        if (baseDym == null || lastDym == null){
            this.getView().showTipNotification(ResManager.loadKDString("当前元数据内容为空，请重试。", "MetadataMergePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            this.getPageCache().put("exception", "true");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the two documents twice: true gives the list cached as INIT_DC_TREE, false gives
     * ALL_DC_TREE. Any exception is logged, shown as a tip and marks the page failed.
     */
    private void loadFormMetadata(String lastDym, String baseDym) {

        try {
            this.xmlCompare = XmlCompareFactory.get("XmlFormMetadata");
            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, true);
            List<DcTreeNode> dcTreeNodes1 = this.xmlCompare.compareToNode(lastDym, baseDym, false);
            XmlFormMetadata xmlFormMetadata = (XmlFormMetadata) this.xmlCompare;
            // Fewer than two top-level nodes, e.g. 0 or 1, switches to layout mode. The compare
            // object is flagged and IS_LAYOUT is cached for setMeta.
            if (dcTreeNodes.size() < 2 ){
                this.getPageCache().put(IS_LAYOUT, "success");
                xmlFormMetadata.setLayout(true);
            }
            this.getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
            this.getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes1));
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetadataMergePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            this.getPageCache().put("exception", "true");
        }
    }

    /**
     * Same two-pass comparison as loadFormMetadata for app metadata, without the layout check.
     */
    private void loadAppMetadata(String lastDym, String baseDym) {

        try {
            this.xmlCompare = XmlCompareFactory.get("XmlAppMetadata");
            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, true);
            List<DcTreeNode> dcTreeNodes1 = this.xmlCompare.compareToNode(lastDym, baseDym, false);
            this.getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
            this.getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes1));
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetadataMergePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            this.getPageCache().put("exception", "true");
        }
    }

    /**
     * 元数据文件根节点
     *
     * @return
     */
    private TreeNode getRootNode() {
        // Synthetic root with empty parent id, id and text. Its empty id shows up in every id
        // walk, which is why buildXml drops blank ids.
        TreeNode rootNode = new TreeNode("", "", "");
        String name = this.getPageCache().get("name");
        if (StringUtils.isNotBlank(name)) {
            rootNode.setText(name);
        } else {
            rootNode.setText("");
        }
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * Also stores the returned tree as the displayed tree, so search, clicks and checks work
     * against it.
     */
    private TreeNode initTreeNode(boolean showDiff) {
        TreeNode rootNode = this.getLeftTreeNode(showDiff);
        this.getPageCache().put(TREE_N0DE_CACHE, SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * Returns the diff-only or full tree, built on first use and then read back from its memo key.
     * Each call deserializes a new copy, so changes made by the caller do not reach the memo.
     */
    private TreeNode getLeftTreeNode(boolean showDiff) {

        List<String> ids;
        String initDcTree = this.getPageCache().get(INIT_DC_TREE);
        String allDcTree = this.getPageCache().get(ALL_DC_TREE);
        // Filled only on the full-tree path, where it becomes ALL_IDS.
        ids = new ArrayList<>(10);

        if (showDiff) {
            String diffTreeNode = this.getPageCache().get(DIFF_TREE_NODE);
            if (diffTreeNode != null) {
                return SerializationUtils.fromJsonString(diffTreeNode, TreeNode.class);
            }

            TreeNode rootNode = this.getTreeByDiff(initDcTree,true);
            this.getPageCache().put(DIFF_TREE_NODE, SerializationUtils.toJsonString(rootNode));
            return rootNode;
        } else {
            String allTreeNode = this.getPageCache().get(ALL_TREE_NODE);
            if (allTreeNode != null) {
                return SerializationUtils.fromJsonString(allTreeNode, TreeNode.class);
            }

            TreeNode rootNode = this.getTreeByDiff(allDcTree, false);
            // This walk also marks every node of the full tree opened before it is memoized.
            this.getChildList(rootNode, ids);
            this.getPageCache().put(ALL_TREE_NODE, SerializationUtils.toJsonString(rootNode));
            this.getPageCache().put(ALL_IDS, SerializationUtils.toJsonString(ids));
            return rootNode;
        }
    }

    /**
     * 构建树
     *
     * @param initDcTree
     * @param showDiff
     * @return
     */
    private TreeNode getTreeByDiff(String initDcTree, boolean showDiff) {
        TreeNode rootNode = this.getRootNode();
        DcTreeNodeUtil.BuildTreeOption option = new DcTreeNodeUtil.BuildTreeOption();
        option.setOnlyDiff(showDiff);
        List<DcTreeNode> dcTree = SerializationUtils.fromJsonStringToList(initDcTree, DcTreeNode.class);
        for (DcTreeNode node : dcTree) {
            TreeNode formNode = DcTreeNodeUtil.buildTreeNode(node, option);
            rootNode.addChild(formNode);
        }

        return rootNode;
    }

    /**
     * 元素检索
     *
     * @param evt search enter event object
     */
    @Override
    public void search(SearchEnterEvent evt) {

        if (this.isShowInfo()){
            return;
        }

        String searchText = evt.getText();
        String text = this.getPageCache().get(SEARCH_TEXT);
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        if (searchText.equals(text)) {
            String list = this.getPageCache().get(NODE_LIST);
            List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(list, TreeNode.class);
            if (nodeList.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "MetadataMergePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            // SEARCH_INDEX holds the position of the next match to focus. With 3 matches,
            // successive enters focus 0, 1, 2 and store 1, 2, 3; the next enter finds 3 >= 3 and
            // wraps back to 0.
            int index = Integer.parseInt(this.getPageCache().get(SEARCH_INDEX));
            if (index >= nodeList.size()) {
                index = 0;
            }
            TreeNode treeNode = nodeList.get(index);
            treeView.focusNode(treeNode);
            this.getPageCache().put(SEARCH_INDEX, String.valueOf(index + 1));
        } else {
            // Searches the displayed tree, so after a filter or showdiff switch only nodes in the
            // current view can match.
            String node = this.getPageCache().get(TREE_N0DE_CACHE);
            TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
            List<TreeNode> selectNodes = new ArrayList<>(10);
            List<TreeNode> nodeList = treeNode.getTreeNodeListByText(selectNodes, searchText, 100);
            // Text and result are cached even when nothing matches, so repeating the same text
            // shows the not-found tip from the empty cached list.
            this.getPageCache().put(SEARCH_TEXT, searchText);
            this.getPageCache().put(NODE_LIST, SerializationUtils.toJsonString(nodeList));
            if (nodeList.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "MetadataMergePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }

            TreeNode selectTree = nodeList.get(0);
            this.getPageCache().put(SEARCH_INDEX, String.valueOf(1));
            treeView.focusNode(selectTree);
        }
    }

    /**
     * 属性值变更
     *
     * @param e property changed argument object
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if (this.isShowInfo()){
            return;
        }

        String propertyName = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        // 检索项置空
        this.getPageCache().remove(SEARCH_TEXT);
        TreeNode rootNode;
        // Switches between diff-only and full tree, applies the stored expand state and redraws
        // it. IS_CHANGE is set so later full-tree redraws trim the selection.
        if (SHOW_DIFF.equals(propertyName)) {
            Boolean showDiff = (Boolean) changeSet.getNewValue();
            rootNode = this.initTreeNode(showDiff);
            String currentStatus = this.getPageCache().get(CURRENT_STATUS);
            setNodeIsOpen(rootNode, StringUtils.equals("1", currentStatus));
            this.refreshTree(rootNode, showDiff);
            this.getPageCache().put(IS_CHANGE, "1");
        } else if (COMBO_FIELD.equals(propertyName)) {
            String type = (String) changeSet.getNewValue();
            if (StringUtils.equals("add", type)) {
                String addIds = this.getPageCache().get(ADD_TREE_NODE);
                List<TreeNode> addTreeNode = SerializationUtils.fromJsonStringToList(addIds, TreeNode.class);
                rootNode = this.buildTree(addTreeNode);
            } else if (StringUtils.equals("remove", type)) {
                String removeIds = this.getPageCache().get(REMOVE_TREE_NODE);
                List<TreeNode> removeTreeNode = SerializationUtils.fromJsonStringToList(removeIds, TreeNode.class);
                rootNode = this.buildTree(removeTreeNode);
            } else if (StringUtils.equals("edit", type)) {
                String editIds = this.getPageCache().get(EDIT_TREE_NODE);
                List<TreeNode> editTreeNode = SerializationUtils.fromJsonStringToList(editIds, TreeNode.class);
                rootNode = this.buildTree(editTreeNode);
            } else {
                rootNode = this.initTreeNode(true);
                setNodeIsOpen(rootNode, true);
            }
            // buildTree does not write the displayed tree itself, so its ids and the tree are
            // cached here before the redraw.
            this.getCurrentTreeIds(rootNode);
            this.getPageCache().put(TREE_N0DE_CACHE, SerializationUtils.toJsonString(rootNode));
            // Redraws with true, so the selection is kept as it is.
            this.refreshTree(rootNode, true);
        }
    }

    /**
     * Caches the ids of every node of the given tree, children before parents, including the
     * root's empty id.
     */
    private void getCurrentTreeIds(TreeNode rootNode) {
        List<String> currentIds = new ArrayList<>(10);
        this.getChild(rootNode, currentIds);
        this.getPageCache().put(CURRENT_TREE_IDS, SerializationUtils.toJsonString(currentIds));
    }

    /**
     * Replaces the view's tree with rootNode and checks the stored selection again without
     * cascading to children, then writes the possibly trimmed selection back.
     */
    private void refreshTree(TreeNode rootNode, Boolean showDiff) {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        String nodes = this.getPageCache().get(SELECT_TREE_NODES);
        List<TreeNode> selectTreeNodes = SerializationUtils.fromJsonStringToList(nodes, TreeNode.class);
        // 点击编辑或移除时会修改缓存树，此时切换只显示差异项状态显示全量树，由于未删除此时treeNode包含所有节点需单独处理
        if (this.getPageCache().get(IS_CHANGE) != null && !showDiff) {
            this.deleteIds(selectTreeNodes);
        }
        treeView.addNode(rootNode);
        treeView.updateNode(rootNode);
        if (!selectTreeNodes.isEmpty()) {
            treeView.checkNodesWithoutChild(selectTreeNodes);
        }
        this.getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
    }

    /**
     * Removes, in place, every selected node whose id is not in DIFF_IDS.
     */
    private void deleteIds(List<TreeNode> list) {
        String ids = this.getPageCache().get(DIFF_IDS);
        List<String> diffIds = SerializationUtils.fromJsonStringToList(ids, String.class);
        list.removeIf(treeNode -> !diffIds.contains(treeNode.getId()));
    }

    /**
     * 控制节点折叠和展开
     *
     * @param treeNode
     * @param isOpen
     */
    private void setNodeIsOpen(TreeNode treeNode, boolean isOpen) {

        if (treeNode.getChildren() != null) {
            for (TreeNode node : treeNode.getChildren()) {
                this.setNodeIsOpen(node, isOpen);
            }
        }
        treeNode.setIsOpened(isOpen);
    }

    /**
     * 获取全部节点id
     *
     * @param treeNode 树节点
     * @param ids 节点id
     */
    private void getChildList(TreeNode treeNode, List<String> ids) {
        getChildList(treeNode, null, ids, null, null, null, null);
    }

    /**
     * Same walk without the leaf-only list; used in afterBindData to fill the color lists and the
     * initial selection.
     */
    private void getChildList(TreeNode treeNode, List<String> ids, List<TreeNode> addList,
                              List<TreeNode> removeList, List<TreeNode> editList, List<TreeNode> treeNodeList) {
        getChildList(treeNode, null, ids, addList, removeList,editList, treeNodeList);
    }

    /**
     * 获取最底层树节点
     *
     * @param treeNode 树节点
     * @param jsonTree 底层节点
     * @param ids 节点id
     * @param addList 添加元素树节点
     * @param removeList 删除元素树节点
     * @param editList 修改元素树节点
     * @param treeNodeList 树节点缓存
     */
    private void getChildList(TreeNode treeNode, List<TreeNode> jsonTree, List<String> ids, List<TreeNode> addList,
                              List<TreeNode> removeList, List<TreeNode> editList, List<TreeNode> treeNodeList) {
        if (treeNode.getChildren() != null) {
            for (TreeNode node : treeNode.getChildren()) {
                this.getChildList(node, jsonTree, ids, addList, removeList, editList, treeNodeList);
            }
        } else {
            if (jsonTree != null) {
                jsonTree.add(treeNode);
            }
            if (addList != null && NODE_COLOR_ADD.equals(treeNode.getColor())) {
                addList.add(treeNode);
            }
            if (removeList != null && NODE_COLOR_REMOVE.equals(treeNode.getColor())) {
                removeList.add(treeNode);
            }
            if (editList != null && NODE_COLOR_EDIT.equals(treeNode.getColor())) {
                editList.add(treeNode);
            }
        }
        treeNode.setIsOpened(true);
        if (treeNodeList != null) {
            treeNodeList.add(treeNode);
        }
        if (ids != null) {
            ids.add(treeNode.getId());
        }
    }

    /**
     * Dispatches by control key; other keys are ignored.
     */
    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BEFORE_COMPARE:
            case BEFORE_CHECK:
                this.beforeStep(key);
                break;
            case NEXT_SELECT:
            case NEXT_COMPARE:
            case BTN_OK:
                this.nextStep(key);
                break;
            case UNFOLD:
            case UNFOLD_VECTOR:
            case COLLAPSE:
            case COLLAPSE_VECTOR:
                this.unfoldOrCollapseNode(key);
                break;
            default:
                break;
        }
    }

    /**
     * Going back to the select tab also clears the iframe, so its compare page is rebuilt by the
     * next nextselect.
     */
    private void beforeStep(String key) {
        Tab tab = this.getView().getControl(TAB_AP);
        if (BEFORE_COMPARE.equals(key)) {
            tab.activeTab(SELECT);
            IFrame frame = this.getView().getControl(IFRAME);
            frame.setSrc("");
        } else if (BEFORE_CHECK.equals(key)) {
            tab.activeTab(COMPARE);
        }
    }

    /**
     * Only the select step checks isShowInfo. The compare and check steps rely on the cached state
     * built before them.
     */
    private void nextStep(String key) {
        Tab tab = this.getView().getControl(TAB_AP);
        if (NEXT_SELECT.equals(key)) {

            if (this.isShowInfo()){
                return;
            }
            tab.activeTab(COMPARE);
            this.buildXml();
        } else if (NEXT_COMPARE.equals(key)) {
            tab.activeTab(CHECK);
            this.checkMetadata();
        } else if (BTN_OK.equals(key)) {
            this.btnOk();
        }
    }

    /**
     * Flips which button pair is visible, stores the new state in CURRENT_STATUS for later
     * showdiff switches, and opens or closes every node of the displayed tree before redrawing it.
     */
    private void unfoldOrCollapseNode(String key) {

        if (this.isShowInfo()){
            return;
        }

        String node = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
        // The current showdiff value decides whether refreshTree trims the selection.
        boolean showDiff = (boolean) this.getModel().getValue(SHOW_DIFF);
        if (UNFOLD.equals(key) || UNFOLD_VECTOR.equals(key)) {
            this.getView().setVisible(false, UNFOLD, UNFOLD_VECTOR);
            this.getView().setVisible(true, COLLAPSE, COLLAPSE_VECTOR);
            this.getPageCache().put(CURRENT_STATUS, "1");
            setNodeIsOpen(treeNode, true);
        } else {
            this.getView().setVisible(true, UNFOLD, UNFOLD_VECTOR);
            this.getView().setVisible(false, COLLAPSE, COLLAPSE_VECTOR);
            this.getPageCache().put(CURRENT_STATUS, "0");
            setNodeIsOpen(treeNode, false);
        }
        this.refreshTree(treeNode, showDiff);
    }

    /**
     * Turns the selected nodes into ids, reloads the comparison and asks xmlCompare to build the
     * merged XML. It then caches the serialized metadata for the check step and shows both
     * documents in the iframe.
     */
    private void buildXml() {

        String node = this.getPageCache().get(SELECT_TREE_NODES);
        List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(node, TreeNode.class);
        List<String> checkedNodeIds = new ArrayList<>(10);
        nodes.forEach(n -> checkedNodeIds.add(n.getId()));
        // Drops blank ids such as the synthetic root's empty id.
        checkedNodeIds.removeIf(StringUtils::isBlank);

        // Sets xmlCompare again, since it is not carried in the page cache.
        this.loadMetadata();
        String initDcTree = this.getPageCache().get(INIT_DC_TREE);
        List<DcTreeNode> dcTreeNodes = SerializationUtils.fromJsonStringToList(initDcTree, DcTreeNode.class);
        String diffTreeNode = this.getPageCache().get(DIFF_TREE_NODE);
        // The merge is always given the memoized diff-only tree, even when the full tree is shown.
        TreeNode treeNode = SerializationUtils.fromJsonString(diffTreeNode, TreeNode.class);

        MergeContext context = new MergeContext();
        String multiLang = this.getPageCache().get("multiLang");
        String localeId = this.getPageCache().get("localeId");
        // Multi-language merging is turned on only when the cached flag is exactly "true".
        if (StringUtils.equals("true", multiLang)){
            context.setMultiLang(true);
            context.setLocaleId(localeId);
        }

        String mergeXml = xmlCompare.buildXml(dcTreeNodes, treeNode, checkedNodeIds, context);
        String type = this.getPageCache().get("metaType");
        // Runs after buildXml on the same compare object, so the cached maps are read from that
        // object's state after the merge call.
        this.setMeta(type, this.xmlCompare);
        String baseXml = this.getPageCache().get(BASE_DYM);
        // An empty merge result falls back to the cached lastDym document.
        if (StringUtils.isBlank(mergeXml)) {
            mergeXml = baseXml;
        }
        this.getPageCache().put(MERGE_DYM, mergeXml);
        this.handleXmlToIframe(mergeXml, baseXml);
    }

    /**
     * Points the iframe at the compare page with the parameters built below.
     */
    private void handleXmlToIframe(String mergeXml, String baseXml) {
        IFrame frame = this.getView().getControl(IFRAME);
        String urlParams = this.getUrlParams(mergeXml, baseXml);
        frame.setSrc("devtools/built-compare/gitResolve.html?" + urlParams);
    }

    /**
     * Joins key#value pairs with "&", and both documents go through Encrypters.encode. The file
     * path is "/" plus getNumber, e.g. "/abc.dym", and the type is always merge.
     */
    private String getUrlParams(String mergeXml, String baseXml) {

        String uuid = "test";
        String projectURL = (String) this.getView().getFormShowParameter().getCustomParam("projecturl");
        String filePath = "/" + this.getNumber();
        String type = "merge";
        String gitrepository = Encrypters.encode(mergeXml);
        String personalgitrepository = Encrypters.encode(baseXml);

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        String pageId = this.getView().getPageId();
        boolean isSave = false;
        return "uuid#" + uuid + "&pageid#" + pageId
                + "&projecturl#" + projectURL + "&gitrepository#" + gitrepository
                + "&personalgitrepository#" + personalgitrepository + "&filepath#" + filePath
                + "&id#" + id
                + "&bizappid#" + bizAppId
                + "&type#" + type + "&issave#" + isSave;

    }

    /**
     * Uses the "number" custom parameter when present. Otherwise it adds ".dym" to the cached
     * number for a page or blank type and ".app" for an app; any other type yields "".
     */
    private String getNumber() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String name = (String) parameter.getCustomParam("number");
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        String type = (String) parameter.getCustomParam("metaType");
        if (StringUtils.isBlank(type) || StringUtils.equals("page", type)) {
            name = this.getPageCache().get("number") + ".dym";
            return name;
        } else if (StringUtils.equals("app", type)) {
            name = this.getPageCache().get("number") + ".app";
            return name;
        }
        return "";
    }

    /**
     * Serializes the compare object's metadata to maps and caches them as JSON for
     * checkFormMetadata or checkAppMetadata. The entity map is skipped in layout mode, and an
     * unknown type caches nothing.
     */
    private void setMeta(String type, IXmlCompare compare) {
        if (StringUtils.equals("page", type)) {
            XmlFormMetadata xmlFormMetadata = (XmlFormMetadata) compare;
            MetadataSerializer serializer = xmlFormMetadata.getForm().getLastSerializer().getMetadataSerializer();
            Map<String, Object> formMap = serializer.serializeToMap(xmlFormMetadata.getForm().getFormMetadata());
            this.getPageCache().put("formMap", SerializationUtils.toJsonString(formMap));
            if (this.getPageCache().get(IS_LAYOUT) == null) {
                Map<String, Object> entityMap = serializer.serializeToMap(xmlFormMetadata.getEntity().getEntityMetadata());
                this.getPageCache().put("entityMap", SerializationUtils.toJsonString(entityMap));
            }
        } else if (StringUtils.equals("app", type))  {
            XmlAppMetadata xmlAppMetadata = (XmlAppMetadata) compare;
            MetadataSerializer serializer = xmlAppMetadata.getXcAppMetadata().getLastSerializer().getSerializer();
            Map<String, Object> appMeta = serializer.serializeToMap(xmlAppMetadata.getXcAppMetadata().getAppMetadata());
            this.getPageCache().put("appMap", SerializationUtils.toJsonString(appMeta));
        }
    }

    /**
     * Reloads the comparison so xmlCompare is set, then runs the form or app check. It returns
     * null for an unknown type.
     */
    private List<CheckItem> checkMeta(String type) {
        this.loadMetadata();
        List<CheckItem> list = null;
        if (StringUtils.equals("page", type)) {
            list = this.checkFormMetadata();
        } else if (StringUtils.equals("app", type)) {
            list = this.checkAppMetadata();
        }
        return list;
    }

    /**
     * Rebuilds the merged form, and the entity when one was cached, from the cached maps. These
     * are checked against the base metadata from the last serializer. A form without a root ap
     * returns null, and the check grid is then left untouched.
     */
    private List<CheckItem> checkFormMetadata() {
        String formMap = this.getPageCache().get("formMap");
        String entityMap = this.getPageCache().get("entityMap");
        XmlFormMetadata xmlFormMetadata = (XmlFormMetadata) this.xmlCompare;
        MetadataSerializer serializer = xmlFormMetadata.getForm().getLastSerializer().getMetadataSerializer();
        FormMetadata formMetadata = (FormMetadata) serializer.deserializeFromMap(SerializationUtils.fromJsonString(formMap, Map.class), null);
        if (formMetadata == null || formMetadata.getRootAp() == null) {
            return null;
        }
        EntityMetadata entityMetadata = null;
        // In layout mode no entity map was cached, so the check receives a null entity.
        entityMetadata = entityMap == null ? entityMetadata :
                (EntityMetadata) serializer.deserializeFromMap(SerializationUtils.fromJsonString(entityMap, Map.class), null);
        FormMetadata oldFormMetadata = (FormMetadata) xmlFormMetadata.getForm().getLastSerializer().getFormBaseMeta();
        EntityMetadata oldEntityMetadata = (EntityMetadata) xmlFormMetadata.getEntity().getLastSerializer().getEntityBaseMeta();
        MetadataMergeCheck mergeCheck = new MetadataMergeCheck(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
        return mergeCheck.checkMetadata();
    }

    /**
     * Rebuilds the merged app from the cached map and checks it against the base app metadata; a
     * missing app element returns null.
     */
    private List<CheckItem> checkAppMetadata() {

        String appMap = this.getPageCache().get("appMap");
        XmlAppMetadata xmlAppMetadata = (XmlAppMetadata) this.xmlCompare;
        MetadataSerializer serializer = xmlAppMetadata.getXcAppMetadata().getLastSerializer().getSerializer();
        AppMetadata appMetadata = (AppMetadata) serializer.deserializeFromMap(SerializationUtils.fromJsonString(appMap, Map.class), null);
        if (appMetadata == null || appMetadata.getAppElement() == null) {
            return null;
        }

        AppMetadata oldAppMetadata = (AppMetadata) xmlAppMetadata.getXcAppMetadata().getLastSerializer().getBaseAppMetadata();
        MetadataMergeCheck mergeCheck = new MetadataMergeCheck(appMetadata, oldAppMetadata);
        return mergeCheck.checkAppMetadata();
    }

    /**
     * Replaces the check grid with one row per CheckItem. Status shows success in green or fail in
     * red, and detail is written only for failing items. A null result leaves the grid as it was.
     */
    private void checkMetadata() {
        String metaType = this.getPageCache().get("metaType");
        List<CheckItem> checkItems = this.checkMeta(metaType);
        if (checkItems == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl(CHECK_ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(checkItems.size());
        this.getModel().deleteEntryData(CHECK_ENTRY_ENTITY);
        // Rows are created first so that each setValue below can address row i.
        this.getModel().batchCreateNewEntryRow(CHECK_ENTRY_ENTITY, checkItems.size());
        this.getModel().beginInit();
        for (int i = 0; i < checkItems.size(); i++) {
            CheckItem checkItem = checkItems.get(i);
            this.getModel().setValue(CHECK_NAME, checkItem.getName(), i);
            this.getModel().setValue(DESCRIPTION, checkItem.getDescription(), i);
            String value = checkItem.isStatus() ? SUCCESS : FAIL;
            this.getModel().setValue(STATUS, value, i);
            CellStyle cellStyle = new CellStyle();
            if (checkItem.isStatus()) {
                cellStyle.setForeColor("#40bd6e");
                entryGrid.setLock(OPERATION_COLUMN);
            } else {
                this.getModel().setValue(DETAIL, checkItem.getDetail(), i);
                cellStyle.setForeColor("#fb2323");
            }
            cellStyle.setFieldKey(STATUS);
            cellStyle.setRow(i);
            cellStyles.add(cellStyle);
        }
        this.getModel().endInit();
        entryGrid.setCellStyle(cellStyles);
        this.getView().updateView(CHECK_ENTRY_ENTITY);
    }

    /**
     * Returns the merged XML and closes the form only when no check row has status fail. An empty
     * grid passes, because the loop finds nothing to reject.
     */
    private void btnOk() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CHECK_ENTRY_ENTITY);
        boolean success = true;
        for (DynamicObject object : entryEntity) {
            String status = object.getString(STATUS);
            if (FAIL.equals(status)) {
                success = false;
                break;
            }
        }
        if (success) {
            String mergeXml = this.getPageCache().get(MERGE_DYM);
            this.getView().returnDataToParent(mergeXml);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("合规检查失败，请确认后重试", "MetadataMergePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * 构建筛选修改后的树
     *
     * @param nodes 筛选元素
     */
    private TreeNode buildTree(List<TreeNode> nodes) {

        TreeNode rootNode = this.getRootNode();
        String leftTree = this.getPageCache().get(DIFF_TREE);
        TreeNode leftRoot = SerializationUtils.fromJsonString(leftTree, TreeNode.class);
        for (TreeNode node : nodes) {
            String parentId = node.getParentid();
            String id = node.getId();
            String text = node.getText();
            TreeNode treeNode = rootNode.getTreeNode(id);
            if (null == treeNode) {
                TreeNode curNode = new TreeNode(parentId, id, text);
                curNode.setIsOpened(true);
                curNode.setColor(node.getColor());
                curNode.setLongText(node.getLongText());
                curNode.setData(node.getData());
                assembleSelectNode(leftRoot , rootNode, curNode);
            }
        }

        return rootNode;
    }

    /**
     * 组装树
     *
     * @param leftRoot 左树
     * @param rightRoot 右树
     * @param curNode 当前树节点
     */
    private void assembleSelectNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode) {

        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);
        // 父节点为空需要重新构造父节点
        if (null == parentNode) {
            parentNode = leftRoot.getTreeNode(parentId);
            String parentid = parentNode.getParentid();
            TreeNode treeNode = new TreeNode(parentid, parentNode.getId(), parentNode.getText());
            treeNode.setColor(parentNode.getColor());
            treeNode.addChild(curNode);
            treeNode.setIsOpened(true);
            assembleSelectNode(leftRoot, rightRoot, treeNode);
        } else {
            parentNode.addChild(curNode);
        }
    }

    /**
     * Fills the property grid for the clicked node of the displayed tree. A null id is ignored,
     * and an id not in the tree gives null, which setEntryEntity ignores.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        String treeCache = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode treeNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        String nodeId = (String) evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        TreeNode node = treeNode.getTreeNode(nodeId);
        this.setEntryEntity(node);
    }

    /**
     * Brings the cached selection in line with the view's checked state after a check or uncheck
     * and saves it.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {

        Boolean checked = evt.getChecked();
        String nodes = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode rootNode = SerializationUtils.fromJsonString(nodes, TreeNode.class);
        String treeNodes = this.getPageCache().get(SELECT_TREE_NODES);
        List<TreeNode> selectTreeNodes = SerializationUtils.fromJsonStringToList(treeNodes, TreeNode.class);
        String nodeId = (String) evt.getNodeId();
        TreeNode treeNode = rootNode.getTreeNode(nodeId);
        // 右侧树增加或移除树节点
        this.editTreeNode(treeNode, selectTreeNodes, checked);
        this.getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
    }

    /**
     * 记录树初始选项
     *
     * @param selectTreeNodes 初始选项
     */
    private void createIndex(List<TreeNode> selectTreeNodes) {

        List<String> index = new ArrayList<>(selectTreeNodes.size());
        selectTreeNodes.forEach(node -> index.add(node.getId()));
        this.getPageCache().put(SELECT_TREE_INDEX, SerializationUtils.toJsonString(index));
    }

    /**
     * 右侧树增加、删除树
     *
     * @param treeNode 点击节点
     * @param treeNodes 选择的节点
     * @param isAdd true：勾选 false：取消勾选
     */
    private void editTreeNode(TreeNode treeNode, List<TreeNode> treeNodes, boolean isAdd) {

        List<TreeNode> list = new ArrayList<>();
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        String index = this.getPageCache().get(SELECT_TREE_INDEX);
        List<String> nodeIndex = SerializationUtils.fromJsonStringToList(index, String.class);
        String currentIds = this.getPageCache().get(SELECT_TREE_INDEX);
        List<String> currentTreeIds = SerializationUtils.fromJsonStringToList(currentIds, String.class);
        this.getChild(checkedNodeIds, list);
        if (isAdd) {
            for (TreeNode t : list) {
                if (!nodeIndex.contains(t.getId())) {
                    treeNodes.add(t);
                }
            }
        } else  {
            // 若为移除树节点需保证右侧树中存在该节点
            currentTreeIds.removeAll(checkedNodeIds);
            List<TreeNode> removeNode = new ArrayList<>(currentTreeIds.size());
            this.getChild(currentTreeIds, removeNode);
            for (TreeNode t : removeNode) {
                String id = t.getId();
                treeNodes.removeIf(node -> id.equals(node.getId()));
            }
        }

        // 重置树选项
        this.createIndex(treeNodes);
    }

    /**
     * Resolves ids against the displayed tree, skipping ids it does not contain; an empty id list
     * returns without reading the cache.
     */
    private void getChild(List<String> checkedNodeIds, List<TreeNode> list) {
        if (checkedNodeIds.isEmpty()) {
            return;
        }
        String nodes = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode rootNode = SerializationUtils.fromJsonString(nodes, TreeNode.class);
        for (String id : checkedNodeIds) {
            TreeNode treeNode = rootNode.getTreeNode(id);
            if (treeNode != null && list != null) {
                list.add(treeNode);
            }
        }
    }

    /**
     * 获取树中所有节点id
     *
     * @param treeNode 树节点
     * @param list 节点id缓存
     */
    private void getChild(TreeNode treeNode, List<String> list) {
        if (treeNode.getChildren() != null) {
            for (TreeNode node : treeNode.getChildren()) {
                this.getChild(node, list);
            }
        }
        list.add(treeNode.getId());
    }

    /**
     * 显示元数据差异变化
     *
     * @param node 点击树节点
     */
    private void setEntryEntity(TreeNode node) {

        if (node == null)
        {
            return;
        }

        // 元数据树区分为结构～注册属性、元素～属性集～属性
        // 左键树节点只取节点下的属性集、注册属性、属性、元素，属性集只存在于元素下，注册属性可以存在与结构下，或元素下
        boolean isLeaf = (node.getChildren() != null && !node.getChildren().isEmpty());
        int size = 0;
        Map<TreeNode, List<Map<String, String>>> childProperties = this.getChildProperties(node, isLeaf);
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            if (entry.getValue() == null) {
                size++;
            } else if (!entry.getValue().isEmpty()) {
                size += entry.getValue().size();
            }
        }

        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // The grid stays empty when nothing has to be shown.
        if (size == 0) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
        this.getModel().beginInit();
        this.fillEntryProperty(childProperties);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Walks the entries in insertion order, advancing the row index by the same per-entry count
     * that setEntryEntity used to create the rows.
     */
    private void fillEntryProperty(Map<TreeNode, List<Map<String, String>>> childProperties) {

        int index = 0;
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(childProperties.size());

        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            TreeNode node = entry.getKey();
            List<Map<String, String>> value = entry.getValue();
            this.setSimpleProperty(value, cellStyles, node, index);
            if (value == null) {
                index++;
            } else {
                index += value.size();
            }
        }
        entryGrid.setCellStyle(cellStyles);

    }

    /**
     * Writes one row per property map starting at index, with element name, property name, current
     * and base value. A caption is appended in full-width parentheses, e.g. name width with
     * caption Width gives "width（Width）". A null or empty map writes only the element name, and
     * only for add or remove colored nodes.
     */
    private void setSimpleProperty(List<Map<String, String>> map, List<CellStyle> cellStyles, TreeNode node, int index) {

        String key = node.getText();
        if (map == null || map.isEmpty())
        {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                this.getModel().setValue(ELEMENT_NAME, key, index);
                cellStyles.add(this.getCellStyle(index, node));
            }
        } else {
            for (int i = 0; i < map.size(); i++) {
                Map<String, String> property = map.get(i);
                String propertyName = property.get("name");
                String caption = property.get("caption");
                if (StringUtils.isNotBlank(caption)) {
                    propertyName = String.format("%s（%s）", propertyName, caption);
                }
                CellStyle cellStyle = this.getCellStyle(i + index, node);
                cellStyles.add(cellStyle);
                String baseValue = property.get("baseValue");
                String currValue = property.get("currValue");
                this.getModel().setValue(ELEMENT_NAME, key, i + index);
                this.getModel().setValue(PROPERTY_NAME, propertyName, i + index);
                this.getModel().setValue(CURRENT, currValue, i + index);
                this.getModel().setValue(TARGET, baseValue, i + index);
            }
        }
    }

    /**
     * Colors the element name cell of one row with the node's color.
     */
    private CellStyle getCellStyle(int row, TreeNode node) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(node.getColor());
        cellStyle.setFieldKey(ELEMENT_NAME);
        cellStyle.setRow(row);
        return cellStyle;
    }

    /**
     * 获取树节点下的注册属性、属性、注册属性
     *
     * @param node 点击树节点
     * @param isLeaf true：父节点 false：叶子节点
     * @return map缓存
     */
    private Map<TreeNode, List<Map<String, String>>> getChildProperties(TreeNode node, boolean isLeaf) {

        Map<TreeNode, List<Map<String, String>>> properties = new LinkedHashMap<>(16);
        this.traversalTreeNode(node, properties, isLeaf,0);
        return properties;
    }

    /**
     * 获取树节点属性
     *
     * @param node 点击树节点
     * @param properties map缓存
     * @param isLeaf true：父节点 false：叶子节点
     * @param level 层级
     */
    private void traversalTreeNode(TreeNode node, Map<TreeNode, List<Map<String, String>>> properties, boolean isLeaf, int level) {

        if (node == null) {
            return;
        }
        String nodeText = node.getText();
        Object data = node.getData();
        // The node data is taken as a list of string maps, without a check.
        List<Map<String, String>> map = data == null ? null : (List<Map<String, String>>) data;

        // 叶子节点：注册属性、属性、元素（新增或删除元素不显示具体元素属性）
        if (isLeaf) {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                if (level == 0) {
                    properties.put(node,  map);
                } else {
                    properties.put(node, null);
                }
            } else {
                if (map == null || map.isEmpty()) {
                    // 叶子节点属性为空时不显示
                } else if (NODE_COLOR_EDIT.equals(node.getColor())) {
                    properties.put(node,  map);
                }
            }
        } else {
            // 当前节点若含有属性则显示
            if (map != null && !map.isEmpty()) {
                properties.put(node, map);
            }
        }
        // Incremented before the children are visited, so only the starting node is ever seen at
        // level 0.
        level++;

        if ( node.getChildren() == null) {
            return;
        }

        for (TreeNode treeNode : node.getChildren()) {
            this.traversalTreeNode(treeNode, properties, isLeaf, level);
            level++;
        }
    }
}
