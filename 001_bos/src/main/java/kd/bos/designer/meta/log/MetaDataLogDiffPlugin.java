/*
 * A form plugin that compares two versions of a form or app metadata definition, passed in as the
 * baseDym and lastDym show parameters. It shows the changes as a colour-coded tree, a property
 * grid and an embedded compare page. afterCreateNewData runs loadMetadata first, which picks an
 * IXmlCompare and caches diff-only and full DcTreeNode lists as JSON. afterBindData then turns
 * those lists into TreeNode trees and lists of added, removed and edited leaves. Later events
 * (search, filter combo, show-diff toggle, expand/collapse, node click, tab switch) work only on
 * JSON held in the page cache under the keys below, so each event deserializes its own copy. Trees
 * that change must be written back to that cache.
 */
package kd.bos.designer.meta.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.DcTreeNodeUtil;
import kd.bos.metadata.vercompare.IXmlCompare;
import kd.bos.metadata.vercompare.XmlCompareFactory;
import kd.bos.metadata.vercompare.XmlFormMetadata;
import kd.bos.metadata.vercompare.app.XmlAppMetadata;

/**
 * 元数据日志差异对比插件
 */
public class MetaDataLogDiffPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TabSelectListener {
    /**
     * Used only to record exceptions thrown while parsing and comparing the two metadata strings.
     */
    private static final Log log = LogFactory.getLog(MetaDataLogDiffPlugin.class);

    /**
     * Resource project names passed to ResManager.loadKDString when the tip texts are looked up.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String TREE_VIEW = "treeviewap";
    /**
     * Cache key for the diff-only tree built in afterBindData; buildTree copies missing ancestors
     * from it when rebuilding filtered trees.
     */
    private static final String DIFF_TREE = "diffTree";
    private static final String SHOW_DIFF = "showdiff";
    private static final String PROPERTY_NAME = "propertyname";
    private static final String ELEMENT_NAME = "elementname";
    /**
     * 新增控件颜色
     */
    private static final String NODE_COLOR_ADD = "#1BA854";
    /**
     * The three colours are compared with TreeNode.getColor to sort leaves into the removed and
     * edited lists, and are reused as the font colour of grid cells.
     */
    private static final String NODE_COLOR_REMOVE = "#FB2323";
    private static final String NODE_COLOR_EDIT = "#FF991C";
    /**
     * Entry field keys: CURRENT receives a property's currValue and TARGET its baseValue.
     */
    private static final String CURRENT = "current";
    private static final String TARGET = "target";
    /**
     * Cache key for the tree currently shown; search, node click and expand/collapse all read it,
     * and initTreeNode and the filter combo overwrite it.
     */
    private static final String TREE_NODE_CACHE = "treeNodeCache";

    /**
     * Cache key for the nodes re-checked in the tree view after every refresh; the list may shrink
     * through deleteIds.
     */
    private static final String SELECT_TREE_NODES = "selectTreeNodes";
    private static final String SELECT_TREE_INDEX = "selectTreeIndex";

    /**
     * Memo keys for the full tree and the diff-only tree, so toggling the show-diff option
     * rebuilds each tree at most once.
     */
    private static final String ALL_TREE_NODE = "allTreeNode";
    private static final String DIFF_TREE_NODE = "diffTreeNode";

    /**
     * ALL_IDS and DIFF_IDS hold leaf ids only; CURRENT_TREE_IDS holds every node id of the shown
     * tree, root included.
     */
    private static final String ALL_IDS = "allIds";
    private static final String DIFF_IDS = "diffIds";
    private static final String CURRENT_TREE_IDS = "currentTreeIds";

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String NEXT_SELECT = "nextselect";
    private static final String BEFORE_COMPARE = "beforecompare";
    private static final String NEXT_COMPARE = "nextcompare";
    private static final String BEFORE_CHECK = "beforecheck";
    private static final String BTN_OK = "btnok";
    private static final String TAB_AP = "tabap";
    private static final String COMPARE = "compare";
    private static final String INIT_DC_TREE = "initDcTree";
    private static final String ALL_DC_TREE = "allDcTree";
    private static final String SUCCESS = "success";
    private static final String COMBO_FIELD = "combofield";
    private static final String ADD_TREE_NODE = "addTreeNode";
    private static final String REMOVE_TREE_NODE = "removeTreeNode";
    private static final String EDIT_TREE_NODE = "editTreeNode";

    // iframe组件标识
    private static final String IFRAME = "iframeap";

    //search点击跳转缓存常量
    private static final String SEARCH_AP = "searchap";
    private static final String SEARCH_TEXT = "searchText";
    private static final String SEARCH_INDEX = "searchIndex";
    private static final String NODE_LIST = "nodeList";

    //全部展开收缩按钮常量
    private static final String UNFOLD_VECTOR = "unfoldvector";
    private static final String UNFOLD = "unfold";
    private static final String COLLAPSE_VECTOR = "collapsevector";
    private static final String COLLAPSE = "collapse";
    // 判断是否切换了仅看差异节点
    private static final String IS_CHANGE = "isChange";
    private static final String CURRENT_STATUS = "currentStatus";
    private static final String IS_LAYOUT = "isLayout";
    private static final String FLEX_PANEL = "flexpanelap";

