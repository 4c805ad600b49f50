/*
 * Backs an extension-control designer page for one business object. It shows the entity and one of
 * its form layouts as trees, and lists each node's editable properties from the design domain
 * model. Grids also show business rules, operations, operation plugins, page rules and form
 * plugins, each with a lock-type column. Lock choices live in the page cache as JSON lists of
 * Item/Prop, keyed by element, operation, entity or layout id. afterCreateNewData seeds these
 * lists from the metadata's ExtElements, and every loader and change handler reads or rewrites
 * them. The four-argument mergeModel writes them back as ExtElements into the entity and form
 * metadata maps. The page cache also carries the current tree, the selected node, the row and the
 * search state between requests.
 */
package kd.bos.newdevportal.extensible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.extensible.ExtElement;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.extensible.Item;
import kd.bos.metadata.extensible.Prop;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.newdevportal.page.BizObjectLayoutPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Registered as listener for tree clicks, tab switches, grid row clicks, search boxes and grid
 * rebinds. Most handlers branch on which of two paired controls fired: keys without the "1" suffix
 * belong to the entity side, and keys ending in "1" belong to the layout side.
 */
public class BusinessObjExtensiblePlugin extends AbstractEntityDesignerSubPagePlugin
        implements TreeNodeClickListener, TabSelectListener, RowClickEventListener, SearchEnterListener, EntryGridBindDataListener {

    //主界面控件标识
    private static final String KEY_NUMBER = "number";

    private static final String KEY_NAME = "name";

    private static final String KEY_MODEL_TYPE = "modeltype";

    /**
     * Despite the name, this column receives the display name of the user found in the metadata
     * record's modifierid column, as set in initBasicInformation.
     */
    private static final String KEY_CREATOR = "modifierid";

    private static final String KEY_ISV = "isv";

    private static final String KEY_BUSINESS_TYPE = "businesstype";

    /**
     * Checkbox on the entity field tab. When ticked, the grid lists the properties of the selected
     * node together with those of all its descendants.
     */
    private static final String KEY_SHOW_SUB = "showsub";

    /**
     * Layout-tab counterpart of KEY_SHOW_SUB. showSubElement and loadSubNodeProperties use it to
     * pick the layout grid and the nodeAp type key.
     */
    private static final String KEY_SHOW_SUB_1 = "showsub1";

    /**
     * Layout selector. Its value is a form id, and the entity id stands for the main layout. It
     * stays hidden unless getLayoutByEntityId returns more than one layout.
     */
    private static final String COMBO_LAYOUT = "layout";

    /**
     * Tree built from entity metadata by getTreeNode. Its node data carries nodeEntity and nodeAp
     * type names.
     */
    private static final String TREE_VIEW = "treeviewap";

    /**
     * Tree built from form metadata by getOutlineTreeNode. Clicks on it look up properties by the
     * nodeAp type rather than nodeEntity.
     */
    private static final String TREE_VIEW_1 = "treeviewap1";

    //字段页签(单据)
    //分组
    private static final String ENTRY_GROUP = "group";

    //属性标识
    private static final String ENTRY_PROPERTY_NUMBER = "propertynumber";

    //属性名称
    private static final String ENTRY_PROPERTY_NAME = "propertyname";

    //实体字段
    private static final String ENTRY_ELEMENT_NAME = "elementname";

    //扩展控制字段
    private static final String ENTRY_EXT_CONTROL_FIELD = "extcontrolfield";

    //扩展说明
    private static final String ENTRY_EXT_EXPLAIN = "extexplain";

    /**
     * Layout-grid column that shows the LockType the domain model declares for the property, or
     * "unlock" when none is declared.
     */
    private static final String ENTRY_EXT_EXPLAIN_1 = "extexplain1";

    //扩展控制规则
    private static final String ENTRY_EXT_CONTROL_RULE = "extcontrolrule";

    //字段页签(界面)
    private static final String ENTRY_ID = "id";

    /**
     * Layout-grid column holding the tree node id of the property's element. setFieldExtControl
     * uses it as the Item id in the field cache.
     */
    private static final String ENTRY_ID_1 = "id1";

    //分组
    private static final String ENTRY_GROUP_1 = "group1";

    //属性标识
    private static final String ENTRY_PROPERTY_NUMBER_1 = "propertynumber1";

    //属性名称
    private static final String ENTRY_PROPERTY_NAME_1 = "propertyname1";

    //实体字段
    private static final String ENTRY_ELEMENT_NAME_1 = "elementname1";

    //扩展控制字段
    private static final String ENTRY_EXT_CONTROL_FIELD_1 = "extcontrolfield1";

    /**
     * Custom parameter of the form show parameter. It holds the id used to read both the entity
     * and the main form metadata, and it doubles as the combo value meaning "main layout".
     */
    private static final String ENTITY_ID = "entityId";

    //字段分录 单据字段实体
    private static final String ENTRY_ENTITY_FIELD = "entryfield";

    //字段分录 实体字段
    private static final String ENTRY_ENTITY_FIELD_1 = "entryfield1";

    //业务规则分录 单据业务规则实体
    private static final String ENTRY_ENTITY_BUSINESS_RULES = "entrybusinessrules";

    //业务操作分录 单据操作分录
    private static final String ENTRY_ENTITY_BUSINESS_OPERATION = "entrybusinessoper";

    //操作插件 单据操作插件
    private static final String ENTRY_ENTITY_OPERATION_PLUGINS = "entryoperplugins";

    //页面规则 单据页面规则
    private static final String ENTRY_ENTITY_PAGE_RULES = "entrypagerules";

    //插件管理 单据插件管理
    private static final String ENTRY_ENTITY_PLUGINS = "entryplugins";

    //缓存 当前树的 ID信息
    private static final String ROOT_ID_CACHE = "rootID_cache";

    //缓存字段扩展，从 ExtElements中获取
    private static final String FIELD_EXTENSIBLE_LIST_CACHE = "fieldExtensibleList_cache";

    //缓存 对象关联操作扩展，从 ExtElements中获取
    private static final String LOCK_OPERATION_RELATED_CACHE = "lockOpRelated_cache";

    //缓存 业务规则扩展，从 ExtElements中获取
    private static final String LOCK_BUSINESS_RULES_CACHE = "lockBusRules_cache";

    //缓存 页面规则扩展，从表单 ExtElements中获取
    private static final String LOCK_PAGE_RULES_CACHE = "lockPageRules_cache";

    //多语言资源所属项目
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Search box for the entity tree. search maps it to TREE_VIEW.
     */
    private static final String SEARCH_AP = "searchap";

    /**
     * Search box for the layout tree. search maps it to TREE_VIEW_1.
     */
    private static final String SEARCH_AP_1 = "searchap1";

    /**
     * Lock-type value meaning "no explicit setting". Choosing it removes the Prop from the cached
     * lists instead of storing it, so only non-default choices are persisted.
     */
    private static final String EXT_LOCK_TYPE_DEFAULTS = "defaults";

    //启用全局扩展限制
    private static final String ENABLE_GLOBAL_EXT_LIMITS = "enableglobalextlimits";

    //特殊属性，过滤时始终保留
    private static final List<String> SPECIAL_PROPERTY = Arrays.asList("Plugins", "Operations");

    // 日志
    private static final Log LOG = LogFactory.getLog(BusinessObjExtensiblePlugin.class);

    // 初始化事件 监听事件注册
    @Override
    public void initialize() {
        // Both field grids get the bind listener. A rebind of either clears the shared
        // currentRow.
        super.initialize();

        // Registered here for the entity field grid, so any rebind of it runs entryGridBindData.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_FIELD);
        entryGrid.addDataBindListener(this);

        EntryGrid entryGrid1 = this.getControl(ENTRY_ENTITY_FIELD_1);
        entryGrid1.addDataBindListener(this);

        // Both trees share treeNodeClick. It tells them apart by the TreeView key, or by the
        // cached key when the event was built in code.
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        TreeView treeView1 = this.getControl(TREE_VIEW_1);
        treeView1.addTreeNodeClickListener(this);
    }

    // 注册事件
    @Override
    public void registerListener(EventObject e) {
        // Tab switches in both the entity and layout tab containers go to tabSelected, which
        // reloads the grid for the chosen tab.
        Tab entityTab = this.getControl("entitytabap");
        entityTab.addTabSelectListener(this);

        Tab layoutTab = this.getControl("layouttabap");
        layoutTab.addTabSelectListener(this);

        // Enter in either search box goes to search, which picks the tree to search from the box's
        // key.
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);

        Search searchEdit1 = this.getControl(SEARCH_AP_1);
        searchEdit1.addEnterListener(this);

        // Row clicks record the clicked row index in the cache as currentRow. afterDoOperation
        // reads it to copy that row's lock type downward.
        EntryGrid grid = this.getControl(ENTRY_ENTITY_FIELD);
        grid.addRowClickListener(this);

        EntryGrid grid1 = this.getControl(ENTRY_ENTITY_FIELD_1);
        grid1.addRowClickListener(this);

    }

    /**
     * Runs once when the page data is created. It sets a model context flag, seeds the caches,
     * fills the header fields and hides the layout combo.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag goes into the model's context before any entry rows are built below.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.TRUE);
        // Must run before any loader. Every loader and change handler reads the four lock caches
        // that this call fills.
        initBusObjExtensible();
        // Sets modeltype among the header fields. getExtControlDomainModel reads it to fetch the
        // domain model, so tree and grid loading has to come after this call.
        initBasicInformation();
        //设置布局标识控件不可见
        this.getView().setVisible(false, COMBO_LAYOUT);
    }

    /**
     * 描述: 初始化 业务对象扩展控制基本信息，即 ExtElements信息
     * 缓存获取到的值
     *
     * @return void
     */
    private void initBusObjExtensible() {
        // getEntityMetadata and getFormMetadata come from the base class and describe the object
        // being designed.
        EntityMetadata entityMetadata = getEntityMetadata();
        // Loads the saved global-limit flag into the checkbox. The saved value is later read back
        // by mergeModel.
        this.getModel().setValue(ENABLE_GLOBAL_EXT_LIMITS, entityMetadata.isEnableGlobalExtLimits());
        List<ExtElement> bizExtElements = entityMetadata.getExtElements();
        List<Item> bizFieldExt = new ArrayList<>(10);
        List<Item> bizRuleExt = new ArrayList<>(10);
        List<Item> bizOpnExt = new ArrayList<>(10);
        // Each ExtElement type is expected once. If a type repeats, the last element of that type
        // wins because each branch overwrites its list.
        if (bizExtElements != null && !bizExtElements.isEmpty()) {
            for (ExtElement extElement : bizExtElements) {
                String type = extElement.getType();
                List<Item> items = extElement.getItems();
                if ("Field".equals(type)) {
                    bizFieldExt = items;
                } else if ("BizRule".equals(type)) {
                    bizRuleExt = items;
                } else if ("Operation".equals(type)) {
                    bizOpnExt = items;
                }
            }
        }
        // Page-rule lock settings are stored on the form metadata, not on the entity, so they come
        // from a separate ExtElements list.
        FormMetadata formMetadata = getFormMetadata();
        List<ExtElement> formExtElements = formMetadata.getExtElements();
        List<Item> formRuleExt = new ArrayList<Item>(10);
        if (formExtElements != null && !formExtElements.isEmpty()) {
            for (ExtElement extElement : formExtElements) {
                if ("FormRule".equals(extElement.getType())) {
                    formRuleExt = extElement.getItems();
                }
            }
        }

        // Only non-empty lists are cached. A missing cache key therefore means "no settings", and
        // the change handlers treat it as a fresh empty list.
        if (bizFieldExt != null && !bizFieldExt.isEmpty()) {
            this.getPageCache().put(FIELD_EXTENSIBLE_LIST_CACHE, SerializationUtils.toJsonString(bizFieldExt));
        }
        if (bizRuleExt != null && !bizRuleExt.isEmpty()) {
            this.getPageCache().put(LOCK_BUSINESS_RULES_CACHE, SerializationUtils.toJsonString(bizRuleExt));
        }
        if (bizOpnExt != null && !bizOpnExt.isEmpty()) {
            this.getPageCache().put(LOCK_OPERATION_RELATED_CACHE, SerializationUtils.toJsonString(bizOpnExt));
        }
        if (formRuleExt != null && !formRuleExt.isEmpty()) {
            this.getPageCache().put(LOCK_PAGE_RULES_CACHE, SerializationUtils.toJsonString(formRuleExt));
        }
    }

    // 数据绑定事件
    @Override
    public void afterBindData(EventObject e) {
        // The base class binds first. Then the entity tree is built and the field grid filled for
        // its root.
        super.afterBindData(e);
        this.initFieldTab();
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_FIELD);
        // The element-name column stays hidden while only one node's properties are shown.
        // showSubElement turns it on when descendants are included.
        entryGrid.setColumnProperty(ENTRY_ELEMENT_NAME, "vi", false);
    }

    // 数据监听事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The changed row's data entity supplies the sibling columns the handlers need, such as
        // operationid, ruleid and the property number.
        DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
        String changedPropertyName = e.getProperty().getName();
        //分类
        switch (changedPropertyName) {
            // Each of these ten operation columns is stored as its own Prop id under the
            // operation's Item in the operation lock cache.
            case "parameter":
            case "validation":
            case "permission":
            case "serverservice":
            case "operationprompt":
            case "writeoperationlog":
            case "recordoperationreason":
            case "refreshfieldsafterop":
            case "network":
            case "repetition":
                isExtendOperationServerChanged(dataEntity, changedPropertyName);
                break;
            // Page-rule lock column on the page-rule grid. Its row's ruleid2 identifies the rule.
            case "extcontrolrule3":
                isExtendPageRuleChanged(dataEntity);
                break;
            // Switching between the entity view and the layout view rebuilds the matching tree.
            // For layouts it also fills the layout combo.
            case KEY_BUSINESS_TYPE:
                initTreeAndLayoutCombo((String) e.getChangeSet()[0].getNewValue());
                break;
            // The combo value is a form id. Page rules, form plugins and the layout field tab are
            // all reloaded for it.
            case COMBO_LAYOUT:
                String layoutId = (String) this.getModel().getValue(COMBO_LAYOUT);
                //页面规则、插件管理初始化
                loadPageRule(layoutId);
                loadPluginManage(layoutId);
                initFieldApTab(layoutId);
                break;
            // Both checkboxes share one handler. The property name tells it which grid and tree to
            // act on.
            case KEY_SHOW_SUB:
            case KEY_SHOW_SUB_1:
                //显示子节点
                showSubElement((boolean) e.getChangeSet()[0].getNewValue(), changedPropertyName);
                break;
            // Both field grids share setFieldExtControl, so their settings land in the same field
            // cache, keyed by element id.
            case ENTRY_EXT_CONTROL_FIELD:
            case ENTRY_EXT_CONTROL_FIELD_1:
                setFieldExtControl(dataEntity, changedPropertyName);
                break;
            case ENTRY_EXT_CONTROL_RULE:
                setBizRuleExtControl(dataEntity);
                break;
            // Only turning the flag on goes through setEnableGlobalExtLimits' confirmation.
            // Turning it off takes effect without a prompt.
            case ENABLE_GLOBAL_EXT_LIMITS:
                setEnableGlobalExtLimits((boolean)e.getChangeSet()[0].getNewValue());
            default:
                break;
        }
    }

    /**
     * 描述: 设置全局扩展限制
     *
     * @param globalExtLimits
     *
     * @return void
     */
    private void setEnableGlobalExtLimits(boolean globalExtLimits){
        // A confirmation is shown only when enabling. The checkbox already holds true while the
        // dialog is open, and confirmCallBack reverts it if the user does not confirm.
        if (globalExtLimits) {
            this.getView().showConfirm(ResManager.loadKDString("启用后，将会对当前对象的扩展属性进行限制，确认开启吗？",
                    "BusinessObjExtensiblePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLE_GLOBAL_EXT_LIMITS));
        }
    }

    /**
     * Handles the answer to the global-limit confirmation. Other callback ids are left to the base
     * class.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (ENABLE_GLOBAL_EXT_LIMITS.equals(event.getCallBackId())) {
            // Any answer other than Yes, including closing or cancelling, resets the checkbox to
            // false. That keeps the flag mergeModel reads in line with the user's choice.
            if (MessageBoxResult.Yes != event.getResult()) {
                this.getModel().setValue(ENABLE_GLOBAL_EXT_LIMITS, false);
            }
        }
    }

    /**
     * 描述: 显示子节点
     *
     * @param isShow
     * @param changedPropertyName
     *
     * @return void
     */
    private void showSubElement(boolean isShow, String changedPropertyName) {
       // Defaults target the entity grid. The "1" checkbox switches to the layout grid and its
       // element-name column.
       String entryKey = ENTRY_ENTITY_FIELD;
       String entryFieldKey = ENTRY_ELEMENT_NAME;
        if (KEY_SHOW_SUB_1.equals(changedPropertyName)) {
            entryKey = ENTRY_ENTITY_FIELD_1;
            entryFieldKey = ENTRY_ELEMENT_NAME_1;
        }
        EntryGrid entryGrid = this.getControl(entryKey);
        // When ticked, rows for the node and all its descendants are loaded, and the element-name
        // column is shown so rows of different elements can be told apart.
        if (isShow) {
            //只展示子节点属性
            loadSubNodeProperties(changedPropertyName);
            entryGrid.setColumnProperty(entryFieldKey, "vi", true);
        }else {
            // 全部展示
            String treeNode_cache = this.getPageCache().get("treeNode_cache");
            TreeNode node = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
            String currentNodeId = this.getPageCache().get(ROOT_ID_CACHE);
            // The node id comes from ROOT_ID_CACHE, which treeNodeClick updates on every click, so
            // this is the last selected node.
            TreeNode curTreeNode = node.getTreeNode(currentNodeId, 16);
            // The event's source is the node, not a TreeView, so treeNodeClick falls back to the
            // cached currentTreeViewKey to decide which tree and grid to use.
            TreeNodeEvent treeNodeEvent = new TreeNodeEvent(curTreeNode, curTreeNode.getParentid(), curTreeNode.getId());
            treeNodeClick(treeNodeEvent);
            // Hidden again because the single-node view does not need the element column.
            entryGrid.setColumnProperty(entryFieldKey, "vi", false);
        }
    }

    /**
     * 描述: 加载子节点实体
     *
     * @param type
     *
     * @return void
     */
    private void loadSubNodeProperties(String type) {
        // Selects which type name stored in each node's data is looked up in the domain model:
        // nodeEntity for the entity tree, nodeAp for the layout tree.
        String fieldType = "nodeEntity";
        if (KEY_SHOW_SUB_1.equals(type)) {
            fieldType = "nodeAp";
        }
        //缓存 树节点的 全部信息
        String treeNode_cache = this.getPageCache().get("treeNode_cache");
        TreeNode node = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
        String currentNodeId = this.getPageCache().get(ROOT_ID_CACHE);
        TreeNode curTreeNode = node.getTreeNode(currentNodeId, 16);
        List<TreeNode> children = curTreeNode.getChildren();
        // A leaf node has nothing to add, so the grid keeps the single-node rows already shown.
        if (children == null || children.isEmpty()) {
            return;
        }
        //获取所有子节点
        List<TreeNode> allChildren = getChildrenNode(curTreeNode);
        //包括当前节点的子孙节点
        List<TreeNode> selfAndChildren = new ArrayList<>(10);
        // The current node comes first, followed by its descendants in depth-first order, so rows
        // appear grouped by element in that order.
        selfAndChildren.add(curTreeNode);
        selfAndChildren.addAll(allChildren);
        List<LinkedHashMap<String, Object>> selfAndAllChildrenNodeProp = new ArrayList<>(10);
        // 缓存实体对象属性
        Map<String, Object> entity = getExtControlDomainModel();
        for (TreeNode childrenNode : selfAndChildren) {
            String pnt = "";
            // The root has an empty parent id and keeps an empty parent type. A parent id that is
            // not found in the cached tree falls back to BillFormAp.
            if (StringUtils.isNotBlank(childrenNode.getParentid())) {
                TreeNode treeNode = node.getTreeNode(childrenNode.getParentid(), 16);
                if (treeNode != null) {
                    Map<String, String> nodeData = (Map<String, String>) treeNode.getData();
                    pnt = nodeData.get(fieldType);
                }else {
                    pnt = "BillFormAp";
                }
            }
            // Each node's properties are filtered and tagged with that node's id and text by
            // getPropertyByField before they are appended.
            List<LinkedHashMap<String, Object>> childrenNodeProp = getPropertyByField((String) ((Map<String, ?>) childrenNode.getData()).get(fieldType),
                    pnt, childrenNode, entity);
            selfAndAllChildrenNodeProp.addAll(childrenNodeProp);
        }
        //加载在字段页签
        if (KEY_SHOW_SUB.equals(type)) {
            loadEntry(selfAndAllChildrenNodeProp);
        } else if (KEY_SHOW_SUB_1.equals(type)) {
            loadFieldApEntry(selfAndAllChildrenNodeProp);
        }
    }

    /**
     * 描述: 获取所有子孙节点(包括子孙节点)
     *
     * @param curNode
     *
     * @return java.util.List
     */
    private List<TreeNode> getChildrenNode(TreeNode curNode) {
        // Depth-first preorder: each child is followed at once by its own descendants. For A with
        // children B (which has C) and D, the result is [B, C, D].
        List<TreeNode> childrenNodes = new ArrayList<>();
        // A null node or a node without a children list gives an empty list, which ends the
        // recursion.
        if (curNode == null || curNode.getChildren() == null) {
            return childrenNodes;
        }
        for (TreeNode childrenNode : curNode.getChildren()) {
            childrenNodes.add(childrenNode);
            List<TreeNode> subChildrenNodes = getChildrenNode(childrenNode);
            if (!subChildrenNodes.isEmpty()) {
                childrenNodes.addAll(subChildrenNodes);
            }
        }
        return childrenNodes;
    }

    /**
     * 描述: 树和布局下拉框数据初始化
     *
     * @param newValue
     *
     * @return void
     */
    private void initTreeAndLayoutCombo(String newValue) {
        // "entity" rebuilds the entity tree and field grid and hides the layout combo. Any other
        // value shows the layout side.
        if ("entity".equals(newValue)) {
            //树初始化
            initFieldTab();
            this.getView().setVisible(false, COMBO_LAYOUT);
        } else {
            // The layout view starts on the main layout, identified by the entity id.
            String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
            initFieldApTab(entityId);
            List<Map<String, Object>> layoutList = getLayoutByEntityId(entityId);
            // With one layout or none, the combo stays hidden and keeps its previous items.
            if (layoutList.size() > 1) {
                this.getView().setVisible(true, COMBO_LAYOUT);
                createLayoutSelectBox(layoutList);
            }
            // The combo value is set inside beginInit/endInit, as initial data rather than as a
            // user edit. updateView then pushes it to the client.
            this.getModel().beginInit();
            this.getModel().setValue(COMBO_LAYOUT, entityId);
            this.getModel().endInit();
            getView().updateView(COMBO_LAYOUT);
        }
    }

    /**
     * 通过实体标识找到基础界面
     *
     * @param entityId
     *
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> getLayoutByEntityId(String entityId) {
        // Candidate form ids come from BizObjectLayoutPageUtils.getExtFormIds. The query keeps
        // those that are bill, base or mobile bill form models of the current ISV and whose ftype
        // is not "2".
        List<String> refFormIds = BizObjectLayoutPageUtils.getExtFormIds(entityId);
        String isv = ISVService.getISVInfo().getId();
        SqlBuilder builder = new SqlBuilder();
        // The localized name is joined on the current language. The type code 12 is
        // java.sql.Types.VARCHAR, used for each string parameter.
        builder.append("select t1.fnumber, t1.fid, t2.fname from t_meta_formdesign t1 left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where ",
                new Object[]{new SqlParameter(":flocaleid", 12, Lang.get().toString())})
                .appendIn("t1.fmodeltype", new String[]{"BillFormModel", "BaseFormModel", "MobileBillFormModel"})
                .append(" and t1.ftype != ? ", new Object[]{new SqlParameter(":ftype", 12, "2")})
                .append("and", new Object[0]).appendIn("t1.fid", refFormIds.toArray())
                .append(" and t1.fisv = ? ", new Object[]{new SqlParameter(":fisv", 12, isv)});
        // Each row becomes a map with keys number, name and id, read from columns 1, 3 and 2 of
        // the select list.
        List<Map<String, Object>> list = DB.query(DBRoute.meta,builder,rs -> {
            List<Map<String, Object>> list2 = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>(7);
                map.put(KEY_NUMBER, rs.getString(1));
                String name = rs.getString(3);
                // A missing localized name falls back to the form number, so every combo item has
                // a non-blank caption.
                if (StringUtils.isBlank(name)) {
                    name = rs.getString(1);
                }
                map.put(KEY_NAME, name);
                map.put(ENTRY_ID, rs.getString(2));
                list2.add(map);
            }
            return list2;
        });
        return list;
    }

    /**
     * 描述: 设置布局下拉框，当布局大于1时展示
     *
     * @param layoutList
     *
     * @return void
     */
    private void createLayoutSelectBox(List<Map<String, Object>> layoutList) {
        // One combo item per layout. The caption joins name and number, for example "Order
        // (sal_order)", and the value is the form id.
        List<ComboItem> comboItems = new ArrayList<>(layoutList.size());
        for (Map<String, Object> layout : layoutList) {
            String id = (String) layout.get(ENTRY_ID);
            LocaleString name = new LocaleString((layout.get(KEY_NAME) + " (" + layout.get(KEY_NUMBER) + ")"));
            comboItems.add(new ComboItem(name, id));
        }
        ComboEdit editor = this.getView().getControl(COMBO_LAYOUT);
        editor.setComboItems(comboItems);
    }

    /**
     * 描述: 对象扩展控制 操作的扩展控制
     *
     * @param dataEntity
     * @param changedPropertyName
     *
     * @return void
     */
    private void isExtendOperationServerChanged(DynamicObject dataEntity, String changedPropertyName) {

        // valueOf runs before the defaults check, so every value of these columns, including
        // "defaults", has to be a constant name of ExtLockTypeEnum.
        String controlType = dataEntity.getString(changedPropertyName);
        Prop prop = new Prop();
        prop.setId(changedPropertyName);
        prop.setLockType(ExtLockTypeEnum.valueOf(controlType));
        List<Prop> props = new ArrayList<>(10);
        Item item = new Item();
        List<Item> items = new ArrayList<>(10);
        // Operations are keyed by their metadata id in the operation lock cache, and each changed
        // column is one Prop inside that Item.
        String opnId = dataEntity.getString("operationid");
        String cache = this.getPageCache().get(LOCK_OPERATION_RELATED_CACHE);
        // With no cache yet, a one-element list is created: one Item for this operation holding
        // this single Prop.
        if (StringUtils.isBlank(cache)) {
            props.add(prop);
            item.setId(opnId);
            item.setProps(props);
            items.add(item);
        } else {
            // With a cache present, props is taken from the Item whose id matches the operation.
            // Only items is serialized back, so the changes must reach it through that Item.
            items = SerializationUtils.fromJsonStringToList(cache,Item.class);
            for (Item item1 : items) {
                if (opnId.equals(item1.getId())) {
                    props = item1.getProps();
                }
            }
            //根据 操作id 判断操作是否在缓存中，不在则新增，在则更新或删除
            if (props != null && !props.isEmpty()) {
                if (!EXT_LOCK_TYPE_DEFAULTS.equals(controlType)) {
                    //判断该类型是否在缓存中
                    boolean isUpdate = false;
                    for (Prop p : props) {
                        if (prop.getId().equals(p.getId())) {
                            p.setLockType(prop.getLockType());
                            isUpdate = true;
                        }
                    }
                    if (!isUpdate) {
                        props.add(prop);
                    }
                } else {
                    // Example: op1 holds [validation, permission]. Setting validation to defaults
                    // leaves [permission]. Setting permission to defaults as well empties the list
                    // and removes op1.
                    props.removeIf(p -> p.getId().equals(changedPropertyName));
                    if (props.isEmpty()) {
                        //从外层项中移除
                        items.removeIf(i -> i.getId().equals(opnId));
                    }
                }
            } else {
                //缓存中无 该操作信息
                if (props == null) {
                    //props 为空，重新实例化
                    props = new ArrayList<>(10);
                }
                // An operation that has no Item yet gets a new one holding the changed Prop.
                props.add(prop);
                item.setId(opnId);
                item.setProps(props);
                items.add(item);
            }
        }
        // The whole list is rewritten on every change. mergeModel and loadBusinessOperation read
        // it back from this key.
        this.getPageCache().put(LOCK_OPERATION_RELATED_CACHE, SerializationUtils.toJsonString(items));
    }

    /**
     * 描述: 对象扩展控制 页面规则的扩展控制
     *
     * @param dataEntity
     *
     * @return void
     */
    private void isExtendPageRuleChanged(DynamicObject dataEntity) {
        // Page-rule rows carry the rule id in ruleid2. The Prop id is the rule id, and the Item id
        // is the layout.
        String ruleId = dataEntity.getString("ruleid2");
        String controlType = dataEntity.getString("extcontrolrule3");
        Prop prop = new Prop();
        prop.setId(ruleId);
        prop.setLockType(ExtLockTypeEnum.valueOf(controlType));
        List<Prop> props = new ArrayList<>(10);
        Item item = new Item();
        List<Item> items = new ArrayList<>(10);
        String layoutId = (String) this.getModel().getValue(COMBO_LAYOUT);
        String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // For the main layout the combo holds the entity id, but settings are keyed by the form
        // root's pkId cached as mainEntity_pkId. loadPageRule applies the same mapping when it
        // reads them.
        if (entityId.equals(layoutId)) {
            //主界面
            layoutId = this.getPageCache().get("mainEntity_pkId");
        }
        String cache = this.getPageCache().get(LOCK_PAGE_RULES_CACHE);
        if (StringUtils.isNotBlank(cache)) {
            items = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        if (!EXT_LOCK_TYPE_DEFAULTS.equals(controlType)) {
            // When the cache has items, the matching layout's props are picked up. If the layout
            // is missing, a new Item holding this Prop is appended.
            if (items != null && !items.isEmpty()) {
                List<String> itemIds = new ArrayList<>(items.size());
                for (Item item1 : items) {
                    itemIds.add(item1.getId());
                    if (item1.getId().equals(layoutId)) {
                        props = item1.getProps();
                    }
                }
                if (!itemIds.contains(layoutId)) {
                    props.add(prop);
                    item.setId(layoutId);
                    item.setProps(props);
                    items.add(item);
                }
                // For a newly appended Item, props already contains the Prop, so this loop matches
                // it and sets isUpdate. That keeps the Prop from being added twice.
                boolean isUpdate = false;
                if (!props.isEmpty()) {
                    for (Prop p : props) {
                        if (prop.getId().equals(p.getId())) {
                            p.setLockType(prop.getLockType());
                            isUpdate = true;
                        }
                    }
                }
                // An existing layout that has no Prop for this rule gets it appended, and the list
                // is set back on the layout's Item.
                if (!isUpdate) {
                    props.add(prop);
                    for (Item item1 : items) {
                        if (item1.getId().equals(layoutId)) {
                            item1.setProps(props);
                            break;
                        }
                    }
                }
            } else {
                props.add(prop);
                if (items == null) {
                    //重新初始化
                    items = new ArrayList<>(10);
                }
                item.setId(layoutId);
                item.setProps(props);
                items.add(item);
            }
        } else {
            // "defaults" removes the rule's Prop from this layout's Item. If the Item then has no
            // props it is dropped; a layout that was not cached leaves propList empty, and the
            // removeIf has nothing to remove.
            String finalLayoutId = layoutId;
            items.stream().forEach(i -> {
                if (i.getId().equals(finalLayoutId)) {
                    i.getProps().removeIf(p -> ruleId.equals(p.getId()));
                }
            });
            String id = "";
            List<Prop> propList = new ArrayList<>(10);
            for (int i = 0; i < items.size(); i++) {
                id = items.get(i).getId();
                if (id.equals(layoutId)) {
                    propList = items.get(i).getProps();
                }
            }
            if (propList.isEmpty()) {
                items.removeIf(i -> i.getId().equals(finalLayoutId));
            }
        }
        this.getPageCache().put(LOCK_PAGE_RULES_CACHE, SerializationUtils.toJsonString(items));
    }

    /**
     * 描述: 对象扩展控制 业务规则的扩展控制
     *
     * @param dataEntity
     *
     * @return void
     */
    private void setBizRuleExtControl(DynamicObject dataEntity) {
        // Business-rule settings are kept under a single Item keyed by the entity id. Only
        // items.get(0) is read or changed.
        Prop prop = new Prop();
        String ruleId = dataEntity.getString("ruleid");
        String controlType = dataEntity.getString(ENTRY_EXT_CONTROL_RULE);
        prop.setId(ruleId);
        prop.setLockType(ExtLockTypeEnum.valueOf(controlType));
        List<Prop> props = new ArrayList<>(10);
        Item item = new Item();
        List<Item> items = new ArrayList<>(10);
        String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        String cache = this.getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        // Here an empty-but-present cache string counts as present, unlike the isBlank check in
        // the operation handler.
        if (cache != null) {
            items = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        // A non-default value updates the Prop with the same rule id in the first Item or appends
        // one. An empty list starts one Item keyed by the entity id.
        if (!EXT_LOCK_TYPE_DEFAULTS.equals(controlType)) {
            if (items != null && !items.isEmpty()) {
                boolean isUpdate = false;
                for (Prop p : items.get(0).getProps()) {
                    if (prop.getId().equals(p.getId())) {
                        p.setLockType(prop.getLockType());
                        isUpdate = true;
                    }
                }
                if (!isUpdate) {
                    items.get(0).getProps().add(prop);
                }
            } else {
                props.add(prop);
                if (items == null) {
                    //重新初始化
                    items = new ArrayList<>(10);
                }
                item.setId(entityId);
                item.setProps(props);
                items.add(item);
            }
        } else {
            //移除
            items.get(0).getProps().removeIf(p -> p.getId().equals(ruleId));
            //判断属性是否为空，是则项移除
            props = items.get(0).getProps();
            if (props.isEmpty()) {
                items.removeIf(i -> i.getId().equals(entityId));
            }
        }
        this.getPageCache().put(LOCK_BUSINESS_RULES_CACHE, SerializationUtils.toJsonString(items));
    }

    /**
     * 描述: 对象 扩展信息 字段的扩展控制
     *
     * @param dataEntity
     * @param type
     *
     * @return void
     */
    private void setFieldExtControl(DynamicObject dataEntity, String type) {

        // Column keys depend on the grid that changed. Both grids write the same field cache,
        // keyed by the row's element id.
        String number = ENTRY_PROPERTY_NUMBER;
        String id = ENTRY_ID;
        if (ENTRY_EXT_CONTROL_FIELD_1.equals(type)) {
            number = ENTRY_PROPERTY_NUMBER_1;
            id = ENTRY_ID_1;
        }

        List<Item> fieldExtensibleList = new ArrayList<>(10);
        // Same cache key as FIELD_EXTENSIBLE_LIST_CACHE, written as a literal.
        String cache = this.getPageCache().get("fieldExtensibleList_cache");
        if (cache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        Prop prop = new Prop();
        String propertyNumber = dataEntity.getString(number);
        String fieldId = dataEntity.getString(id);
        String controlType = dataEntity.getString(type);
        // A non-default value updates or appends the Prop named after the property number inside
        // the element's Item. If no Item matches, a new one is added.
        if (!EXT_LOCK_TYPE_DEFAULTS.equals(controlType)) {
            boolean isSetFieldProperty = true;
            prop.setId(propertyNumber);
            prop.setLockType(ExtLockTypeEnum.valueOf(controlType));
            for (Item field : fieldExtensibleList) {
                // Example: the cache holds {id: node1, props: [Name]}. Locking node1's Key appends
                // Key. Locking node2's Name adds a new Item node2 with [Name].
                if (fieldId.equals(field.getId())) {
                    boolean isUpdate = false;
                    for (Prop p : field.getProps()) {
                        if (prop.getId().equals(p.getId())) {
                            p.setLockType(prop.getLockType());
                            isUpdate = true;
                        }
                    }
                    if (!isUpdate) {
                        field.getProps().add(prop);
                    }
                    isSetFieldProperty = false;
                }
            }
            if (isSetFieldProperty) {
                Item fieldExtensible = new Item();
                List<Prop> propList = new ArrayList<>(1);
                propList.add(prop);
                fieldExtensible.setId(fieldId);
                fieldExtensible.setProps(propList);
                fieldExtensibleList.add(fieldExtensible);
            }
        } else {
            //移除该实体字段的 属性设置
            for (Item field : fieldExtensibleList) {
                if (fieldId.equals(field.getId())) {
                    field.getProps().removeIf(item -> propertyNumber.equals(item.getId()));
                }
            }
            fieldExtensibleList.removeIf(item -> item.getProps().isEmpty());
        }

        this.getPageCache().put("fieldExtensibleList_cache", SerializationUtils.toJsonString(fieldExtensibleList));
    }

    /**
     * 描述: 初始化 基本信息 编码、名称、创建者、应用号
     *
     * @return void
     */
    private void initBasicInformation() {
        // The header fields come from the bos_formmeta record with the entity id, read through
        // BusinessDataServiceHelper's cached single load.
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,number,name,isv,modeltype,modifierid", new QFilter[]{new QFilter("id", "=", id)});
        String number = object.getString("number");
        String name = object.getString("name");
        String type = object.getString("modeltype");
        String creatorId = object.getString("modifierid");
        // modifierid holds a user id. It is turned into a display name before being shown in the
        // KEY_CREATOR field.
        String userName = getUserNameById(creatorId);
        String isv = object.getString("isv");

        // modeltype must be set here because getExtControlDomainModel reads it from the model to
        // choose the domain model.
        this.getModel().setValue(KEY_NUMBER, number);
        this.getModel().setValue(KEY_NAME, name);
        this.getModel().setValue(KEY_MODEL_TYPE, type);
        this.getModel().setValue(KEY_ISV, isv);
        this.getModel().setValue(KEY_CREATOR, userName);
    }

    /**
     * 描述: 获取创建者名称
     *
     * @param id
     *
     * @return java.lang.String
     */
    private String getUserNameById(String id) {
        // The user id is bound as type -5, which is java.sql.Types.BIGINT.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", -5, id);
        String sql = "select ftruename from t_SEC_User where fid =?";
        // Returns the first row's ftruename, or an empty string when no user row matches.
        String name = DB.query(DBRoute.basedata,sql,params,rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return "";
        });
        return name;
    }

    /**
     * 描述: 初始化字段页签
     *
     * @return void
     */
    private void initFieldTab() {
        // 获取树 root节点
        TreeNode root = getTreeNode();
        // Root properties are looked up under the fixed element type "BillEntity" with an empty
        // parent type, not under the root node's own nodeEntity value.
        Map<String, Object> entity = getExtControlDomainModel();
        List<LinkedHashMap<String, Object>> properties = getPropertyByField("BillEntity", "", root, entity);
        loadEntry(properties);
    }

    /**
     * 描述：获取 树 的 root节点
     *
     * @return kd.bos.entity.tree.TreeNode
     */
    private TreeNode getTreeNode() {
        //实体标识
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        //获取表单元数据信息
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        //获取实体元数据信息
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        //获取根节点
        MainEntity data = entityMetadata.getRootEntity();
        //获取主实体ID
        String fieldId = data.getPkId();

        //获取表单根ID
        String formPkId = ((FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form)).getRootAp().getPkId();
        // Shared with the page-rule code, which keys main-layout settings by this form root pkId.
        this.getPageCache().put("mainEntity_pkId", formPkId);

        // Stored in node data as nodeEntity. Together with nodeAp, these class simple names are
        // matched against the Id of ElementTypes in the domain model.
        String rootEntityType = data.getClass().getSimpleName();
        //表单根类型 供左侧树 关联实体使用
        String rootFormApType = formMetadata.getRootAp().getClass().getSimpleName();
        //缓存根ID
        this.getPageCache().put(ROOT_ID_CACHE, fieldId);
        //获取根名称以及根标识
        String rootEntityName = data.getName().toString();
        String rootEntityNumber = data.getKey();
        Map<String, String> treeNodeData = new HashMap<>(2);
        treeNodeData.put("nodeEntity", rootEntityType);
        treeNodeData.put("nodeAp", rootFormApType);
        TreeNode root = new TreeNode();
        root.setId(fieldId);
        root.setData(treeNodeData);
        root.setText(rootEntityName + "(" + rootEntityNumber + ")");
        root.setParentid("");
        root.setIsOpened(true);
        //所有的元素
        List<EntityItem<?>> metadataItems = entityMetadata.getItems();
        Set<EntityItem<?>> entityElements = new HashSet<>(10);
        Set<EntityItem<?>> entryElements = new HashSet<>(10);
        //元素分类 实体节点和分录节点
        for (EntityItem<?> metadataItem : metadataItems) {
            // The root entity also appears among the items, so it is skipped to avoid a second
            // copy of the root.
            if (rootEntityNumber.equals(metadataItem.getKey())) {
                continue;
            }
            // Items with an empty parent id hang directly under the root. All others are placed
            // under their parent when the tree is linked.
            if ("".equals(metadataItem.getParentId())) {
                entityElements.add(metadataItem);
            } else {
                entryElements.add(metadataItem);
            }
        }
        //所有节点放到map中 key:nodeId val:TreeNode实例化对象
        Map<String, TreeNode> allNodes = new LinkedHashMap<>(16);
        //添加实体节点数据
        addEntityElement(allNodes, entityElements, formMetadata);
        // The LinkedHashMap keeps top-level nodes, sorted by index, ahead of nested nodes, also
        // sorted by index. So children are attached to their parents in index order.
        addEntryElement(allNodes, entryElements, formMetadata);
        //构造树
        for (TreeNode node : allNodes.values()) {
            // Top-level nodes point at the root id, which is not a key of allNodes, so they take
            // the root branch. The same happens to any node whose parent was skipped for lacking a
            // form control.
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        // The serialized tree is what clicks, searches and the show-sub checkbox read. It replaces
        // any layout tree cached earlier.
        this.getPageCache().put("treeNode_cache", SerializationUtils.toJsonString(root));

        //初始化数据树
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
        // Existing nodes are cleared first so that repeated builds do not stack duplicate roots.
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(root);
        // Also selects the root on the client, so the tree's highlight matches the root properties
        // shown in the grid.
        tree.treeNodeClick("", fieldId);
        tree.updateNode(root);
        return root;
    }

    /**
     * 描述: 实体节点添加到树中
     *
     * @param allNodes
     * @param entityElements
     *
     * @return void
     */
    private void addEntityElement(Map<String, TreeNode> allNodes, Set<EntityItem<?>> entityElements, FormMetadata formMetadata) {
        if (entityElements == null || entityElements.isEmpty()) {
            return;
        }
        // Nodes are ordered by the metadata index. The Set they come from has no useful order of
        // its own.
        List<EntityItem<?>> sortSet = entityElements.stream().sorted(Comparator.comparing(EntityItem::getIndex)).collect(Collectors.toList());
        for (EntityItem<?> entityItem : sortSet) {
            String id = entityItem.getId();
            ControlAp<?> item = formMetadata.getItem(id);
            // Entity items without a control of the same id on the form are logged and left out of
            // the tree.
            if (item == null) {
                LOG.info("实体字段 {} 在对应表单元数据中找不到", entityItem.getKey());
                continue;
            }
            TreeNode node = new TreeNode();
            String rootEntityType = entityItem.getClass().getSimpleName();
            String rootFormApType = item.getClass().getSimpleName();

            Map<String, String> treeNodeData = new HashMap<>(2);
            treeNodeData.put("nodeEntity", rootEntityType);
            treeNodeData.put("nodeAp", rootFormApType);
            node.setId(id);
            node.setData(treeNodeData);
            // Node text is "name(key)". doSearch matches its search text against this string.
            node.setText(entityItem.getName().toString() + "(" + entityItem.getKey() + ")");

            node.setParentid(this.getPageCache().get(ROOT_ID_CACHE));
            allNodes.put(node.getId(), node);
        }
    }

    /**
     * 描述: 分录节点添加到树中
     *
     * @param allNodes
     * @param entryElements
     *
     * @return void
     */
    private void addEntryElement(Map<String, TreeNode> allNodes, Set<EntityItem<?>> entryElements, FormMetadata formMetadata) {
        // Same steps as addEntityElement, except that each node keeps its entity parent id, so it
        // is attached under that parent.
        if (entryElements == null || entryElements.isEmpty()) {
            return;
        }
        List<EntityItem<?>> sortSet = entryElements.stream().sorted(Comparator.comparing(EntityItem::getIndex)).collect(Collectors.toList());
        for (EntityItem<?> entityItem : sortSet) {
            String id = entityItem.getId();
            ControlAp<?> item = formMetadata.getItem(id);
            if (item == null) {
                LOG.info("实体字段 {} 在对应表单元数据中找不到", entityItem.getKey());
                continue;
            }
            TreeNode node = new TreeNode();
            String rootEntityType = entityItem.getClass().getSimpleName();
            String rootFormApType = item.getClass().getSimpleName();
            Map<String, String> treeNodeData = new HashMap<>(2);
            treeNodeData.put("nodeEntity", rootEntityType);
            treeNodeData.put("nodeAp", rootFormApType);
            node.setId(id);
            node.setData(treeNodeData);
            node.setText(entityItem.getName().toString() + "(" + entityItem.getKey() + ")");

            node.setParentid(entityItem.getParentId());
            allNodes.put(node.getId(), node);
        }

    }

    /**
     * 描述: 初始化业务对象输出页签 左树和基础界面初始化
     *
     * @param layoutId
     *
     * @return void
     */
    private void initFieldApTab(String layoutId) {
        // The field tab is shown only for the main layout, or when there is no entity id. For any
        // other layout the tab is hidden and nothing is loaded.
        String id = (String) getView().getFormShowParameter().getCustomParam("entityId");
        if (id == null || id.equals(layoutId)) {
            getView().setVisible(true, "fieldap");
        } else {
            getView().setVisible(false, "fieldap");
            return;
        }
        TreeNode root = getOutlineTreeNode(layoutId);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_FIELD_1);
        // Starts in single-node view with the element column hidden, matching an unticked show-sub
        // checkbox.
        entryGrid.setColumnProperty("elementname1", "vi", false);
        Map<String, Object> entity = getExtControlDomainModel();
        // Root properties come from the fixed element type "BillFormAp" with an empty parent type.
        List<LinkedHashMap<String, Object>> properties = getPropertyByField("BillFormAp", "", root, entity);
        loadFieldApEntry(properties);
    }

    /**
     * 描述: 获取 树的regionRoot ，即「布局」 root节点
     *
     * @return kd.bos.entity.tree.TreeNode
     */
    private TreeNode getOutlineTreeNode(String layoutId) {
        //实体标识
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        //获取表单元数据信息
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
        //获取实体元数据信息
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        //获取根节点
        MainEntity data = entityMetadata.getRootEntity();
        //获取主实体ID
        String fieldId = data.getPkId();

        //获取表单根ID
        String formPkId = ((FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form)).getRootAp().getPkId();
        // Overwrites the same cache keys as getTreeNode: mainEntity_pkId, ROOT_ID_CACHE and
        // treeNode_cache. The layout tree becomes the current one.
        this.getPageCache().put("mainEntity_pkId", formPkId);

        String rootEntityType = data.getClass().getSimpleName();
        //表单根类型 供左侧树 关联实体使用
        String rootFormApType = formMetadata.getRootAp().getClass().getSimpleName();
        //缓存根ID
        this.getPageCache().put(ROOT_ID_CACHE, fieldId);
        //获取根名称以及根标识
        String rootEntityName = data.getName().toString();
        String rootEntityNumber = data.getKey();
        // 界面布局
        if (StringUtils.isNotBlank(id) && !id.equals(layoutId)) {
            fieldId = formPkId;
            rootEntityName = formMetadata.getName().toString();
            rootEntityNumber = formMetadata.getKey();
        }
        Map<String, String> treeNodeData = new HashMap<>(2);
        treeNodeData.put("nodeEntity", rootEntityType);
        treeNodeData.put("nodeAp", rootFormApType);
        TreeNode root = new TreeNode();
        root.setId(fieldId);
        root.setData(treeNodeData);
        root.setText(rootEntityName + "(" + rootEntityNumber + ")");
        root.setParentid("");
        root.setIsOpened(true);
        //所有的元素
        List<ControlAp<?>> metadataItems = formMetadata.getItems();
        Set<ControlAp<?>> entityElements = new HashSet<>(10);
        Set<ControlAp<?>> entryElements = new HashSet<>(10);
        //元素分类 实体节点和分录节点
        for (ControlAp<?> metadataItem : metadataItems) {
            if (rootEntityNumber.equals(metadataItem.getKey())) {
                continue;
            }
            if ("".equals(metadataItem.getParentId())) {
                entityElements.add(metadataItem);
            } else {
                entryElements.add(metadataItem);
            }
        }
        //所有节点放到map中 key:nodeId val:TreeNode实例化对象
        Map<String, TreeNode> allNodes = new LinkedHashMap<>(16);
        //添加实体节点数据
        addFormElement(allNodes, entityElements, entityMetadata);
        addFormEntryElement(allNodes, entryElements, entityMetadata);
        //构造树
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        // The layout tree replaces any cached entity tree, so later clicks and searches resolve
        // node ids against this tree.
        this.getPageCache().put("treeNode_cache", SerializationUtils.toJsonString(root));

        //初始化数据树
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_1);
        //移除所有树节点，防止多级分级节点增多
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(root);
        tree.treeNodeClick("", fieldId);
        tree.updateNode(root);
        return root;
    }

    /**
     * 描述: 实体节点添加到树中
     *
     * @param allNodes
     * @param controlAps
     *
     * @return void
     */
    private void addFormElement(Map<String, TreeNode> allNodes, Set<ControlAp<?>> controlAps, EntityMetadata entityMetadata) {
        if (controlAps == null || controlAps.isEmpty()) {
            return;
        }
        // Controls are sorted by their layout index before they become nodes.
        List<ControlAp<?>> sortSet = controlAps.stream().sorted(Comparator.comparing(ControlAp::getIndex)).collect(Collectors.toList());
        for (ControlAp<?> controlAp : sortSet) {
            String id = controlAp.getId();
            // A control sharing its id with an entity item takes the entity item's class as
            // nodeEntity. Pure layout controls use their own class for both type names.
            EntityItem<?> item = entityMetadata.getItemById(id);
            TreeNode node = new TreeNode();
            String rootEntityType;
            if (item != null) {
                rootEntityType = item.getClass().getSimpleName();
            } else {
                rootEntityType = controlAp.getClass().getSimpleName();
            }
            String rootFormApType = controlAp.getClass().getSimpleName();
            Map<String, String> treeNodeData = new HashMap<>(2);
            treeNodeData.put("nodeEntity", rootEntityType);
            treeNodeData.put("nodeAp", rootFormApType);
            node.setId(id);
            node.setData(treeNodeData);
            node.setText(controlAp.getName().toString() + "(" + controlAp.getKey() + ")");

            node.setParentid(this.getPageCache().get(ROOT_ID_CACHE));
            allNodes.put(node.getId(), node);
        }
    }

    /**
     * 描述: 分录节点添加到树中
     *
     * @param allNodes
     * @param controlAps
     *
     * @return void
     */
    private void addFormEntryElement(Map<String, TreeNode> allNodes, Set<ControlAp<?>> controlAps, EntityMetadata entityMetadata) {
        // Same as addFormElement, except that each node keeps its parent control's id, so it nests
        // under that parent.
        if (controlAps == null || controlAps.isEmpty()) {
            return;
        }
        List<ControlAp<?>> sortSet = controlAps.stream().sorted(Comparator.comparing(ControlAp::getIndex)).collect(Collectors.toList());
        for (ControlAp<?> controlAp : sortSet) {
            String id = controlAp.getId();
            EntityItem<?> item = entityMetadata.getItemById(id);
            TreeNode node = new TreeNode();
            String rootEntityType;
            if (item != null) {
                rootEntityType = item.getClass().getSimpleName();
            } else {
                rootEntityType = controlAp.getClass().getSimpleName();
            }
            String rootFormApType = controlAp.getClass().getSimpleName();
            Map<String, String> treeNodeData = new HashMap<>(2);
            treeNodeData.put("nodeEntity", rootEntityType);
            treeNodeData.put("nodeAp", rootFormApType);
            node.setId(id);
            node.setData(treeNodeData);
            node.setText(controlAp.getName().toString() + "(" + controlAp.getKey() + ")");

            node.setParentid(controlAp.getParentId());
            allNodes.put(node.getId(), node);
        }
    }


    /**
     * 描述: 将元素属性加载到界面字段分录中
     *
     * @param properties
     *
     * @return void
     */
    private void loadFieldApEntry(List<LinkedHashMap<String, Object>> properties) {
        // The same field cache is used as for the entity grid, so a lock set on an element's
        // property shows in both grids.
        String cache = this.getPageCache().get("fieldExtensibleList_cache");
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        if (cache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        // An empty property list returns before the grid is cleared, so the previous rows remain.
        if (properties.size() == 0) {
            return;
        }
        // Rows are rebuilt as initial data: cleared, created in one batch, filled by index, and
        // pushed to the client at endInit/updateView.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_FIELD_1);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_FIELD_1, properties.size());
        for (int i = 0; i < properties.size(); i++) {
            LinkedHashMap<String, Object> property = properties.get(i);
            String propertyName = (String) property.get("PropertyName");
            String groupId = (String) property.get("GroupId");
            // Only groups 2, 3, 7 and 8 exist as grid options. Any other GroupId, or a missing
            // one, is shown as group 2.
            List<String> groupIds = Arrays.asList("2", "3", "7", "8");
            if (!groupIds.contains(groupId)) {
                groupId = "2";
            }
            this.getModel().setValue(ENTRY_GROUP_1, groupId, i);
            this.getModel().setValue(ENTRY_PROPERTY_NUMBER_1, propertyName, i);
            this.getModel().setValue(ENTRY_PROPERTY_NAME_1, property.get("Name"), i);
            this.getModel().setValue(ENTRY_ID_1, property.get("elementId"), i);
            this.getModel().setValue(ENTRY_ELEMENT_NAME_1, property.get("elementname"), i);
            // The explanation column shows the lock type the domain model declares for the
            // property, or "unlock" when it declares none.
            String type = "unlock";
            String lockType = (String) property.get("LockType");
            if (StringUtils.isNotBlank(lockType)) {
                type = lockType;
            }
            this.getModel().setValue(ENTRY_EXT_EXPLAIN_1, type, i);
            //默认的可调控制
            String controlType = "defaults";
            for (Item fieldExtensible : fieldExtensibleList) {
                if (property.get("elementId").equals(fieldExtensible.getId())) {
                    List<Prop> props = fieldExtensible.getProps();
                    for (Prop pc : props) {
                        if (propertyName.equals(pc.getId())) {
                            controlType = pc.getLockType().toString();
                        }
                    }
                }
            }
            this.getModel().setValue(ENTRY_EXT_CONTROL_FIELD_1, controlType, i);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_FIELD_1);
    }

    // 树形分录 实体节点点击事件
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks from the client carry a TreeView source, and its key is cached. Events built in
        // code carry a node, and then the cached key is used.
        String treeKey = this.getPageCache().get("currentTreeViewKey");
        Object source = evt.getSource();
        if (source instanceof TreeView) {
            treeKey = ((TreeView) source).getKey();
            this.getPageCache().put("currentTreeViewKey", treeKey);
        }
        if ("treeviewap1".equals(treeKey)) {
            // The show-sub checkbox is reset as initial data, because a click always shows just
            // the clicked node.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_SHOW_SUB_1, false);
            this.getModel().endInit();
            this.getView().updateView(KEY_SHOW_SUB_1);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_FIELD_1);
            entryGrid.setColumnProperty("elementname1", "vi", false);
            String treeNode_cache = this.getPageCache().get("treeNode_cache");
            TreeNode node = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
            String id = (String) evt.getNodeId();
            // The clicked node becomes the current node. showSubElement and loadSubNodeProperties
            // start from it later.
            this.getPageCache().put(ROOT_ID_CACHE, id);
            TreeNode treeNode = node.getTreeNode(id);
            // The layout tree is looked up by nodeAp types. A parent id not found in the cached
            // tree is treated as BillFormAp.
            String elementTypeId = (String) ((Map<String, Object>) treeNode.getData()).get("nodeAp");
            String parentNodeType = "";
            if (StringUtils.isNotBlank(treeNode.getParentid())) {
                TreeNode parentNode = node.getTreeNode(treeNode.getParentid());
                if (parentNode != null) {
                    parentNodeType = (String) ((Map<String, Object>) parentNode.getData()).get("nodeAp");
                }else {
                    parentNodeType = "BillFormAp";
                }

            }
            Map<String, Object> entity = getExtControlDomainModel();
            List<LinkedHashMap<String, Object>> properties = getPropertyByField(elementTypeId, parentNodeType, treeNode, entity);
            loadFieldApEntry(properties);
        } else if (TREE_VIEW.equals(treeKey)) {
            // Entity-tree branch. It mirrors the layout branch but uses nodeEntity types, and a
            // parent that is not found leaves the parent type empty.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_SHOW_SUB, false);
            this.getModel().endInit();
            this.getView().updateView(KEY_SHOW_SUB);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_FIELD);
            entryGrid.setColumnProperty("elementname", "vi", false);
            String treeNode_cache = this.getPageCache().get("treeNode_cache");
            TreeNode node = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
            String id = (String) evt.getNodeId();
            this.getPageCache().put(ROOT_ID_CACHE, id);
            TreeNode treeNode = node.getTreeNode(id);
            String elementTypeId = (String) ((Map<String, Object>) treeNode.getData()).get("nodeEntity");
            String parentNodeType = "";
            if (StringUtils.isNotBlank(treeNode.getParentid())) {
                TreeNode parentNode = node.getTreeNode(treeNode.getParentid());
                if (parentNode != null) {
                    parentNodeType = (String) ((Map<String, Object>) parentNode.getData()).get("nodeEntity");
                }
            }
            Map<String, Object> entity = getExtControlDomainModel();
            List<LinkedHashMap<String, Object>> properties = getPropertyByField(elementTypeId, parentNodeType, treeNode, entity);
            loadEntry(properties);
        }
    }

    /**
     * 描述: 根据 elementTypeId 获取元素下的实体属性
     *
     * @param elementTypeId
     * @param curTreeNode
     * @param parentNodeType:作为 AP的参数
     * @return java.util.List<java.util.LinkedHashMap < java.lang.String, java.lang.Object>>
     */
    private List<LinkedHashMap<String, Object>> getPropertyByField(String elementTypeId, String parentNodeType, TreeNode curTreeNode, Map<String, Object> entity) {
        // Walks Categories, then ElementTypes, and returns the properties of the first element
        // type whose Id equals elementTypeId.
        List<LinkedHashMap<String, Object>> categories = (List<LinkedHashMap<String, Object>>) entity.get("Categories");
        for (LinkedHashMap<String, Object> category : categories) {
            List<LinkedHashMap<String, Object>> elementTypes = (List<LinkedHashMap<String, Object>>) category.get("ElementTypes");
            for (LinkedHashMap<String, Object> elementType : elementTypes) {
                if (elementTypeId.equals(elementType.get("Id"))) {
                    // A JSON round trip turns the Properties list into a fresh list of
                    // LinkedHashMaps, which the steps below filter, sort and tag in place.
                    List<LinkedHashMap<String, Object>> properties = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString((List<?>) elementType.get("Properties")), LinkedHashMap.class);
                    removeStyleAttributes(properties);
                    // Hide rules are tested against the node's nodeEntity type, even when the
                    // lookup used nodeAp.
                    String fieldType = (String) ((Map<String, Object>) curTreeNode.getData()).get("nodeEntity");
                    removeAttributesByXML(properties, fieldType, parentNodeType);
                    sortByGroup(properties);
                    // Every row is tagged with the node's text and id. The grids show the text,
                    // and the id becomes the Item id under which lock settings are cached.
                    for (LinkedHashMap<String, Object> property : properties) {
                        property.put("elementname", curTreeNode.getText());
                        property.put("elementId", curTreeNode.getId());
                    }
                    return properties;
                }
            }
        }
        // An unknown element type gives an empty list, and the loaders then return without
        // touching the grid.
        return new ArrayList<>(1);
    }

    /**
     * 描述: 移除 "样式" 属性集合
     *
     * @param properties
     *
     * @return void
     */
    private void removeStyleAttributes(List<LinkedHashMap<String, Object>> properties) {
        if (properties.isEmpty()) {
            return;
        }
        // Drops every property whose Group is the literal "样式", the style group named in the
        // method's doc comment.
        properties.removeIf(property -> "样式".equals(property.get("Group")));
    }

    /**
     * 描述: 根据属性的 Hide配置、只读标记和分组过滤属性
     *
     * @param properties
     * @param elementTypeId
     *
     * @return void
     */
    private void removeAttributesByXML(List<LinkedHashMap<String, Object>> properties, String elementTypeId,
                                       String parentNodeType) {
        // The elementTypeId parameter receives the node's nodeEntity type, and parentNodeType
        // receives the parent node's type.
        if (properties.isEmpty()) {
            return;
        }
        //默认只读、不参与扩展控制的属性
        List<String> defaultReadOnly = Arrays.asList("Key", "FieldName", "TableName");
        for (Iterator<LinkedHashMap<String, Object>> iterator = properties.iterator(); iterator.hasNext(); ) {
            LinkedHashMap<String, Object> property = iterator.next();
            boolean isHide = false;
            LinkedHashMap<String, Object> hideRuleXML = (LinkedHashMap<String, Object>) property.get("Hide");
            List<String> types = new ArrayList<>(10);
            Boolean hide = null;
            List<String> fieldTypes = new ArrayList<>(10);
            if (hideRuleXML != null && !hideRuleXML.isEmpty()) {
                types = (List<String>) hideRuleXML.get("types");
                if (hideRuleXML.get("hide") != null) {
                    hide = (Boolean) hideRuleXML.get("hide");
                }
                fieldTypes = (List<String>) hideRuleXML.get("fieldTypes");
            }

            // With both types and fieldTypes, the candidate layout types depend on the parent. An
            // entry-like parent gives EntryFieldAp or CardEntryFieldAp; any other parent gives
            // FieldAp.
            if (types != null && !types.isEmpty() && fieldTypes != null && !fieldTypes.isEmpty()) {
                List<String> list = Arrays.asList("EntryEntity", "SubEntryEntity", "TreeEntryEntity",
                        "EntryAp", "CardEntryAp");
                List<String> list1 = Arrays.asList("EntryFieldAp", "CardEntryFieldAp");
                List<String> list2 = Collections.singletonList("FieldAp");
                List<String> type = list.contains(parentNodeType) ? list1 : list2;
                // hide == false makes the rule a whitelist: the property stays only when a
                // candidate type and the element type both match. Otherwise the rule is a
                // blacklist that hides on a double match.
                if (hide != null && !hide) {
                    // Example: Hide {types:[FieldAp], fieldTypes:[TextField], hide:false} under a
                    // BillEntity parent. A TextField node keeps the property, and a DecimalField
                    // node loses it.
                    isHide = !type.stream().anyMatch(types::contains) || !fieldTypes.contains(elementTypeId);
                } else {
                    isHide = type.stream().anyMatch(types::contains) && fieldTypes.contains(elementTypeId);
                }
            } else if (fieldTypes != null && !fieldTypes.isEmpty()) {
                if (hide != null && !hide) {
                    isHide = !fieldTypes.contains(elementTypeId);
                } else {
                    isHide = fieldTypes.contains(elementTypeId);
                }
            } else {
                // With no type lists, the property is hidden only when hide is explicitly true.
                isHide = hide != null && hide;
            }
            String propertyName = (String) property.get("PropertyName");
            String groupId = (String) property.get("GroupId");
            //未设置分组时归入分组 8
            if (groupId == null) {
                property.put("GroupId", "8");
            }
            boolean readOnly = property.get("ReadOnly") != null && (boolean) property.get("ReadOnly");
            // Read-only, hidden, Key, FieldName or TableName properties and groups 12 to 15 are
            // removed, unless the property is Plugins or Operations.
            if ((readOnly || isHide || defaultReadOnly.contains(propertyName) || "12".equals(groupId) ||
                    "13".equals(groupId) || "14".equals(groupId) || "15".equals(groupId))
                    && !SPECIAL_PROPERTY.contains(propertyName)) {
                //移除
                iterator.remove();
            }
        }
    }

    /**
     * 描述: 属性集合按分组排序
     *
     * @param properties
     *
     * @return void
     */
    private void sortByGroup(List<LinkedHashMap<String, Object>> properties) {
        // GroupId values are compared as strings, so "10" sorts before "2". Collections.sort is
        // stable, so properties keep their domain-model order within a group.
        Collections.sort(properties, new Comparator<LinkedHashMap<String, Object>>() {
            @Override
            public int compare(LinkedHashMap<String, Object> o1, LinkedHashMap<String, Object> o2) {
                String str1 = o1.get("GroupId").toString();
                String str2 = o2.get("GroupId").toString();
                return str1.compareTo(str2);
            }
        });
    }

    /**
     * 描述: tab切换事件
     *
     * @param evt
     *
     * @return void
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Each tab reloads its grid from the metadata and the current caches on every selection,
        // so cached edits show up again after switching tabs.
        String currentTab = (String) evt.getTabKey();
        // The layout tabs use the combo value. It is the entity id for the main layout and a form
        // id for any other layout.
        String layoutId = (String) this.getModel().getValue(COMBO_LAYOUT);
        switch (currentTab) {
            case "field":
                //初始化字段页签
                initFieldTab();
                break;
            case "businessrule":
                //初始化业务规则
                loadBusinessRule();
                break;
            case "businessoper":
                //初始化 业务操作
                loadBusinessOperation();
                break;
            case "operationplugin":
                //初始化 操作插件
                loadOperationPlugin();
                break;
            case "pagerule":
                loadPageRule(layoutId);
                break;
            case "pluginmanage":
                loadPluginManage(layoutId);
                break;
            case "fieldap":
                initFieldApTab(layoutId);
                break;
            default:
                break;
        }
    }

    /**
     * 描述: 将领域模型中获取的元素属性插入到字段分录集合中
     *
     * @param properties
     *
     * @return void
     */
    private void loadEntry(List<LinkedHashMap<String, Object>> properties) {
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        String cache = this.getPageCache().get("fieldExtensibleList_cache");
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        if (cache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        // Same fill rules as loadFieldApEntry, applied to the entity field grid and its columns.
        // An empty list leaves the previous rows in place.
        if (properties.size() == 0) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_FIELD);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_FIELD, properties.size());
        for (int i = 0; i < properties.size(); i++) {
            LinkedHashMap<String, Object> property = properties.get(i);
            String propertyName = (String) property.get("PropertyName");
            String groupId = (String) property.get("GroupId");
            List<String> groupIds = Arrays.asList("2", "3", "7", "8");
            if (!groupIds.contains(groupId)) {
                groupId = "2";
            }
            this.getModel().setValue(ENTRY_GROUP, groupId, i);
            this.getModel().setValue(ENTRY_PROPERTY_NUMBER, propertyName, i);
            this.getModel().setValue(ENTRY_PROPERTY_NAME, property.get("Name"), i);
            this.getModel().setValue(ENTRY_ID, property.get("elementId"), i);
            this.getModel().setValue(ENTRY_ELEMENT_NAME, property.get("elementname"), i);
            String type = "unlock";
            String lockType = (String) property.get("LockType");
            if (StringUtils.isNotBlank(lockType)) {
                type = lockType;
            }
            this.getModel().setValue(ENTRY_EXT_EXPLAIN, type, i);
            //默认的可调控制
            String controlType = "defaults";
            for (Item fieldExtensible : fieldExtensibleList) {
                if (property.get("elementId").equals(fieldExtensible.getId())) {
                    List<Prop> props = fieldExtensible.getProps();
                    for (Prop pc : props) {
                        if (propertyName.equals(pc.getId())) {
                            controlType = pc.getLockType().toString();
                        }
                    }
                }
            }
            // Unmatched properties show "defaults". setFieldExtControl stores nothing for that
            // value, so the cache and the grid agree.
            this.getModel().setValue(ENTRY_EXT_CONTROL_FIELD, controlType, i);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_FIELD);
    }

    /**
     * 描述: 加载业务规则 业务规则分录
     *
     * @return void
     */
    private void loadBusinessRule() {
        // Rule rows show the lock types cached under the first Item, the same one
        // setBizRuleExtControl edits.
        String cache = this.getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        List<Item> lockBusRules = new ArrayList<>(10);
        if (cache != null) {
            lockBusRules = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        //实体标识
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = metadata.getItems();
        List<BizRule> rules = new ArrayList<>(10);
        //根实体规则 在最外层
        for (EntityItem entityItem : entityItems) {
            if (entityItem instanceof EntryEntity) {
                rules.addAll(((EntryEntity) entityItem).getRules());
            }
        }
        List<BizRule> rootEntityRules = metadata.getRootEntity().getRules();
        rules.addAll(rootEntityRules);
        // With no rules at all, the method returns before clearing, so the grid keeps its previous
        // rows.
        if (rules.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_BUSINESS_RULES);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_BUSINESS_RULES, rules.size());
        int i = 0;
        String controlType = "defaults";
        for (BizRule rule : rules) {
            this.getModel().setValue("ruleid", rule.getId(), i);
            this.getModel().setValue("conditiondesc", rule.getPreDescription(), i);
            this.getModel().setValue("ruledesc", rule.getDescription().toString(), i);
            // The rule state is written as the strings "true" or "false", not as a Boolean.
            this.getModel().setValue("rulestate", rule.isEnabled() ? "true" : "false", i);
            this.getModel().setValue("rulecondition", rule.getPreCondition(), i);
            // When the cache has items, each rule takes its type from getPropExtLockType on the
            // first Item. When it does not, every row shows "defaults".
            if (lockBusRules != null && !lockBusRules.isEmpty()) {
                controlType = lockBusRules.get(0).getPropExtLockType(rule.getId());
            }
            this.getModel().setValue(ENTRY_EXT_CONTROL_RULE, controlType, i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_BUSINESS_RULES);
    }

    /**
     * 描述: 加载业务操作分录
     *
     * @return void
     */
    private void loadBusinessOperation() {
        List<Item> lockOperationsRelated = new ArrayList<>(10);
        String cache = this.getPageCache().get("lockOpRelated_cache");
        if (cache != null) {
            lockOperationsRelated = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        //实体标识
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        List<Operation> operations = metadata.getRootEntity().getOperations();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_BUSINESS_OPERATION);
        // Unlike the rule loader, the grid is cleared and refreshed even when there are no
        // operations.
        if (operations.isEmpty()) {
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY_BUSINESS_OPERATION);
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_BUSINESS_OPERATION, operations.size());
        int i = 0;
        for (Operation operation : operations) {
            this.getModel().setValue("operationnumber", operation.getKey(), i);
            this.getModel().setValue("operationname", operation.getName(), i);
            this.getModel().setValue("operationid", operation.getId(), i);
            if (lockOperationsRelated != null && !lockOperationsRelated.isEmpty()) {
                // Only an operation that has a cached Item gets its ten lock columns set from it.
                // Other rows keep the columns' default values.
                for (Item item : lockOperationsRelated) {
                    if (operation.getId().equals(item.getId())) {
                        this.getModel().setValue("parameter", item.getPropExtLockType("parameter"), i);
                        this.getModel().setValue("validation", item.getPropExtLockType("validation"), i);
                        this.getModel().setValue("permission", item.getPropExtLockType("permission"), i);
                        this.getModel().setValue("serverservice", item.getPropExtLockType("serverservice"), i);
                        this.getModel().setValue("operationprompt", item.getPropExtLockType("operationprompt"), i);
                        this.getModel().setValue("writeoperationlog", item.getPropExtLockType("writeoperationlog"), i);
                        this.getModel().setValue("recordoperationreason", item.getPropExtLockType("recordoperationreason"), i);
                        this.getModel().setValue("refreshfieldsafterop", item.getPropExtLockType("refreshfieldsafterop"), i);
                        this.getModel().setValue("network", item.getPropExtLockType("network"), i);
                        this.getModel().setValue("repetition", item.getPropExtLockType("repetition"), i);
                    }
                }
            }
            // The explanation column shows the common lock type that ExtensibleDao returns for
            // "repetition", given the model type and operation type.
            ExtLockTypeEnum lockType = ExtensibleDao.getCommonExtLockType("Operation", metadata.getModelType(), operation.getOperationType(), "repetition");
            this.getModel().setValue("extexplain2", lockType.toString(), i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_BUSINESS_OPERATION);
    }

    /**
     * 描述: 加载操作插件页签下的 操作插件分录
     *
     * @return void
     */
    private void loadOperationPlugin() {
        // Map keys have the form "name,key,id". The order of rows follows HashMap iteration, not
        // the order of operations in the metadata.
        Map<String, List<Plugin>> plugins = getOperationPlugins();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_OPERATION_PLUGINS);
        if (plugins.size() > 0) {
            int i = 0;
            for (Map.Entry<String, List<Plugin>> entry : plugins.entrySet()) {
                List<Plugin> pluginList = entry.getValue();
                for (Plugin plugin : pluginList) {
                    // One row is created per plugin, since several plugins of one operation each
                    // get their own row.
                    this.getModel().createNewEntryRow(ENTRY_ENTITY_OPERATION_PLUGINS);
                    String[] key = entry.getKey().split(",");
                    // Example: the key "Save,save,123" gives reference "Save(save)" and
                    // operationid2 "123".
                    this.getModel().setValue("reference", key[0] + "(" + key[1] + ")", i);
                    // The short name is the text after the last dot. A class name without a dot is
                    // shown whole, since lastIndexOf gives -1 and the substring starts at 0.
                    this.getModel().setValue("pluginname", plugin.getClassName().substring(plugin.getClassName().lastIndexOf(".") + 1), i);
                    this.getModel().setValue("pluginclass", plugin.getClassName(), i);
                    this.getModel().setValue("operationid2", key[2], i);
                    i++;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_OPERATION_PLUGINS);
    }

    /**
     * Fills the page-rule grid for one layout and shows the lock type cached for each rule under
     * that layout's Item.
     */
    private void loadPageRule(String layoutId) {
        List<Item> lockPageRules = new ArrayList<>(10);
        String cache = this.getPageCache().get(LOCK_PAGE_RULES_CACHE);
        if (cache != null) {
            lockPageRules = SerializationUtils.fromJsonStringToList(cache,Item.class);
        }
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
        String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        String mainEntityPkId = this.getPageCache().get("mainEntity_pkId");
        //如果是主界面
        if (layoutId.equals(mainEntityPkId)) {
            metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        } else if (layoutId.equals(entityId)) {
            layoutId = mainEntityPkId;
        }
        List<ControlAp<?>> formItems = metadata.getItems();
        List<BizRule> rules = new ArrayList<>(10);
        //根实体规则 在最外层
        for (ControlAp<?> formItem : formItems) {
            if (formItem instanceof EntryAp) {
                rules.addAll(((EntryAp) formItem).getRules());
            } else if (formItem instanceof ListGridViewAp) {
                rules.addAll(((ListGridViewAp) formItem).getClientRules());
            } else if (formItem instanceof CardEntryRowAp) {
                rules.addAll(((CardEntryRowAp) formItem).getClientRules());
            } else if (formItem instanceof CardRowPanelAp) {
                rules.addAll(((CardRowPanelAp) formItem).getClientRules());
            }
        }
        List<FormRule> rootFormRules = metadata.getRootAp().getRules();
        rules.addAll(rootFormRules);
        // With no rules, the grid is cleared and refreshed. Rows from a previous layout do not
        // carry over.
        if (rules.isEmpty()) {
            this.getModel().deleteEntryData(ENTRY_ENTITY_PAGE_RULES);
            this.getView().updateView(ENTRY_ENTITY_PAGE_RULES);
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_PAGE_RULES);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_PAGE_RULES, rules.size());
        int i = 0;
        String controlType = "defaults";
        for (BizRule rule : rules) {
            this.getModel().setValue("conditiondesc2", rule.getPreDescription(), i);
            this.getModel().setValue("ruledesc2", rule.getDescription() == null ? "" : rule.getDescription().toString(), i);
            this.getModel().setValue("rulestate2", rule.isEnabled() ? "true" : "false", i);
            this.getModel().setValue("ruleid2", rule.getId(), i);
            this.getModel().setValue("rulecondition2", rule.getPreCondition(), i);

            // Rows take the lock type for the rule from the Item of this layout. If no Item
            // matches, every row shows "defaults".
            if (lockPageRules != null && !lockPageRules.isEmpty()) {
                for (Item item : lockPageRules) {
                    if (layoutId.equals(item.getId())) {
                        controlType = item.getPropExtLockType(rule.getId());
                    }
                }
            }
            this.getModel().setValue("extcontrolrule3", controlType, i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_PAGE_RULES);
    }

    /**
     * Lists the form root's plugins for the chosen layout. With none, it returns early and the
     * grid keeps its previous rows.
     */
    private void loadPluginManage(String layoutId) {
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
        List<Plugin> plugins = metadata.getRootAp().getPlugins();
        if (plugins.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_PLUGINS);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_PLUGINS, plugins.size());
        int i = 0;
        for (Plugin plugin : plugins) {
            String pluginClassName = plugin.getClassName();
            // The short plugin name is the text after the last dot of the class name.
            this.getModel().setValue("pluginname2", pluginClassName.substring(pluginClassName.lastIndexOf(".") + 1), i);
            this.getModel().setValue("pluginclass2", plugin.getClassName(), i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_PLUGINS);
    }

    /**
     * 描述: 获取单据操作插件
     *
     * @return java.util.Map
     */
    private Map<String, List<Plugin>> getOperationPlugins() {
        // Only operations with at least one plugin get an entry. The key "name,key,id" is split
        // again by loadOperationPlugin.
        String id = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        Map<String, List<Plugin>> pluginMap = new HashMap<>(16);
        List<Operation> operations = metadata.getRootEntity().getOperations();
        if (operations == null || operations.isEmpty()) {
            return pluginMap;
        }
        for (Operation op : operations) {
            List<Plugin> pluginList = op.getPlugins();
            if (pluginList.size() > 0) {
                String s = op.getName().toString();
                String key = op.getKey();
                String operationId = op.getId();
                pluginMap.put(s + "," + key + "," + operationId, pluginList);
            }
        }
        return pluginMap;
    }

    // 实体界面基类 成套保存
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta) {
        // Returns null, so the extension settings are written only by the overload that also
        // receives formMeta.
        return null;
    }

    // 界面/列表 成套保存时，需要回写数据至提交数据包
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta, Map<String, Object> formMeta) {
        // The returned map stays empty. The results are written directly into the entityMeta and
        // formMeta maps passed in.
        Map<String, Object> result = new HashMap<>(16);

        // All four caches are read at save time, so any change made through the handlers is saved
        // even if its grid was never reopened.
        String fieldCache = this.getPageCache().get(FIELD_EXTENSIBLE_LIST_CACHE);
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        if (fieldCache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(fieldCache,Item.class);
        }

        String busRulesCache = this.getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        List<Item> lockBusRules = new ArrayList<>(10);
        if (busRulesCache != null) {
            lockBusRules = SerializationUtils.fromJsonStringToList(busRulesCache,Item.class);
        }

        String pageRulesCache = this.getPageCache().get(LOCK_PAGE_RULES_CACHE);
        List<Item> lockPageRules = new ArrayList<>(10);
        if (pageRulesCache != null) {
            lockPageRules = SerializationUtils.fromJsonStringToList(pageRulesCache,Item.class);
        }

        String opnCache = this.getPageCache().get(LOCK_OPERATION_RELATED_CACHE);
        List<Item> lockOpnList = new ArrayList<>(10);
        if (opnCache != null) {
            lockOpnList = SerializationUtils.fromJsonStringToList(opnCache,Item.class);
        }
        // Entity ExtElements are built in the order Field, BizRule, Operation, and each is added
        // only when its list is non-empty.
        List<ExtElement> bizExtElements = new ArrayList<>(10);
        if (!fieldExtensibleList.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("Field");
            extElement.setItems(fieldExtensibleList);
            bizExtElements.add(extElement);
        }
        if (!lockBusRules.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("BizRule");
            extElement.setItems(lockBusRules);
            bizExtElements.add(extElement);
        }
        if (!lockOpnList.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("Operation");
            extElement.setItems(lockOpnList);
            bizExtElements.add(extElement);
        }
        if (!bizExtElements.isEmpty()) {
            // A JSON round trip turns the ExtElement objects into plain lists and maps for the
            // metadata map. When nothing remains, an explicit null is written.
            entityMeta.put("ExtElements", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(bizExtElements),List.class));
        }else {
            entityMeta.put("ExtElements", null);
        }

        // Page-rule settings go to the form metadata under the type FormRule, matching where
        // initBusObjExtensible read them.
        List<ExtElement> formExtElements = new ArrayList<>(10);
        if (!lockPageRules.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("FormRule");
            extElement.setItems(lockPageRules);
            formExtElements.add(extElement);
        }
        if (!formExtElements.isEmpty()) {
            formMeta.put("ExtElements", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(formExtElements),List.class));
        }else {
            formMeta.put("ExtElements", null);
        }
        boolean enableGlobalExtLimits = (boolean) this.getModel().getValue(ENABLE_GLOBAL_EXT_LIMITS);
        // false is written as null, so the flag is stored only when it is enabled, in both the
        // entity and the form metadata.
        entityMeta.put("EnableGlobalExtLimits", enableGlobalExtLimits ? true : null);
        formMeta.put("EnableGlobalExtLimits", enableGlobalExtLimits ? true : null);
        return result;
    }

    @Override
    public boolean entityMetadataChanged() {
        // After a metadata change, the header, field tree, operations, rules and plugin grids are
        // rebuilt. The caches are not reseeded, so unsaved lock edits remain.
        this.initBasicInformation();
        this.initFieldTab();
        this.loadBusinessOperation();
        this.loadBusinessRule();
        this.loadOperationPlugin();
        return true;
    }

    /**
     * 描述: 树节点搜索事件
     *
     * @param evt
     *
     * @return void
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // The default is the entity tree. The layout search box switches the search to the layout
        // tree.
        String treeKey = "treeviewap";
        Search search = (Search) evt.getSource();
        if ("searchap1".equals(search.getKey())) {
            treeKey = "treeviewap1";
        }
        doSearch(evt.getText(), treeKey);
    }

    /**
     * 描述: 根据检索内容在树中搜索匹配的节点
     * 存储搜索内容的节点，存储 检索值的次数
     *
     * @param searchText
     * @param treeKey
     *
     * @return void
     */
    private void doSearch(String searchText, String treeKey) {
        // Searches the cached tree, which is whichever tree was built last. Matching is a
        // case-sensitive substring test on the node text "name(key)".
        String treeNode_cache = this.getPageCache().get("treeNode_cache");
        TreeNode root = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
        TreeView treeView = (TreeView) this.getView().getControl(treeKey);
        String searchTextFormCache = this.getPageCache().get("searchText");
        String searchTextTimeString = this.getPageCache().get("searchText_time");
        int searchTextTime = 1;
        // searchText_time is the index of the next match to show. It starts at 1 because a new
        // search shows match 0 itself.
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        //获取树全部节点
        List<TreeNode> allNode = new ArrayList<>();
        iteratorNode(root, allNode);

        // Repeating the same text steps through the cached matches. Example: with 3 matches, the
        // shown indices are 0, 1, 2, then 0 again, and the counter wraps back to 1.
        if (searchText.equals(searchTextFormCache)) {
            //再次搜索同一内容，跳转到下一个匹配节点
            String searchDataString = this.getPageCache().get("searchData");
            List<TreeNode> listFormCache = null;
            if (searchDataString != null) {
                listFormCache = SerializationUtils.fromJsonStringToList(searchDataString,TreeNode.class);
                if (!listFormCache.isEmpty()) {
                    if (listFormCache.size() > searchTextTime) {
                        TreeNode focusNode = listFormCache.get(searchTextTime);
                        treeView.focusNode(focusNode);
                        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId());
                        // The built event selects the node through treeNodeClick, which resolves
                        // the tree from the cached currentTreeViewKey.
                        treeNodeClick(treeNodeEvent);
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        TreeNode focusNode = listFormCache.get(0);
                        treeView.focusNode(focusNode);
                        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId());
                        treeNodeClick(treeNodeEvent);
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", "1");
                    }
                }
            }
        } else {
            List<TreeNode> list = new ArrayList<>();
            for (TreeNode node : allNode) {
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            // A search with no matches shows a tip and leaves the cached search state unchanged.
            if (list.isEmpty()) {
                //不存在相关数据时，提示
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据。",
                        "BusinessObjExtensiblePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), searchText));
            } else {
                //改变树的焦点，即跳转到第一条搜索节点
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                TreeNodeEvent treeNodeEvent = new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId());
                treeNodeClick(treeNodeEvent);
                treeView.expand(focusNode.getParentid());
                // Text, counter and match list are cached only when something matched, so the next
                // identical search continues from index 1.
                this.getPageCache().put("searchText", searchText);
                this.getPageCache().put("searchText_time", String.valueOf(1));
                this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * 描述: 遍历树，获取所有节点
     *
     * @param root
     * @param allNode
     *
     * @return void
     */
    private void iteratorNode(TreeNode root, List<TreeNode> allNode) {
        // Collects the descendants of root, not root itself. Each node's whole child list is added
        // before descending, so root children A, B with A1 under A give [A, B, A1].
        if (root == null) {
            return;
        }
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            allNode.addAll(children);
            for (TreeNode node : children) {
                iteratorNode(node, allNode);
            }
        }

    }

    /**
     * The operations "donothing" and "donothing1" copy the lock type of the clicked row to every
     * later row that passes the grid filter, in the entity or layout grid respectively.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        //将当前行的扩展控制值应用到其后的过滤行
        String entryKey = ENTRY_ENTITY_FIELD;
        String controlKey = ENTRY_EXT_CONTROL_FIELD;
        if ("donothing1".equals(e.getOperateKey())) {
            entryKey = ENTRY_ENTITY_FIELD_1;
            controlKey = ENTRY_EXT_CONTROL_FIELD_1;
        }
        if ("donothing".equals(e.getOperateKey()) || "donothing1".equals(e.getOperateKey())) {
            DynamicObjectCollection objects = this.getModel().getEntryEntity(entryKey);
            int filterEntryRowCount = this.getModel().getFilterEntryRowCount(entryKey);
            // Only the rows currently passing the grid filter are fetched, so rows filtered out
            // keep their values.
            DynamicObject[] filterEntryRows = this.getModel().getFilterEntryRows(entryKey, 0, filterEntryRowCount);
            String rowObj = this.getPageCache().get("currentRow");
            if (StringUtils.isNotBlank(rowObj)) {
                int row = Integer.parseInt(rowObj);
                // currentRow indexes the full entry collection, and it is cleared whenever a grid
                // rebinds, so it cannot point into a stale list.
                String controlType = objects.get(row).getString(controlKey);
                for (DynamicObject dy : filterEntryRows) {
                    // Seq is 1-based. Example: with currentRow 3 and filtered Seq values 2, 5 and
                    // 7, indices 4 and 6 are updated and index 1 is skipped.
                    int dyRow = (int) dy.get("Seq") - 1;
                    if (dyRow >= row) {
                        // Each setValue fires propertyChanged, which writes the new lock type for
                        // that row into the field cache.
                        this.getModel().setValue(controlKey, controlType, dyRow);
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。",
                        "BusinessObjExtensiblePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 描述: 获取当前点击的业务属性行号，用于 应用于当前行 操作
     *
     * @param evt
     *
     * @return void
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A single cache key serves both grids, so it holds the last row clicked in either of
        // them.
        int row = evt.getRow();
        this.getPageCache().put("currentRow", String.valueOf(row));
    }

    /**
     * 描述: 数据刷新后清除当前选中行缓存
     *
     * @param e
     *
     * @return void
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Not marked @Override, but it carries the EntryGridBindDataListener callback that
        // initialize registers for both field grids.
        this.getPageCache().remove("currentRow");
    }

    /**
     * Fetches the design domain model for the current model type and parses it into a fresh map on
     * every call. KEY_MODEL_TYPE must already be set by initBasicInformation.
     */
    private Map<String, Object> getExtControlDomainModel() {
        DesignMetadataServiceImpl dms = new DesignMetadataServiceImpl();
        String entityCache = dms.getDomainModelExt((String) this.getModel().getValue(KEY_MODEL_TYPE));
        return SerializationUtils.fromJsonString(entityCache, Map.class);
    }
}
