/*
 * Drives a two-tab wizard that exports the current ISV's meta-model definitions as one zip
 * download. When the form is created, the left tree is filled with that ISV's elements (grouped by
 * category), properties, operations, form rules, entity rules, validators and operation services,
 * and its JSON is cached under leftRoot. Checked nodes are merged, together with their ancestors,
 * into a right "selected" tree whose JSON is cached under rightRoot. Resource archives uploaded
 * through a dialog are listed in an entry grid. Export turns each right-tree leaf into an XML
 * file, adds every .jar found in the uploaded archives, and publishes the zip as a temp-file URL
 * with a permission record. It then saves a bos_devp_dmexport log record. The class has no
 * instance fields, so state between events lives only in the page cache and the form model.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.domaindefine.DMImpExpUtil;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Listens for node clicks on both trees. Button clicks, toolbar items and dialog close callbacks
 * reach it through the AbstractFormPlugin hooks overridden below.
 */
public class DMExportGuidePlugin extends AbstractFormPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(DMExportGuidePlugin.class);

    /**
     * Control keys for the left tree (all meta-models) and the right tree (selected ones). Both
     * trees use ROOTNODE as their hidden root id.
     */
    private static final String TREEVIEW_AP = "treeviewap";
    private static final String TREEVIEW_SELECT = "treeviewselect";
    private static final String ROOTNODE = "rootnode";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String NEXT_STEP = "nextstep";
    private static final String BEFORE_STEP = "beforestep";
    private static final String PARENTID = "parentid";
    private static final String TABPANEL = "tabpanel";
    /**
     * Page-cache keys holding the serialised left and right trees. rightRoot is unset or an empty
     * string while nothing is selected, and upload and export both read a blank value as "no
     * selection".
     */
    private static final String LEFT_ROOT = "leftRoot";
    private static final String RIGHT_ROOT = "rightRoot";
    private static final String NUMBER_NAME = "number,name";
    private static final String EXPORT_NAME = "dmexport";
    private static final String BOS_DEVP_ELEMENT = "bos_devp_element";
    private static final String BOS_DEVP_PROPERPTY = "bos_devp_properpty";
    private static final String BOS_DEVP_OPERATION = "bos_devp_operation";
    private static final String BOS_DEVP_DMEXPORT = "bos_devp_dmexport";
    private static final String BOS_DEVP_RULE = "bos_devp_rule";
    private static final String BOS_DEVP_VALIDATION = "bos_devp_validation";
    private static final String BOS_DEVP_OPSERVICE = "bos_devp_opservice";
    private static final String NUMBER = "number";
    private static final String MDL = "mdl";
    private static final String NAME = "name";
    private static final String EXPORT = "export";
    private static final String BTN_DELNODE = "btn_delnode";
    private static final String BTN_ADDNODE = "btn_addnode";
    private static final String SOURCENAME = "sourcename";
    private static final String SOURCEURL = "sourceurl";
    private static final String SOURCEENTRYENTITY = "sourceentryentity";
    private static final String URLINFO = "urlinfo";
    private static final String UPLOADCALLBACK = "uploadcallback";
    private static final String UPLOADJAR = "uploadjar";
    private static final String ID = "id";
    private static final String TYPE = "type";
    /**
     * Node-id prefixes put before each record number, so records of different types that share a
     * number still get distinct ids. getDetail strips them off again before querying by number.
     * Element leaves use ele_ and their category group nodes use group_.
     */
    private static final String PREFIX_GROUP = "group_";
    private static final String PREFIX_ELE = "ele_";
    private static final String PREFIX_PRO = "pro_";
    private static final String PREFIX_OPE = "ope_";
    private static final String PREFIX_FOR = "for_";
    private static final String PREFIX_ENT = "ent_";
    private static final String PREFIX_VAL = "val_";
    private static final String PREFIX_OPS = "ops_";
    private static final String TEXT = "text";
    private static final String ENABLE = "enable";
    /**
     * Ids of the seven type nodes directly under the root. They are also the parent ids of
     * non-element leaves and the switch keys in getModelDisplayName, getZipFile and getDetail.
     */
    private static final String PROPERTY = "property";
    private static final String ELEMENT = "element";
    private static final String OPERATION = "operation";
    private static final String FORMRULE = "formrule";
    private static final String ENTITYRULE = "entityrule";
    private static final String VALIDATOR = "validator";
    private static final String OPSERVICE = "opservice";

    /**
     * 获取模型类型显示名称
     * @param key 模型类型
     * @return 类型的name
     */
    private String getModelDisplayName(String key) {
        // Any key not listed below, ROOTNODE included, yields an empty string. The key must not be
        // null, since a switch on a null String throws NullPointerException.
        String value = "";
        switch (key) {
            case ELEMENT:
                value = ResManager.loadKDString("元素", "DMExportGuidePlugin_11", BOS_DEVPORTAL_NEW_PLUGIN,
                        new Object[0]);
                break;
            case PROPERTY:
                value = ResManager.loadKDString("元素属性", "DMExportGuidePlugin_12", BOS_DEVPORTAL_NEW_PLUGIN,
                        new Object[0]);
                break;
            case OPERATION:
                value = ResManager.loadKDString("操作", "DMExportGuidePlugin_13", BOS_DEVPORTAL_NEW_PLUGIN,
                        new Object[0]);
                break;
            case FORMRULE:
                value = ResManager.loadKDString("界面规则", "DMExportGuidePlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case ENTITYRULE:
                value = ResManager.loadKDString("业务规则", "DMExportGuidePlugin_15", BOS_DEVPORTAL_NEW_PLUGIN,
                        new Object[0]);
                break;
            case VALIDATOR:
                value = ResManager.loadKDString("校验器", "DMExportGuidePlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case OPSERVICE:
                value = ResManager.loadKDString("操作服务", "DMExportGuidePlugin_17", BOS_DEVPORTAL_NEW_PLUGIN,
                        new Object[0]);
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public void registerListener(EventObject e) {
        // 监听左侧树控件的checked节点点击事件
        TreeView tree = getView().getControl(TREEVIEW_AP);
        // The same plugin handles clicks from both trees. The button keys registered next are
        // exactly the cases dispatched in click, and items of the sourcetoolbarap toolbar arrive
        // in itemClick.
        tree.addTreeNodeClickListener(this);

        TreeView selectTree = getView().getControl(TREEVIEW_SELECT);
        selectTree.addTreeNodeClickListener(this);
        // 监听导航栏按钮点击事件
        addClickListeners(BTN_ADDNODE, BTN_DELNODE, NEXT_STEP, BEFORE_STEP, EXPORT);
        // 监听文件上传toolbar事件
        addItemClickListeners("sourcetoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 树控件初始化
        TreeNode leftRoot = leftTreeInit();
        // leftTreeInit also writes the tree to the page cache, which addNode later depends on. The
        // root is hidden so the type nodes show as the top level.
        TreeView leftTree = this.getView().getControl(TREEVIEW_AP);
        leftTree.addNode(leftRoot);
        leftTree.setRootVisible(false);
        // 右侧树控件初始化
        TreeNode rightRoot = new TreeNode("", ROOTNODE, ResManager.loadKDString("已选元模型", "",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        // The right root is shown in the control but not cached here. rightRoot stays unset until
        // the first add, and genRightTreeNode then builds its own root with the same ROOTNODE id.
        rightRoot.setIsOpened(true);
        TreeView rightTree = this.getView().getControl(TREEVIEW_SELECT);
        rightTree.addNode(rightRoot);
        rightTree.setRootVisible(false);
    }

    /**
     * Builds the full selectable tree for the current ISV. Each cons* helper returns null when the
     * ISV has no records of that type, so empty types are left out. The root may therefore end up
     * with no children, which genRightTreeNode later reports as an error. The call order fixes the
     * display order of the type branches.
     */
    private TreeNode leftTreeInit() {
        TreeNode leftRoot = new TreeNode("", ROOTNODE, ResManager.loadKDString("元模型列表", "DMExportGuidePlugin_18",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        leftRoot.setIsOpened(true);
        QFilter isv = consISVFilter();
        TreeNode treeNode = consElementNode(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consProperty(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consOperation(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consFormRule(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consEntityRule(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consValidator(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }
        treeNode = consOpService(isv);
        if (null != treeNode) {
            leftRoot.addChild(treeNode);
        }

        // The whole tree, group nodes and parent ids included, is cached because saveNode needs it
        // to rebuild the missing ancestors of a checked node in the right tree.
        String leftTreeNodesValue = SerializationUtils.toJsonString(leftRoot);
        getPageCache().put(LEFT_ROOT, leftTreeNodesValue);
        return leftRoot;
    }

    private QFilter consISVFilter() {
        // Every query in the tree build uses this filter on the developer's ISV id, so only that
        // ISV's definitions are offered for selection.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        return new QFilter("isv", "=", isvInfo.getId());
    }

    /**
     * Builds a three-level branch: element, then group_<category>, then ele_<number>. For example,
     * a record with category c1, number e1 and name Foo becomes leaf ele_e1 with parent group_c1,
     * under a group node group_c1 whose parent is element. Returns null when the ISV has no
     * elements.
     */
    private TreeNode consElementNode(QFilter filter) {
        Map<String, List<DynamicObject>> elementMap = getElementMap(filter);
        if (null == elementMap || elementMap.size() <= 0) {
            return null;
        }
        List<TreeNode> groupList = new ArrayList<>(elementMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : elementMap.entrySet()) {
            String groupNumber = entry.getKey();
            String groupName = "";
            List<DynamicObject> elements = entry.getValue();
            List<TreeNode> elementList = new ArrayList<>(elements.size());
            for (DynamicObject element : elements) {
                String number = element.getString(NUMBER);
                String name = element.getString(NAME);
                // 把前缀与number和name绑定
                TreeNode elementNode = new TreeNode(PREFIX_GROUP + groupNumber, PREFIX_ELE + number, name);
                elementList.add(elementNode);
                // The group text comes from the categoryname of the last record in the list, so if
                // records of one category disagree, the last one wins.
                groupName = element.getString("categoryname");
            }
            TreeNode groupNode = new TreeNode(ELEMENT, PREFIX_GROUP + groupNumber, groupName);
            groupNode.addChildren(elementList);
            groupList.add(groupNode);
        }
        TreeNode element = new TreeNode(ROOTNODE, ELEMENT, getModelDisplayName(ELEMENT));
        element.addChildren(groupList);
        return element;
    }

    /**
     * 查询所有元素，按category分组
     * @param filter isv过滤条件
     * @return 数据map
     */
    private Map<String, List<DynamicObject>> getElementMap(QFilter filter) {
        // Groups the ISV's element records by their category value. A HashMap is used, so group
        // order in the tree is not fixed. A null category becomes a single group whose node id is
        // group_null through string concatenation.
        Map<Object, DynamicObject> elementMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_ELEMENT,
                "category,categoryname,number,name",
                new QFilter[]{filter});
        if (null == elementMap || elementMap.size() <= 0) {
            return null;
        }
        Map<String, List<DynamicObject>> categoryMap = new HashMap<>(16);
        for (DynamicObject value : elementMap.values()) {
            final String category = value.getString("category");
            if (categoryMap.containsKey(category)) {
                categoryMap.get(category).add(value);
            } else {
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                dynamicObjects.add(value);
                categoryMap.put(category, dynamicObjects);
            }
        }
        return categoryMap;
    }

    /**
     * 查询当前isv的操作服务
     * @param enable isv过滤条件
     * @return 操作服务
     */
    private TreeNode consOpService(QFilter enable) {
        // Operation services, validators, operations and properties each load number and name from
        // their own entity and share consTreeNode to build the branch.
        Map<Object, DynamicObject> opServiceMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_OPSERVICE,
                NUMBER_NAME, new QFilter[]{enable});
        return consTreeNode(opServiceMap, OPSERVICE, PREFIX_OPS);
    }

    /**
     * 查询当前isv的校验器
     * @param enable isv过滤条件
     * @return 校验器
     */
    private TreeNode consValidator(QFilter enable) {
        Map<Object, DynamicObject> validatorMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_VALIDATION,
                NUMBER_NAME, new QFilter[]{enable});
        return consTreeNode(validatorMap, VALIDATOR, PREFIX_VAL);
    }

    /**
     * 查询当前isv的业务规则
     * @param enable isv过滤条件
     * @return 业务规则
     */
    private TreeNode consEntityRule(QFilter enable) {
        // Form rules and business rules are stored in one entity, bos_devp_rule. The type field
        // splits it, and entitymeta records form the entityrule branch.
        QFilter form = new QFilter(TYPE, "=", "entitymeta");
        Map<Object, DynamicObject> entityRuleMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_RULE,
                NUMBER_NAME, new QFilter[]{form.and(enable)});
        return consTreeNode(entityRuleMap, ENTITYRULE, PREFIX_ENT);
    }

    /**
     * 查询当前isv的界面规则
     * @param enable isv过滤条件
     * @return 界面规则
     */
    private TreeNode consFormRule(QFilter enable) {
        // The formmeta records of bos_devp_rule form the separate formrule branch. The two
        // branches use different id prefixes, so the same rule number can appear in both.
        QFilter form = new QFilter(TYPE, "=", "formmeta");
        Map<Object, DynamicObject> formRuleMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_RULE,
                NUMBER_NAME, new QFilter[]{form.and(enable)});
        return consTreeNode(formRuleMap, FORMRULE, PREFIX_FOR);
    }

    /**
     * 查询当前isv的操作
     * @param enable isv过滤条件
     * @return 操作
     */
    private TreeNode consOperation(QFilter enable) {
        Map<Object, DynamicObject> operationMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_OPERATION,
                NUMBER_NAME, new QFilter[]{enable});
        return consTreeNode(operationMap, OPERATION, PREFIX_OPE);
    }

    /**
     * 查询当前isv的属性
     * @param isv 所属isv
     * @return 属性
     */
    private TreeNode consProperty(QFilter isv) {
        Map<Object, DynamicObject> propertyMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVP_PROPERPTY,
                NUMBER_NAME, new QFilter[]{isv});
        return consTreeNode(propertyMap, PROPERTY, PREFIX_PRO);
    }

    /**
     * 构建树节点
     * @param baseDataMap 基础数据
     * @param type        树节点类型
     * @param prefix      标识前缀
     * @return 树节点
     */
    private TreeNode consTreeNode(Map<Object, DynamicObject> baseDataMap, String type, String prefix) {
        // A null or empty map gives null, so the caller leaves the type out of the tree entirely.
        if (null == baseDataMap || baseDataMap.size() <= 0) {
            return null;
        }
        // Each record becomes a leaf with id prefix+number under the type node. For example, a
        // validator numbered v1 and named Check becomes leaf val_v1 with parent validator. Leaf
        // order follows the map's iteration order.
        List<TreeNode> nodeList = new ArrayList<>(baseDataMap.size());
        for (DynamicObject value : baseDataMap.values()) {
            String number = value.getString(NUMBER);
            String name = value.getString(NAME);
            // 把前缀与number和name绑定
            TreeNode treeNode = new TreeNode(type, prefix + number, name);
            nodeList.add(treeNode);
        }
        TreeNode node = new TreeNode(ROOTNODE, type, getModelDisplayName(type));
        node.addChildren(nodeList);
        return node;
    }

    /**
     * 按钮点击事件监听类
     * @param evt 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control eventSource = (Control) evt.getSource();
        // The key is lower-cased with the English locale because all case constants are
        // lower-case. nextStep and beforeStep receive the key and check it again.
        String key = eventSource.getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case BTN_ADDNODE:
                addNode();
                break;
            case BTN_DELNODE:
                deleteNode();
                break;
            case NEXT_STEP:
                nextStep(key);
                break;
            case BEFORE_STEP:
                beforeStep(key);
                break;
            case EXPORT:
                export();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 处理文件上传结束后的数据
        if (UPLOADCALLBACK.equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The returned map is expected to hold a JSONArray under urlinfo. Each element is an
            // object that maps a file name to its temp-file URL.
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            JSONArray urlArr = (JSONArray) returnInfo.get(URLINFO);

            // The existing row count is read before the batch insert so that the new rows,
            // appended after the old ones, are addressed as sourceRowCount + i. For example, with
            // 2 rows present and 3 uploads, rows 2, 3 and 4 are filled.
            int sourceRowCount = getModel().getEntryRowCount(SOURCEENTRYENTITY);
            // 批量创建行
            getModel().batchCreateNewEntryRow(SOURCEENTRYENTITY, urlArr.size());

            for (int i = 0; i < urlArr.size(); i++) {
                JSONObject urlInfo = (JSONObject) urlArr.get(i);
                int limit = i + sourceRowCount;
                // Every name/url pair of one object is written to the same row, so if an object
                // holds several pairs the last one written stays.
                urlInfo.forEach((urlName, url) -> {
                    getModel().setValue(SOURCENAME, urlName, limit);
                    getModel().setValue(SOURCEURL, url, limit);
                });
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {

        final String key = e.getItemKey();
        // Only the uploadjar toolbar item has an action; every other item falls through.
        switch (key) {
            case UPLOADJAR:
                upLoadResourceMethod();
                break;
            default:
                break;
        }
    }

    /**
     * 文件上传功能
     */
    private void upLoadResourceMethod() {
        // Uploading is refused until at least one meta-model is in the right tree, judged by a
        // non-blank rightRoot cache entry.
        String selectNode = getPageCache().get(RIGHT_ROOT);
        if (StringUtils.isBlank(selectNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要导出的元模型。",
                    "DMExportGuidePlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // 设置弹窗展示类型为模态
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_dmexport_upload");
        // The UPLOADCALLBACK action id routes the dialog's result back to closedCallBack, which
        // appends the uploaded files to the source grid.
        parameter.setCloseCallBack(new CloseCallBack(this, UPLOADCALLBACK));
        this.getView().showForm(parameter);
    }

    /**
     * 向后一步
     * @param key 触发按钮
     */
    public void beforeStep(String key) {
        // Returns the tab panel to the model-selection tab. Selections in both trees are kept,
        // since only the active tab changes.
        Tab tab = this.getView().getControl(TABPANEL);
        if (BEFORE_STEP.equals(key)) {
            tab.activeTab("modeltab");
        }
    }

    /**
     * 向前一步
     * @param key 触发按钮
     */
    public void nextStep(String key) {
        // Moves to the upload tab without checking the selection; upLoadResourceMethod and export
        // do that check instead.
        Tab tab = this.getView().getControl(TABPANEL);
        if (NEXT_STEP.equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * 删除已选择模型节点
     */
    private void deleteNode() {
        TreeView selectTree = this.getView().getControl(TREEVIEW_SELECT);
        // Works on the ids checked in the right tree only; the left tree is not touched.
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();

        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的数据。",
                    "DMExportGuidePlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // The hidden root can appear among the checked ids, so it is dropped here. Otherwise it
        // would be deleted from both the cached tree and the control.
        ids.remove(ROOTNODE);
        // 删除树节点
        String rightNodeCache = getPageCache().get(RIGHT_ROOT);
        if (StringUtils.isNotBlank(rightNodeCache)) {
            TreeNode selectNode = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
            // Each checked id is removed from the cached copy of the right tree, which
            // genRightTreeNode and export read later. The control is updated separately below, and
            // the two must stay in step.
            ids.forEach(id -> selectNode.deleteChildNode(id));
            // When no children are left, the cache is set to an empty string rather than to a
            // serialised empty root, so upload and export see "nothing selected".
            if (!CollectionUtils.isEmpty(selectNode.getChildren())) {
                rightNodeCache = SerializationUtils.toJsonString(selectNode);
                getPageCache().put(RIGHT_ROOT, rightNodeCache);
            } else {
                getPageCache().put(RIGHT_ROOT, "");
            }
        }
        selectTree.deleteNodes(ids);
        // The root is unchecked so that a select-all tick does not carry over into the next
        // removal.
        selectTree.uncheckNode(ROOTNODE);
    }

    /**
     * 将左侧勾选的节点添加到右侧已选树
     */
    private void addNode() {
        // 获取右侧树，用来展示已选树节点
        TreeView rightTree = this.getView().getControl(TREEVIEW_SELECT);
        TreeView leftTree = this.getView().getControl(TREEVIEW_AP);
        // Checked ids are used only to detect an empty selection. The nodes actually added come
        // from getSelectedNodes inside genRightTreeNode.
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元模型。",
                    "DMExportGuidePlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // genRightTreeNode merges the selection into the cached right tree and writes the result
        // back to the page cache before it returns.
        TreeNode selectedNode = genRightTreeNode();
        selectedNode.setIsOpened(true);
        // The control is cleared and filled with the whole merged tree instead of being patched,
        // so its contents always match the cached rightRoot.
        rightTree.deleteAllNodes();
        rightTree.addNode(selectedNode);
        rightTree.updateNode(selectedNode);

        // With exactly one checked node, the right tree scrolls to and expands that node if it is
        // a branch, or its parent if it is a leaf. With several checked nodes nothing is focused.
        if (leftSelectIds.size() == 1) {
            List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNodeInfo = selectNodes.get(0);
            String nodeId = (String) selectNodeInfo.get(ID);
            String parentNodeId = (String) selectNodeInfo.get(PARENTID);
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
     * 生成右侧树节点
     * @return 树
     */
    private TreeNode genRightTreeNode() {
        // Each selected-node map from the left tree supplies id, parentid and text, which become
        // the new right-tree nodes.
        TreeView leftTree = this.getView().getControl(TREEVIEW_AP);
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        String rightNodeCache = getPageCache().get(RIGHT_ROOT);
        TreeNode rightRoot;
        String leftRootCache = getPageCache().get(LEFT_ROOT);
        // A missing left-tree cache means afterCreateNewData did not run for this page. An error
        // is shown and a fresh empty root is returned, leaving the cache unchanged.
        if (StringUtils.isBlank(leftRootCache)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。",
                    "DMExportGuidePlugin_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return new TreeNode("", ROOTNODE, ResManager.loadKDString("已选元模型", "DMExportGuidePlugin_19",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
        TreeNode leftRoot = SerializationUtils.fromJsonString(leftRootCache, TreeNode.class);
        // A left root without children means the ISV had no definitions of any type, so there is
        // nothing to add.
        if (null == leftRoot || CollectionUtils.isEmpty(leftRoot.getChildren())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查数据是否正确。",
                    "DMExportGuidePlugin_24", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return new TreeNode("", ROOTNODE, ResManager.loadKDString("已选元模型", "DMExportGuidePlugin_19",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

        // An existing selection is reloaded so that new choices are merged into it rather than
        // replacing it.
        if (StringUtils.isNotBlank(rightNodeCache)) {
            rightRoot = SerializationUtils.fromJsonString(rightNodeCache, TreeNode.class);
        } else {
            rightRoot = new TreeNode("", ROOTNODE, ResManager.loadKDString("已选元模型", "DMExportGuidePlugin_19",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
        for (Map<String, Object> selectNode : selectNodes) {
            String parentId = (String) selectNode.get(PARENTID);
            String id = (String) selectNode.get(ID);
            String text = (String) selectNode.get(TEXT);
            // A node already present in the right tree is skipped, so adding the same selection
            // twice creates no duplicates.
            TreeNode treeNode = rightRoot.getTreeNode(id);
            if (null == treeNode) {
                TreeNode curNode = new TreeNode(parentId, id, text);
                // saveNode attaches the new node under its parent and creates any missing
                // ancestors from the left tree.
                saveNode(leftRoot, rightRoot, curNode);
            }
        }
        // The merged tree is cached only after every selected node has been placed, because
        // addNode, deleteNode and export all read it from here.
        String rightNode = SerializationUtils.toJsonString(rightRoot);
        // 右侧选中树存入缓存
        getPageCache().put(RIGHT_ROOT, rightNode);
        return rightRoot;
    }

    /**
     * 递归保存父节点
     * @param leftRoot  左侧树根节点
     * @param rightRoot 已选树节点
     * @param curNode   当前节点
     */
    private void saveNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode) {
        // Walks up the ancestry until a parent already in the right tree is found. For example,
        // adding leaf ele_e1 (parent group_c1) to an empty right tree: group_c1 is missing, so it
        // is copied from the left tree with parent element, and ele_e1 is attached to the copy.
        // The method then recurses with the copy. Next, element is missing and is copied with
        // parent rootnode. Finally, the element copy is attached to whichever node getTreeNode
        // returns for rootnode.
        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);

        if (null == parentNode) {
            // The copied parent takes only its id, text and parent id from the left tree. Its
            // other children are not brought over, so only the chosen leaves appear.
            parentNode = leftRoot.getTreeNode(parentId);
            String parentid = parentNode.getParentid();
            // Only the left root has an empty parent id. When the walk reaches it, nothing is
            // attached and the chain is not added.
            if (!"".equalsIgnoreCase(parentid)) {
                TreeNode treeNode = new TreeNode(parentid, parentNode.getId(), parentNode.getText());
                treeNode.addChild(curNode);
                saveNode(leftRoot, rightRoot, treeNode);
            }
        } else {
            parentNode.addChild(curNode);
        }
    }

    /**
     * 导出
     */
    private void export() {
        // Export requires a cached right tree with at least one child, otherwise a tip is shown
        // and nothing is written.
        String rightNodeStr = getPageCache().get(RIGHT_ROOT);
        if (StringUtils.isBlank(rightNodeStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元模型。",
                    "DMExportGuidePlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        TreeNode rightNode = SerializationUtils.fromJsonString(rightNodeStr, TreeNode.class);

        if (rightNode != null && !CollectionUtils.isEmpty(rightNode.getChildren())) {
            DynamicObject dmExport = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_DMEXPORT);
            // 存日志
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject curUser = BusinessDataServiceHelper.newDynamicObject("bos_user");
            curUser.set("id", currUserId);
            dmExport.set("creator", curUser);
            dmExport.set("createdate", new Date());

            // genXML fills one entry row per exported leaf and collects the XML text keyed by file
            // name.
            DynamicObjectCollection entryentity = dmExport.getDynamicObjectCollection("entryentity");
            Map<String, String> xmlMap = new HashMap<>(16);
            genXML(rightNode, entryentity, xmlMap);

            Map<String, byte[]> jarMap = new HashMap<>();
            // Collects the .jar files of every uploaded archive into jarMap. The returned source
            // names are joined with trailing commas, for example "a.zip,b.zip,".
            String jarName = genJar(jarMap);
            dmExport.set("jarname", jarName);

            String zipName = getZipFile(rightNode);

            // The XML files and the jars go into one in-memory zip, whose name is derived from the
            // selected type branches.
            byte[] bytes = zipFiles(xmlMap, jarMap);
            try {
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, bytes, 5000);
                // 设置文件下载权限
                handleTempFilePermission(url, BOS_DEVP_DMEXPORT, MDL);
                // 导出
                this.getView().openUrl(url);
                dmExport.set("filename", zipName);
                // The bill number is a freshly generated long id for the t_dm_dmexport table,
                // turned into a string.
                String billno = DBServiceHelper.genLongIds("t_dm_dmexport", 1)[0] + "";
                dmExport.set("billno", billno);

                // The success log is written before the record is saved. A save failure is then
                // caught below, which writes the failure log as well.
                DomainDefineBasePlugin.buildLog(BOS_DEVP_DMEXPORT, ResManager.loadKDString("元模型导出",
                        "DMExportGuidePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                        ResManager.loadKDString("元模型导出成功。",
                                "DMExportGuidePlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{dmExport});
            } catch (Exception e) {
                logger.error("元模型导出：save bos_devp_dmexport exception {}", e);
                DomainDefineBasePlugin.buildLog(BOS_DEVP_DMEXPORT, ResManager.loadKDString("元模型导出",
                        "DMExportGuidePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                        ResManager.loadKDString("元模型导出失败",
                                "DMExportGuidePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
            // 关闭当前页面
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元模型。",
                    "DMExportGuidePlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

    }

    /**
     * 处理文件访问权限，超过设定时长判断无权限进行阻断
     * @param url 文件地址
     * @param formId 表单id
     * @param appId 应用标识
     */
    private void handleTempFilePermission(final String url, final String formId, final String appId) {
        // 文件id
        String tempFileId = UrlUtil.getParam(url, "id");
        // Stores a permission record for the temp file: the entity number, the app id and a
        // permission item id, keyed by the id query parameter taken from the download URL.
        Map<String, String> parameter = new HashMap<>(3);
        parameter.put("entityNum", formId);
        parameter.put("appId", appId);
        // 设置查看权限ID
        parameter.put("permissionItemId", "47150e89000000ac");
        // The distributed cache region is named after formId, here bos_devp_dmexport.
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(formId);
        // 设置临时权限有效时长，10分钟
        int seconds = 300 * 2;
        // The entry key is TempFileCheckId: followed by the file id, and it expires after 300 × 2
        // = 600 seconds.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(parameter), seconds);

    }

    /**
     * 根据导出的模型生成zip文件名
     * @param treeNode 元数据树
     * @return 导出的zip包名
     */
    private String getZipFile(TreeNode treeNode) {
        // The children of the right root are the selected type nodes. Export calls this method
        // only when there is at least one, so get(0) below always has an element.
        List<TreeNode> nodes = treeNode.getChildren();
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dataFormat = sdf.format(date);
        String model_export = ResManager.loadKDString("模型导出", "DMExportGuidePlugin_7", BOS_DEVPORTAL_NEW_PLUGIN,
                new Object[0]);
        String zipFileName = null;
        // With several types selected the name is generic: the model-export label, a hyphen, a
        // 14-digit yyyyMMddHHmmss timestamp and .zip.
        if (nodes.size() > 1) {
            return model_export + "-" + dataFormat + ".zip";
        } else {
            String id = nodes.get(0).getId();
            // With a single type, its localised label is inserted between the export label and the
            // timestamp. An unrecognised id falls back to the generic name.
            switch (id) {
                case ELEMENT:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("元素",
                            "DMExportGuidePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case PROPERTY:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("元素属性",
                            "DMExportGuidePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case OPERATION:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("操作",
                            "DMExportGuidePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case FORMRULE:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("界面规则",
                            "DMExportGuidePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case ENTITYRULE:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("业务规则",
                            "DMExportGuidePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case VALIDATOR:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("校验器",
                            "DMExportGuidePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                case OPSERVICE:
                    zipFileName = buildFileName(model_export, ResManager.loadKDString("操作服务",
                            "DMExportGuidePlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), dataFormat);
                    break;
                default:
                    zipFileName = model_export + "-" + dataFormat + ".zip";
                    break;
            }
        }
        return zipFileName;
    }

    private String buildFileName(final String model, final String nodeName, final String dateStr) {
        // Joins the three parts with hyphens and adds .zip. For example, parts A, B and
        // 20240101... would give A-B-<stamp>.zip, with the stamp being 14 digits.
        return String.format("%1$s-%2$s-%3$s.zip", model, nodeName, dateStr);
    }


    /**
     * Reads only the current entry: a ZipArchiveInputStream returns -1 at the end of each entry,
     * not at the end of the archive. Data is copied in 1024-byte chunks.
     */
    private byte[] getZipData(ZipArchiveInputStream zipIn) throws IOException {
        int readLength = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readLength = zipIn.read(buf, 0, 1024)) != -1) {
            bos.write(buf, 0, readLength);
        }
        // Flushing and closing a ByteArrayOutputStream have no effect, and toByteArray still
        // returns the collected bytes afterwards.
        bos.flush();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * 从上传的资源包中提取jar文件
     * @param jarMap jar文件名和内容
     * @return jar包名
     */
    private String genJar(Map<String, byte[]> jarMap) {
        // With no uploaded rows the method returns an empty string and jarMap stays empty, so the
        // zip holds only XML files.
        DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity(SOURCEENTRYENTITY);
        if (CollectionUtils.isEmpty(sourceEntryEntity)) {
            return "";
        }
        StringBuilder sbd = new StringBuilder();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (DynamicObject dynamicObject : sourceEntryEntity) {
            String sourceUrl = dynamicObject.getString(SOURCEURL);
            // Each row's URL is opened from the temp-file cache as a zip stream. Both streams are
            // closed after that archive, even when reading fails.
            try (InputStream inputStream = cache.getInputStream(sourceUrl);
                 ZipArchiveInputStream zipIn = new ZipArchiveInputStream(inputStream)) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipIn.getNextZipEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        String fileName = zipEntry.getName();
                        // Any non-directory entry ending in .jar is taken, at any depth, under its
                        // full entry path. If two archives hold the same path, the later one
                        // replaces the earlier in jarMap.
                        if (fileName.endsWith(".jar")) {
                            byte[] buf = getZipData(zipIn);
                            // Zero-length jars are skipped, so they are not added to the zip.
                            if (buf != null && buf.length > 0) {
                                jarMap.put(fileName, buf);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("元模型导出：genJar() exception {}", e);
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，请查看日志。",
                        "DMExportGuidePlugin_25", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
            String sourceName = dynamicObject.getString(SOURCENAME);
            sbd.append(sourceName).append(",");
        }
        return sbd.toString();
    }

    /**
     * 生成XMl并更新详情实体
     * @param treeNode     树节点对象
     * @param entryentity  更新的实体对象
     * @param xmlMap       相应文件名和文件对象
     */
    private void genXML(final TreeNode treeNode, final DynamicObjectCollection entryentity,
                          final Map<String, String> xmlMap) {
        // Performs a depth-first walk in which only leaves produce output. A branch left with no
        // children counts as a leaf, for example a type node whose leaves were all removed;
        // getDetail then finds no matching parent and returns null.
        List<TreeNode> children = treeNode.getChildren();
        String id = treeNode.getId();
        if (CollectionUtils.isEmpty(children)) {
            // The row is added before the lookup, so the collection size right after gives a
            // 1-based sequence. For example, the third exported leaf gets seq 3.
            DynamicObject dynamicObject = entryentity.addNew();
            int size = entryentity.size();
            DynamicObject data = getDetail(treeNode, dynamicObject);

            if (null == data) {
                logger.warn("元模型导出：叶子节点查询不到对应的数据，parentid = {},id = {}", treeNode.getParentid(), id);
                return;
            }

            dynamicObject.set(NUMBER, data.get(NUMBER));
            // The record's name is a localised value, and the row stores its text for the current
            // locale.
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) data.get(NAME);
            dynamicObject.set("name", ormLocaleValue.getLocaleValue());
            dynamicObject.set("seq", size);
            String xml = new DMImpExpUtil().toExportXml(data);
            // The file name is the prefixed node id, an underscore, the name value and .xml, for
            // example val_v1_<name>.xml. A repeated key overwrites the earlier XML.
            xmlMap.put(id + "_" + data.get("name") + ".xml", xml);
        } else {
            for (TreeNode child : children) {
                genXML(child, entryentity, xmlMap);
            }
        }
    }

    /**
     * 根据treeNode获取对应的元模型详情信息
     * @param treeNode    树节点信息
     * @param dynamicObject 导出详情对象
     * @return 元模型数据
     */
    private DynamicObject getDetail(final TreeNode treeNode, final DynamicObject dynamicObject) {
        // Picks the entity from the leaf's parent id, sets the row's type label, strips the id
        // prefix and loads the record by number alone. The ISV is not part of this lookup.
        String id = treeNode.getId();
        String parentId = treeNode.getParentid();

        DynamicObject data;
        QFilter idFilter;
        QFilter[] qFilters;
        // Element leaves hang under group_ nodes rather than under the element node, so they are
        // matched by the group prefix instead of a type key.
        if (parentId.contains(PREFIX_GROUP)) {
            dynamicObject.set(TYPE, getModelDisplayName(ELEMENT));
            // replace removes every occurrence of the prefix, so ele_e1 becomes e1.
            id = id.replace(PREFIX_ELE, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_ELEMENT, qFilters);
        } else if (PROPERTY.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(PROPERTY));
            id = id.replace(PREFIX_PRO, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_PROPERPTY, qFilters);
        } else if (OPERATION.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(OPERATION));
            id = id.replace(PREFIX_OPE, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_OPERATION, qFilters);
        } else if (FORMRULE.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(FORMRULE));
            id = id.replace(PREFIX_FOR, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            // Form rules and business rules both load from bos_devp_rule by number. The parent id
            // only decides the row's type label and which prefix is stripped.
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_RULE, qFilters);
        } else if (ENTITYRULE.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(ENTITYRULE));
            id = id.replace(PREFIX_ENT, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_RULE, qFilters);
        } else if (VALIDATOR.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(VALIDATOR));
            id = id.replace(PREFIX_VAL, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_VALIDATION, qFilters);
        } else if (OPSERVICE.equalsIgnoreCase(parentId)) {
            dynamicObject.set(TYPE, getModelDisplayName(OPSERVICE));
            id = id.replace(PREFIX_OPS, "");
            idFilter = new QFilter(NUMBER, "=", id);
            qFilters = new QFilter[]{idFilter};
            data = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVP_OPSERVICE, qFilters);
        } else {
            // An unrecognised parent returns null without setting the row type. The caller logs it
            // and writes no XML for it.
            return null;
        }
        return data;
    }

    /**
     * 文件打包
     * @param xmlMap  xml文件
     * @param jarMap  jar包
     * @return 打包后的字节码
     */
    private byte[] zipFiles(Map<String, String> xmlMap, Map<String, byte[]> jarMap) {
        // Builds the whole zip in memory: all XML entries first, then all jars, each compressed
        // with DEFLATED. Two entries with the same name make ZipOutputStream throw a ZipException,
        // which is handled as an IOException below.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bos)) {
            for (Map.Entry<String, String> xml : xmlMap.entrySet()) {
                ZipEntry entry = new ZipEntry(xml.getKey());
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);
                // The XML text is encoded with the platform default charset.
                out.write(xml.getValue().getBytes());
                out.closeEntry();
                out.flush();
            }
            for (Map.Entry<String, byte[]> jar : jarMap.entrySet()) {
                ZipEntry entry = new ZipEntry(jar.getKey());
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);
                out.write(jar.getValue());
                out.closeEntry();
                out.flush();
            }
            // The zip stream must be closed before toByteArray, because closing writes the central
            // directory. Without it the bytes would not form a complete archive. The second close
            // from try-with-resources has no further effect.
            out.close();
            byte[] bytes = bos.toByteArray();
            bos.close();
            return bytes;
        } catch (IOException e) {
            logger.error("元模型导出失败： exception:{}", e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败，请查看日志。",
                    "DMExportGuidePlugin_26", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return null;
        }
    }
}