    /**
     * Set only by loadFormMetadata or loadAppMetadata; when loadMetadata returns early it stays
     * null, and the instanceof checks in afterCreateNewData then leave name and number null.
     */
    private IXmlCompare xmlCompare;

    /**
     * Registers click handling for nine button keys, but click acts only on the four
     * expand/collapse keys.
     */
    @Override
    public void registerListener(EventObject e) {
        //绑定树节点点击事件监听器
        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        // 添加搜索事件监听
        Search search = getView().getControl(SEARCH_AP);
        search.addEnterListener(this);
        //全部展开收缩按钮添加点击事件
        addClickListeners(NEXT_SELECT, BEFORE_COMPARE, NEXT_COMPARE, BEFORE_CHECK
                , BTN_OK, UNFOLD_VECTOR, UNFOLD, COLLAPSE_VECTOR, COLLAPSE);

        //页签监听
        Tab tab = getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    /**
     * loadMetadata must run first, since it assigns xmlCompare and the caches that the title
     * lookup and afterBindData depend on; a non-blank multiLang parameter switches the title
     * source to the design-time multi-language metadata.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadMetadata();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object multiLang = parameter.getCustomParam("multiLang");
        // 聚合应用获取标题
        String name = null, number = null;
        if (xmlCompare instanceof XmlFormMetadata) {
            if (StringUtils.isNotBlank(multiLang)) {
                name = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getName();
                number = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getNumber();
            } else {
                name = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getFormMetadata().getName().toString();
                number = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getFormMetadata().getKey();
            }
        } else if (xmlCompare instanceof XmlAppMetadata) {
            if (StringUtils.isNotBlank(multiLang)) {
                name = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getName();
                number = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getNumber();
            } else {
                name = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getName().toString();
                number = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getNumber();
            }
        }
        // A non-blank metadata number replaces any "number" that loadMetadata cached from the show parameters.
        getPageCache().put("name", name);
        if (StringUtils.isNotBlank(number)) {
            getPageCache().put("number", number);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // The tree starts fully expanded, so only the collapse buttons are shown;
        // unfoldOrCollapseNode swaps the two pairs later.
        getView().setVisible(false, new String[]{"unfold", "unfoldvector"});
        String baseDym = (String) this.getView().getFormShowParameter().getCustomParam("baseDym");
        String lastDym = (String) this.getView().getFormShowParameter().getCustomParam("lastDym");
        String isShowTree = (String) this.getView().getFormShowParameter().getCustomParam("isNotShowTree");
        // 差异挂载节点
        if (StringUtils.isBlank(baseDym) || StringUtils.isBlank(lastDym) || Boolean.parseBoolean(isShowTree)) {
            //隐藏树结构的目录
            getView().setVisible(false, new String[]{"flexpanelap"});
            // Without both metadata strings, or when the tree is suppressed, the tree panel is
            // hidden and only the compare tab is offered.
            Tab tabap = getView().getControl("tabap");
            tabap.activeTab("compare");
            return;
        }
        //构建树模型
        TreeNode rootNode = this.initTreeNode(true);
        //迭代获取当前树的全部节点的id
        getCurrentTreeIds(rootNode);
        //放入缓存
        getPageCache().put(DIFF_TREE, SerializationUtils.toJsonString(rootNode));
        //当前发生变更的节点id
        List<String> ids = new ArrayList<>(10);
        //当前加载树的全部节点 用于操作新增，删除，编辑 这些操作可以更加准确定位一些
        List<TreeNode> addTreeNode = new ArrayList<>(10);
        List<TreeNode> removeTreeNode = new ArrayList<>(10);
        List<TreeNode> editTreeNode = new ArrayList<>(10);
        // 树的全部节点，用于生成索引
        List<TreeNode> selectTreeNodes = new ArrayList<>(10);
        // One pass over the diff tree collects every leaf id, sorts leaves by colour into the add,
        // remove and edit lists, and lists every node in post-order. For root→form→field, ids gets
        // field and selectTreeNodes gets field, form, root.
        getChildList(rootNode, ids, addTreeNode, removeTreeNode, editTreeNode, selectTreeNodes);
        // The id index follows the order of selectTreeNodes.
        createIndex(selectTreeNodes);
        //默认全部展开
        setNodeIsOpen(rootNode, true);
        getPageCache().put(DIFF_IDS, SerializationUtils.toJsonString(ids));
        getPageCache().put(ADD_TREE_NODE, SerializationUtils.toJsonString(addTreeNode));
        getPageCache().put(REMOVE_TREE_NODE, SerializationUtils.toJsonString(removeTreeNode));
        getPageCache().put(EDIT_TREE_NODE, SerializationUtils.toJsonString(editTreeNode));
        getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
        // "1" marks the tree as expanded; propertyChanged reads it to keep a rebuilt tree in the
        // same expand state.
        getPageCache().put(CURRENT_STATUS, "1");
        // The tree is added before it is focused and checked, because the view can only act on
        // nodes it already holds.
        treeView.addNode(rootNode);
        //定位到根节点
        treeView.focusNode(rootNode);
        treeView.checkNode(rootNode);
        // 填充左侧数据
        this.setEntryEntity(rootNode);
    }

    /**
     * 加载表单和移动端应用逻辑
     */
    private void loadMetadata() {
        // Reads the show parameters and fills xmlCompare and the DC tree caches; afterBindData
        // relies on those caches being present.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //获取表单或移动端应用的DYM字符串
        String baseDym = (String) parameter.getCustomParam("baseDym");
        String lastDym = (String) parameter.getCustomParam("lastDym");
        String isShowTree = (String) this.getView().getFormShowParameter().getCustomParam("isNotShowTree");
        String formNumber = (String) parameter.getCustomParam("number");
        // The number is cached even when no tree will be built, because getUrlParams later uses it
        // to form the iframe file path.
        if (StringUtils.isNotBlank(formNumber)) {
            getPageCache().put("number", formNumber);
        }
        //如果没有获取到就不需要展示树结构
        if (StringUtils.isBlank(baseDym) || StringUtils.isBlank(lastDym) || Boolean.parseBoolean(isShowTree)) {
            return;
        }
        String metaType = (String) parameter.getCustomParam("metaType");
        // A blank metaType is treated as a form page; a metaType other than "page" or "app" loads
        // nothing.
        if (StringUtils.equals("page", metaType) || StringUtils.isBlank(metaType)) {
            getPageCache().put("metaType", "page");
            //加载表单差异逻辑
            this.loadFormMetadata(lastDym, baseDym);
        } else if (StringUtils.equals("app", metaType)) {
            //加载移动端应用
            this.loadAppMetadata(lastDym, baseDym);
            // For apps the cached metaType is written after loading, while for pages it is written
            // before.
            getPageCache().put("metaType", metaType);
        }

    }

    /**
     * 加载表单逻辑
     *
     * @param currentDym 当前DYM字符串
     * @param targteDym 目标DYM字符串
     */
    private void loadFormMetadata(String currentDym, String targteDym) {
        // compareToNode runs twice on the same pair: true yields the diff-only structure and false
        // the full structure. Note that lastDym arrives here as currentDym and baseDym as the
        // target.
        try {
            //加载表单DYM
            this.xmlCompare = XmlCompareFactory.get("XmlFormMetadata");
            // 差异变更结构列表
            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(currentDym, targteDym, true);

            // 所有结构列表
            List<DcTreeNode> allDcTreeNodes = this.xmlCompare.compareToNode(currentDym, targteDym, false);
            // The layout check reads the form metadata that the compare step just parsed, so it
            // must run after compareToNode.
            XmlFormMetadata xmlFormMetadata = (XmlFormMetadata) xmlCompare;
            FormMetadata formMetadata = xmlFormMetadata.getForm().getBaseSerializer().getFormMetadata();
            //id与entityid不同说明开启了布局功能
            if (!StringUtils.equals(formMetadata.getId(), formMetadata.getEntityId())) {
                // An id that differs from the entity id marks a layout form; the flag is cached
                // and also set on the comparer.
                getPageCache().put(IS_LAYOUT, SUCCESS);
                xmlFormMetadata.setLayout(true);
            }
            this.getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
            this.getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(allDcTreeNodes));
        } catch (Exception e) {
            // On failure neither DC tree cache is written; only the "exception" flag and a tip
            // record the problem.
            log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetadataMergePlugin_4", BOS_DESIGNER_PLUGIN,
                    new Object[0]));
            this.getPageCache().put("exception", "true");
        }
    }

    /**
     * 加载移动端应用逻辑
     *
     * @param currentDym 当前DYM字符串
     * @param targteDym 目标DYM字符串
     */
    private void loadAppMetadata(String currentDym, String targteDym) {
        // Same two-pass comparison as the form path, without the layout check.
        try {
            this.xmlCompare = XmlCompareFactory.get("XmlAppMetadata");
            //加载移动端应用DYM
            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(currentDym, targteDym, true);

            List<DcTreeNode> allDcTreeNodes = this.xmlCompare.compareToNode(currentDym, targteDym, false);
            this.getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
            this.getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(allDcTreeNodes));
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetadataMergePlugin_4", BOS_DESIGNER_PLUGIN,
                    new Object[0]));
            this.getPageCache().put("exception", "true");
        }
    }

    /**
     * 获取树的根节点
     *
     * @return rootNode
     */
    private TreeNode getRootNode() {
        // Synthetic root with empty parent, id and text; its label is the title cached by
        // afterCreateNewData, so that must run first.
        TreeNode rootNode = new TreeNode("", "", "");
        String name = getPageCache().get("name");
        if (StringUtils.isNotBlank(name)) {
            rootNode.setText(name);
        } else {
            rootNode.setText("");
        }
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 树初始化逻辑
     *
     * @param showDiff 是否仅展示差异
     */
    private TreeNode initTreeNode(boolean showDiff) {
        // Whichever tree is built becomes the shown tree in TREE_NODE_CACHE, replacing any
        // filtered tree left by the combo.
        TreeNode rootNode = this.getLeftTreeNode(showDiff);
        //放入缓存
        this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * 获取左侧树列表
     *
     * @param showDiff 仅看差异是否为选中状态
     * @return rootNode
     */
    private TreeNode getLeftTreeNode(boolean showDiff) {
        // Returns the cached tree for the requested mode when one exists; otherwise it builds the
        // tree from the matching DC tree JSON and memoizes it.
        String initDcTree = getPageCache().get(INIT_DC_TREE);
        String allDcTree = getPageCache().get(ALL_DC_TREE);
        //当做列表来用
        List<String> ids = new ArrayList<>(10);
        if (showDiff) {
            String diffTree = getPageCache().get(DIFF_TREE_NODE);
            if (diffTree != null) {
                // The memoized diff tree is returned as it was serialized, so open/closed flags
                // set on earlier copies are not carried over.
                return SerializationUtils.fromJsonString(diffTree, TreeNode.class);
            }
            TreeNode rootNode = this.getTreeByDiff(initDcTree, true);
            //放入缓存
            getPageCache().put(DIFF_TREE_NODE, SerializationUtils.toJsonString(rootNode));
            return rootNode;
        }
        String allTree = getPageCache().get(ALL_TREE_NODE);
        if (allTree != null) {
            return SerializationUtils.fromJsonString(allTree, TreeNode.class);
        }
        // The full tree is built and its leaf ids are collected only on the first request;
        // getChildList also marks every node opened before the tree is cached.
        TreeNode rootNode = this.getTreeByDiff(allDcTree, false);
        //获取全部id
        getChildList(rootNode, ids);
        //放入缓存
        getPageCache().put(ALL_TREE_NODE, SerializationUtils.toJsonString(rootNode));
        // ALL_IDS is written only here, on the first full-tree build.
        getPageCache().put(ALL_IDS, SerializationUtils.toJsonString(ids));
        return rootNode;
    }

    /**
     * 变更树模型结构
     *
     * @param showDiff 是否仅看差异
     */
    private TreeNode getTreeByDiff(String initDcTree, boolean showDiff) {
        // Each top-level DcTreeNode becomes one child of a fresh titled root, with DcTreeNodeUtil
        // keeping only changed nodes when showDiff is true.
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
     * Pressing enter again with the same text steps through the cached matches, and new text
     * starts a fresh search of the shown tree. With matches A, B and C, presses focus A, B, C,
     * then wrap back to A, because index 3 is not below size 3 and resets to 0.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        String text = getPageCache().get(SEARCH_TEXT);
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // On the first search the cached text is null and equals returns false, so the else branch
        // runs.
        if (searchText.equals(text)) {
            String list = getPageCache().get(NODE_LIST);
            List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(list, TreeNode.class);
            if (nodeList.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项",
                        "MetadataMergePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            // SEARCH_INDEX always holds the position of the next match to show.
            int index = Integer.parseInt(getPageCache().get(SEARCH_INDEX));
            if (index >= nodeList.size()) {
                index = 0;
            }
            TreeNode treeNode = nodeList.get(index);
            treeView.focusNode(treeNode);
            getPageCache().put(SEARCH_INDEX, String.valueOf(index + 1));
        } else {
            String node = getPageCache().get(TREE_NODE_CACHE);
            TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
            List<TreeNode> selectNodes = new ArrayList<>(10);
            // The search covers TREE_NODE_CACHE, so after a filter or toggle it only finds nodes
            // in the tree currently shown.
            List<TreeNode> nodeList = treeNode.getTreeNodeListByText(selectNodes, searchText, 100);
            getPageCache().put(SEARCH_TEXT, searchText);
            getPageCache().put(NODE_LIST, SerializationUtils.toJsonString
                    (nodeList));
            if (nodeList.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项",
                        "MetadataMergePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            TreeNode selectTree = nodeList.get(0);
            // Match 0 is shown now, so the next repeat starts at 1.
            getPageCache().put(SEARCH_INDEX, String.valueOf(1));
            treeView.focusNode(selectTree);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change clears the remembered search text, forcing the next search to rescan
        // the new tree rather than reuse stale matches.
        String propertyName = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        getPageCache().remove(SEARCH_TEXT);
        if (SHOW_DIFF.equals(propertyName)) {
            // The checkbox value is passed both to the tree lookup and to refreshTree, where false
            // can trigger pruning of checked nodes.
            Boolean showDiff = (Boolean) changeSet.getNewValue();
            TreeNode rootNode = this.initTreeNode(showDiff);
            // 切换仅看差异，重新加载全部树
            String currentStatus = getPageCache().get(CURRENT_STATUS);
            // Reapplies the expand/collapse state chosen with the buttons, since cached trees
            // carry their own flags.
            setNodeIsOpen(rootNode, StringUtils.equals("1", currentStatus));
            refreshTree(rootNode, showDiff);
            // Set after refreshTree has run, so the pruning in refreshTree applies from the next
            // refresh onward.
            this.getPageCache().put(IS_CHANGE, "1");
        } else if (COMBO_FIELD.equals(propertyName)) {
            TreeNode rootNode;
            // The combo values "add", "remove" and "edit" show only leaves of that colour with
            // their ancestors; any other value restores the full diff tree, expanded.
            String type = (String) changeSet.getNewValue();
            if (StringUtils.equals("add", type)) {
                String addIds = getPageCache().get(ADD_TREE_NODE);
                List<TreeNode> addTreeNode = SerializationUtils.fromJsonStringToList(addIds, TreeNode.class);
                // buildTree returns a new tree that holds just these leaves plus the ancestors
                // needed to reach the root.
                rootNode = buildTree(addTreeNode);
            } else if (StringUtils.equals("remove", type)) {
                String removeIds = getPageCache().get(REMOVE_TREE_NODE);
                List<TreeNode> removeTreeNode = SerializationUtils.fromJsonStringToList(removeIds, TreeNode.class);
                rootNode = buildTree(removeTreeNode);
            } else if (StringUtils.equals("edit", type)) {
                String editIds = getPageCache().get(EDIT_TREE_NODE);
                List<TreeNode> editTreeNode = SerializationUtils.fromJsonStringToList(editIds, TreeNode.class);
                rootNode = buildTree(editTreeNode);
            } else {
                rootNode = this.initTreeNode(true);
                this.setNodeIsOpen(rootNode, true);
            }
            // 每次切换都需要重新获取id
            getCurrentTreeIds(rootNode);
            // Filtered trees do not pass through initTreeNode, so they are cached here to make
            // search, click and expand/collapse see them.
            getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(rootNode));
            // true is passed so that filtering never prunes the checked nodes.
            this.refreshTree(rootNode, true);
        }
    }

    /**
     * 获取采纳选中时候左侧树的全部id列表
     *
     * @param rootNode 左侧跟节点
     */
    private void getCurrentTreeIds(TreeNode rootNode) {
        // 获取所有节点id
        List<String> currentIds = new ArrayList<>(10);
        // Post-order walk that collects the id of every node, inner nodes and the root included.
        getChild(rootNode, currentIds);
        getPageCache().put(CURRENT_TREE_IDS, SerializationUtils.toJsonString(currentIds));
    }

    /**
     * 左侧树重新refresh
     */
    private void refreshTree(TreeNode rootNode, Boolean showDiff) {
        // Re-adds and updates the whole tree, then restores the checked nodes from the cache.
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        String nodes = getPageCache().get(SELECT_TREE_NODES);
        List<TreeNode> selectTreeNodes = SerializationUtils.fromJsonStringToList(nodes, TreeNode.class);
        //如果取消仅看差异的勾选 选中的id只保留差异id
        if ((getPageCache().get(IS_CHANGE) != null) && (!showDiff)) {
            // Drops checked nodes whose id is not a diff leaf id; inner nodes are never in
            // DIFF_IDS, so they are dropped too.
            deleteIds(selectTreeNodes);
        }
        treeView.addNode(rootNode);
        treeView.updateNode(rootNode);
        //防止为空
        if (!selectTreeNodes.isEmpty()) {
            // Guarded so the view is never asked to check an empty list.
            treeView.checkNodesWithoutChild(selectTreeNodes);
        }
        // The possibly pruned list replaces the cached one, so the pruning persists across later
        // refreshes.
        getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
    }

    /**
     * 取消仅看差异后 已选中的值重新筛选出差异的值选中 过滤没有数据
     */
    private void deleteIds(List<TreeNode> list) {
        // Keeps only nodes whose ids appear in the diff leaf id list cached by afterBindData.
        String ids = getPageCache().get(DIFF_IDS);
        List<String> diffIds = SerializationUtils.fromJsonStringToList(ids, String.class);
        //过滤差异id以外的数据
        list.removeIf(treeNode -> !diffIds.contains(treeNode.getId()));
    }

    /**
     * 设置树的节点是否展开收缩
     */
    private void setNodeIsOpen(TreeNode treeNode, boolean isOpen) {
        // Recurses into the children before setting the node itself, so every node down from the
        // given one, root included, gets the same flag.
        if (treeNode.getChildren() != null) {
            for (TreeNode node : treeNode.getChildren()) {
                setNodeIsOpen(node, isOpen);
            }
        }
        treeNode.setIsOpened(isOpen);
    }

    /**
     * 获取树的全部id集合数据
     *
     * @param treeNode 跟节点
     * @param ids 集合id
     */
    private void getChildList(TreeNode treeNode, List<String> ids) {
        // Only leaf ids are collected; every other output list is null and skipped.
        this.getChildList(treeNode, null, ids, null, null, null, null);
    }

    /**
     * 获取树全结构和修改分类数据
     */
    private void getChildList(TreeNode treeNode, List<String> ids, List<TreeNode> addList, List<TreeNode> removeList,
                              List<TreeNode> editList, List<TreeNode> treeNodeList) {
        // Forwards with no leaf-node output list.
        this.getChildList(treeNode, null, ids, addList, removeList, editList, treeNodeList);

    }

    /**
     * 获取树全结构和修改分类数据
     */
    private void getChildList(TreeNode treeNode, List<TreeNode> treeNodes, List<String> ids, List<TreeNode> addList,
                              List<TreeNode> removeList, List<TreeNode> editList, List<TreeNode> treeNodeList) {
        // 非叶子节点
        if (treeNode.getChildren() != null) {
            // Inner nodes only recurse; only leaves are added to the id and colour lists.
            for (TreeNode node : treeNode.getChildren()) {
                getChildList(node, treeNodes, ids, addList, removeList, editList, treeNodeList);
            }
        } else {
            if (treeNodes != null) {
                treeNodes.add(treeNode);
            }
            if (ids != null) {
                ids.add(treeNode.getId());
            }
            // The colour constants differ, so a leaf lands in at most one of the three lists; a
            // leaf with any other colour lands in none.
            if ((addList != null) && NODE_COLOR_ADD.equals(treeNode.getColor())) {
                addList.add(treeNode);
            }
            if ((removeList != null) && NODE_COLOR_REMOVE.equals(treeNode.getColor())) {
                removeList.add(treeNode);
            }
            if ((editList != null) && NODE_COLOR_EDIT.equals(treeNode.getColor())) {
                editList.add(treeNode);
            }
        }
        // Every visited node is marked opened as a side effect, so any tree passed here comes back
        // fully expanded.
        treeNode.setIsOpened(true);
        if (treeNodeList != null) {
            // Nodes are added after their children, giving post-order with the root last.
            treeNodeList.add(treeNode);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the expand and collapse keys are acted on; the other registered buttons fall
        // through to the default branch.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case UNFOLD:
            case UNFOLD_VECTOR:
            case COLLAPSE:
            case COLLAPSE_VECTOR:
                unfoldOrCollapseNode(key);
                break;
            default:
                break;
        }
    }

    /**
     * 全部展开或收缩树节点
     */
    private void unfoldOrCollapseNode(String key) {
        // Works on a fresh copy of the shown tree; the copy is only pushed to the view by
        // refreshTree.
        String node = getPageCache().get(TREE_NODE_CACHE);
        TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
        // The current show-diff value decides whether refreshTree prunes the checked nodes.
        boolean showDiff = (boolean) getModel().getValue(SHOW_DIFF);
        if (UNFOLD.equals(key) || UNFOLD_VECTOR.equals(key)) {
            getView().setVisible(false, new String[]{"unfold", "unfoldvector"});
            getView().setVisible(true, new String[]{"collapse", "collapsevector"});
            // Records the new state so a later show-diff toggle rebuilds the tree in the same
            // expand state.
            getPageCache().put(CURRENT_STATUS, "1");
            //全部展开
            setNodeIsOpen(treeNode, true);
        } else {
            getView().setVisible(true, new String[]{"unfold", "unfoldvector"});
            getView().setVisible(false, new String[]{"collapse", "collapsevector"});
            getPageCache().put(CURRENT_STATUS, "0");
            setNodeIsOpen(treeNode, false);
        }
        refreshTree(treeNode, showDiff);
    }


    /**
     * 传递干净合并和干净目标元数据到差异合并工具
     *
     * @param query 干净合并元数据
     * @param target 目标元数据
     */
    private void handleXmlToIframe(String query, String target) {
        // Points the iframe at the built-in compare page, with both metadata strings carried in
        // the query string.
        IFrame ap = this.getView().getControl(IFRAME);
        String urlParams = this.getUrlParams(query, target);
        ap.setSrc("devtools/built-compare/gitResolve.html?" + urlParams);
    }

    /**
     * 根据传入的元数据获取到url参数
     *
     * @param query 干净合并元数据
     * @param target 目标元数据
     * @return String 页面参数
     */
    private String getUrlParams(String query, String target) {
        String uuid = "test";
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String path = null;
        // When a number is cached the path is "/" plus getNumber(), for example "/demo_form.dym";
        // otherwise it falls back to the filePath parameter.
        String number = getPageCache().get("number");
        if (StringUtils.isNotBlank(number)) {
            path = "/" + this.getNumber();
        } else {
            path = (String) parameter.getCustomParam("filePath");
        }
        //默认设置空
        String personalgitrepository = "";
        String oldCommitId = (String) parameter.getCustomParam("oldCommitId");
        String newCommitId = (String) parameter.getCustomParam("newCommitId");
        // Joins the path and the two commit ids with "$$", for example "/demo_form.dym$$c1$$c2"; a
        // missing commit id shows up as "null".
        String filePath = path + "$$" + oldCommitId + "$$" + newCommitId;
        String type = "log";
        //编码元数据
        String gitrepository = Encrypters.encode(query);
        String projectURL = Encrypters.encode(target);
        //传页面id
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        String pageId = this.getView().getPageId();
        boolean isSave = false;
        // Pairs are written as key#value and joined with "&", which is the format the compare page
        // receives.
        return "uuid#" + uuid + "&pageid#"
                + pageId + "&projecturl#"
                + projectURL + "&gitrepository#" + gitrepository + "&personalgitrepository#" + personalgitrepository
                + "&filepath#" + filePath + "&id#" + id + "&bizappid#" + bizAppId + "&type#" + type + "&issave#" + isSave;
    }

    /**
     * A number parameter is returned as given. Otherwise the cached number gets a suffix by
     * metaType: "demo_form" with a blank or "page" type becomes "demo_form.dym", with "app" it
     * becomes "demo_form.app", and any other type yields "".
     */
    private String getNumber() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String name = (String) parameter.getCustomParam("number");
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        String type = (String) parameter.getCustomParam("metaType");
        if (StringUtils.isBlank(type) || StringUtils.equals("page", type)) {
            name = (String) getPageCache().get("number") + ".dym";
        } else if (StringUtils.equals("app", type)) {
            name = (String) getPageCache().get("number") + ".app";
        } else {
            return "";
        }
        return name;

    }

    /**
     * 根据筛选情况重新构建完整的树节点
     *
     * @param nodes 选中的treenode集合
     * @return TreeNode
     */
    private TreeNode buildTree(List<TreeNode> nodes) {
        // Rebuilds a minimal tree under a fresh root: each listed leaf is copied with colour, long
        // text and data, then hung under copies of its ancestors taken from the cached diff tree.
        TreeNode rootNode = this.getRootNode();
        String leftTree = getPageCache().get(DIFF_TREE);
        TreeNode leftRoot = SerializationUtils.fromJsonString(leftTree, TreeNode.class);
        for (TreeNode node : nodes) {
            String parentId = node.getParentid();
            String id = node.getId();
            String text = node.getText();
            // Skips ids already placed, so duplicate entries in the list are added only once.
            TreeNode treeNode = rootNode.getTreeNode(id);
            if (null == treeNode) {
                TreeNode curNode = new TreeNode(parentId, id, text);
                curNode.setIsOpened(true);
                curNode.setColor(node.getColor());
                curNode.setLongText(node.getLongText());
                curNode.setData(node.getData());
                assembleSelectNode(leftRoot, rootNode, curNode);
            }
        }
        return rootNode;
    }

    /**
     * 组装数据
     *
     * @param leftRoot 左侧跟节点
     * @param rightRoot 右侧跟节点
     * @param curNode 接下来筛选的node
     */
    private void assembleSelectNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode) {
        // Walks upward until it meets an ancestor already in the rebuilt tree. With leaves F1 and
        // F2 under E under form, F1 creates copies of E and form, while F2 finds E and attaches to
        // it directly.
        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);
        if (null == parentNode) {
            // Ancestor copies take only the parent id, id, text and colour, without data, so
            // clicking them lists only their descendants.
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

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Looks the clicked id up in the shown tree, so the grid reflects that tree's node,
        // including any data copied into filtered trees.
        String treeCache = getPageCache().get(TREE_NODE_CACHE);
        TreeNode treeNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        String nodeId = (String) evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        TreeNode node = treeNode.getTreeNode(nodeId);
        // 填充左侧数据
        setEntryEntity(node);
    }

    /**
     * 写入索引
     */
    private void createIndex(List<TreeNode> selectTreeNodes) {
        // Records the ids of the post-order node list in the same order.
        List<String> index = new ArrayList<>(selectTreeNodes.size());
        selectTreeNodes.forEach(node -> index.add(node.getId()));
        this.getPageCache().put(SELECT_TREE_INDEX, SerializationUtils.toJsonString(index));
    }

    /**
     * 获取树的结构集合数据
     *
     * @param treeNode 跟节点
     * @param list 集合id
     */
    private void getChild(TreeNode treeNode, List<String> list) {
        //非叶子节点
        if (treeNode.getChildren() != null) {
            // Post-order id collection with no leaf or colour filtering.
            for (TreeNode node : treeNode.getChildren()) {
                getChild(node, list);
            }
        }
        // Every node contributes its own id, the synthetic root included.
        list.add(treeNode.getId());
    }

    /**
     * 页面左侧表格数据填充
     */
    private void setEntryEntity(TreeNode node) {
        // Counts grid rows before creating them: a null property list counts as one row and a list
        // adds one row per entry. For nodeA→null and nodeB→3 properties, size is 4.
        if (node == null) {
            return;
        }
        // isLeaf is true when the node has at least one child, and traversalTreeNode chooses its
        // filter on that value.
        boolean isLeaf = (node.getChildren() != null) && (!node.getChildren().isEmpty());
        int size = 0;
        Map<TreeNode, List<Map<String, String>>> childProperties = getChildProperties(node, isLeaf);
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            if (entry.getValue() == null) {
                size++;
                continue;
            }
            if (!entry.getValue().isEmpty()) {
                size += entry.getValue().size();
            }
        }
        // The grid is cleared first, so a node with nothing to show leaves it empty.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (size == 0) {
            return;
        }
        // Rows are created up front and filled inside beginInit/endInit, then the grid is redrawn
        // once.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
        getModel().beginInit();
        //填充左侧的数据
        this.fillEntryProperty(childProperties);
        getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 左侧树数据填充，修改表格颜色
     */
    private void fillEntryProperty(Map<TreeNode, List<Map<String, String>>> childProperties) {
        // index advances by the same rule used to count rows in setEntryEntity, so nodeA fills row
        // 0 and nodeB rows 1 to 3.
        int index = 0;
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(childProperties.size());
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            TreeNode node = entry.getKey();
            List<Map<String, String>> value = entry.getValue();
            this.setSimpleProperty(value, cellStyles, node, index);
            if (value == null) {
                index++;
                continue;
            }
            index += value.size();
        }
        // All colour styles are applied in one call after every row is filled.
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 填充基础简单属性字段方法
     *
     * @param map 集合数据
     * @param cellStyles 颜色
     * @param node treenode
     * @param index 索引
     */
    private void setSimpleProperty(List<Map<String, String>> map, List<CellStyle> cellStyles, TreeNode node, int index) {
        // A null or empty list writes only the element name, and only for added or removed nodes;
        // every property entry gets its own row.
        String key = node.getText();
        if ((map == null) || map.isEmpty()) {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                getModel().setValue(ELEMENT_NAME, key, index);
                // 修改表格字体颜色
                cellStyles.add(this.getCellStyle((index), node));
            }
        } else {
            for (int i = 0; i < map.size(); i++) {
                Map<String, String> property = map.get(i);
                String propertyName = property.get("name");
                String caption = property.get("caption");
                if (StringUtils.isNotBlank(caption)) {
                    // The caption is appended in full-width parentheses, for example
                    // "width（Width）".
                    propertyName = String.format("%s（%s）", propertyName, caption);
                }
                // Each property row gets its element-name cell coloured by the node's colour.
                CellStyle cellStyle = this.getCellStyle((i + index), node);
                cellStyles.add(cellStyle);
                String baseValue = property.get("baseValue");
                String currValue = property.get("currValue");
                getModel().setValue(ELEMENT_NAME, key, (i + index));
                getModel().setValue(PROPERTY_NAME, propertyName, (i + index));
                // currValue goes to the current column and baseValue to the target column.
                getModel().setValue(CURRENT, currValue, (i + index));
                getModel().setValue(TARGET, baseValue, (i + index));
            }
        }
    }

    /**
     * 表格变更字体颜色
     */
    private CellStyle getCellStyle(int row, TreeNode node) {
        // Only the element-name column is coloured, in the node's change colour.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(node.getColor());
        cellStyle.setFieldKey(ELEMENT_NAME);
        cellStyle.setRow(row);
        return cellStyle;
    }

    /**
     * 填充左侧表格集合数据
     */
    private Map<TreeNode, List<Map<String, String>>> getChildProperties(TreeNode node, boolean isLeaf) {
        // LinkedHashMap keeps traversal order, which becomes the grid row order.
        Map<TreeNode, List<Map<String, String>>> properties = new LinkedHashMap<>(16);
        traversalTreeNode(node, properties, isLeaf, 0);
        return properties;
    }

    /**
     * Pre-order walk that collects what the grid should list for a clicked node. With isLeaf true,
     * an added or removed clicked node keeps its own property list, deeper added or removed nodes
     * map to null (a name-only row), and edited nodes need a non-empty list. With isLeaf false,
     * any node with a non-empty list is kept.
     */
    private void traversalTreeNode(TreeNode node, Map<TreeNode, List<Map<String, String>>> properties, boolean isLeaf
            , int level) {
        String text;
        if (node == null) {
            return;
        }
        text = node.getText();
        Object data = node.getData();
        // Node data is cast to a list of maps read with the keys name, caption, baseValue and
        // currValue.
        List<Map<String, String>> map = data == null ? null : (List<Map<String, String>>) data;
        if (isLeaf) {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                if (level == 0) {
                    properties.put(node, map);
                } else {
                    properties.put(node, null);
                }

            } else if ((map != null) && !map.isEmpty() && NODE_COLOR_EDIT.equals(node.getColor())) {
                properties.put(node, map);
            }
        } else {
            if ((map != null) && !map.isEmpty()) {
                properties.put(node, map);
            }
        }
        // Only the clicked node is visited at level 0; the increments here and inside the loop
        // give every descendant a level of at least 1.
        level++;
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode treeNode : node.getChildren()) {
            this.traversalTreeNode(treeNode, properties, isLeaf, level);
            // The level grows per sibling, but the code only checks whether a level is 0, so the
            // exact value has no effect.
            level++;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Each switch to the compare tab reloads the iframe, sending baseDym as the query metadata
        // and lastDym as the target.
        String tabKey = evt.getTabKey();
        // 切换到差异合并工具
        if (COMPARE.equals(tabKey)) {
            String query = (String) this.getView().getFormShowParameter().getCustomParam("baseDym");
            String target = (String) this.getView().getFormShowParameter().getCustomParam("lastDym");
            this.handleXmlToIframe(query, target);
        }
    }
}
