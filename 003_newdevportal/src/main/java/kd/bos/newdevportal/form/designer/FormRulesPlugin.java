/*
 * Drives the rules tab of a form designer, where rules are edited per node of a tree built from
 * the form metadata. The tree, with each node's rules as serialized maps, is kept as JSON in the
 * page cache, next to the id of the node whose rules are currently in the grids. The rule grid
 * holds one rule per row, and each row stores its true and false actions as JSON text that is
 * expanded into the two action grids when the row is selected. Edits to actions and preconditions
 * go through modal forms; their close callbacks carry action ids such as "trueupdate&2" and write
 * results back. Before a tab close, switch or merge, the grid is validated and the whole tree is
 * flattened into property-setting data.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFlexPanelAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.ClientRule;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.designer.rules.BusinessRulesPlugin;

/**
 * Handles toolbar item clicks, button clicks, row clicks on the three grids and tree node clicks;
 * initialize registers all of these listeners.
 */
public class FormRulesPlugin extends AbstractFormDesignerTabPlugin implements ClickListener, RowClickEventListener,
    HyperLinkClickListener, TreeNodeClickListener {

    private final static Log log = LogFactory.getLog(BusinessRulesPlugin.class);
    /**
     * Key of the rule grid; its rows carry type, description, precondition, enabled and the two
     * action lists as JSON strings.
     */
    private static final String KEY_ENTITY = "entryentity";
    /**
     * Key of the grid that shows the true actions of the selected rule row.
     */
    private static final String KEY_TUREENTRY = "trueentryentity";
    /**
     * Key of the false action grid; some layouts lack it, so code that uses it first checks
     * isEntryGridExist or the model's properties.
     */
    private static final String KEY_FALSEENTRY = "falseentryentity";
    private static final String KEY_TRUEADD = "trueadd";
    private static final String KEY_TRUEUPDATE = "trueupdate";
    private static final String KEY_FALSEADD = "falseadd";
    private static final String KEY_FALSEUPDATE = "falseupdate";
    /**
     * Serves as a button key, a field key and a callback action id prefix: clicking it opens the
     * precondition designer, and an action id beginning with it carries the edited row index after
     * "&".
     */
    private static final String KEY_PRE_DESCRIPTION = "predescription";

    private static final String VALUE = "value";
    /**
     * Lower-case KEY_ constants name fields in the grid model, while the capitalized PROP_
     * constants name the matching keys in serialized rule maps, for example "description" in a row
     * and "Description" in the map.
     */
    private static final String KEY_DESCRIPTION = "description";
    private static final String PROP_DESCRIPTION = "Description";
    private static final String KEY_PRECONDITION = "precondition";
    private static final String PROP_PRE_DESCRIPTION = "PreDescription";
    private static final String KEY_ENABLED = "enabled";
    private static final String PROP_ENABLED = "Enabled";
    private static final String KEY_TRUEACTIONS = "trueactions";
    private static final String PROP_TRUEACTIONS = "TrueActions";
    private static final String KEY_FALSEACTIONS = "falseactions";
    private static final String PROP_FALSEACTIONS = "FalseActions";
    private static final String CONTEXT = "context";

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final String META_TYPE = "metaType";
    private static final String EXPRESSION = "Expression";
    /**
     * Tip text loaded under resource key FormRulesPlugin_5 and shown whenever an action needs a
     * selected row and none is available.
     */
    private static final String STRING = "请先选择规则";
    private static final String RULES_PLUGIN_1 = "RulesPlugin_1";

    /**
     * Field names in the true action grid rows: the action type id, its description, its raw JSON
     * and its raise-event type.
     */
    private static final String TRUE_RULE_ID = "trueruleid";
    private static final String TRUE_RULE_NAME = "truerulename";
    private static final String TRUE_EXPRESSION = "trueexpression";
    private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";
    private static final String RAISE_EVENT_TYPE = "RaiseEventType";

    /**
     * The same four field names for the false action grid.
     */
    private static final String FALSE_RULE_NAME = "falserulename";
    private static final String FALSE_RULE_ID = "falseruleid";
    private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";
    private static final String FALSE_EXPRESSION = "falseexpression";

    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_TYPE = "type";
    /**
     * Page cache key for the id of the tree node whose rules are loaded in the rule grid;
     * treeNodeClick and getTabPageData use it to write the grid back into that node.
     */
    private static final String KEY_CURRNODEID = "currNodeId";
    /**
     * Page cache key for the JSON of the whole rule tree, written by updateRootNode, treeNodeClick
     * and getTabPageData.
     */
    private static final String CACHEKEY_TREENODE = "nodecachekey";

    private static final String KEY_RULEROOLBAR = "ruletoolbar";
    private static final String KEY_TRUEACTIONTOOLBAR = "trueactiontoolbar";
    private static final String KEY_FALSEACTIONTOOLBAR = "falseactiontoolbar";

    /**
     * Memo of the tree deserialized from the page cache for the current request; updateRootNode
     * clears it so the next read picks up the new JSON.
     */
    private TreeNode root;

    /**
     * Registers row click and hyperlink listeners on a grid; it assumes the grid exists, so
     * optional grids must be checked first.
     */
    private void addEntryGridRowClickListener(String entryKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
    }

    private boolean isEntryGridExist(String entryKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        return entryGrid != null;
    }

    @Override
    public void initialize() {
        this.addClickListeners("add", "update", "delete", "up", "down", "save", "detail", "trueadd",
            "truedelete", "trueupdate", "falseadd", "falsedelete", "falseupdate",
            KEY_PRE_DESCRIPTION);
        addEntryGridRowClickListener(KEY_ENTITY);
        addEntryGridRowClickListener(KEY_TUREENTRY);
        if (isEntryGridExist(KEY_FALSEENTRY)) {
            addEntryGridRowClickListener(KEY_FALSEENTRY);
        }
        this.addItemClickListeners(KEY_RULEROOLBAR, KEY_TRUEACTIONTOOLBAR, KEY_FALSEACTIONTOOLBAR);
        TreeView tView = this.getControl(KEY_TREEVIEW);
        tView.addTreeNodeClickListener(this);
    }

    /**
     * Builds the parameters that the rule editor forms need and, as a side effect, caches a
     * PropertyEvent for PropertyEditHelper. The item comes from the cached current node id, or
     * from the form's root ap before any node is chosen. The property edited is "ClientRules" by
     * default and "Rules" for entry and form aps. entityItemId becomes the entry id of an EntryAp
     * or, for a card entry row, of the nearest EntryAp above it.
     */
    private Map<String, Object> getCustomParams() {
        Map<String, Object> customParams = new HashMap<>();
        FormMetadata formMetadata = this.getFormMeta();
        MetadataSerializer ser = new MetadataSerializer(formMetadata.getModelType());
        DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
        // The serializer writes names under the zh_CN locale and includes inheritance flags in the
        // output maps.
        binder.setLCId("zh_CN");
        binder.setWriteInheritFlag(true);
        Map<String, Object> data = ser.serializeToMap(formMetadata);
        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("Items");
        // Before any tree node has been recorded in the cache, the form's root ap id stands in for
        // the current item.
        String itemId = this.getPageCache().get(KEY_CURRNODEID) == null
            ? formMetadata.getRootAp().getId()
            : this.getPageCache().get(KEY_CURRNODEID);
        Map<String, Object> item = ser.serializeToMap(formMetadata.getItem(itemId));
        String entityItemId = itemId;
        ControlAp controlAp = this.getFormMeta().getItem(itemId);
        customParams.put("includeParentEntity", "true");
        String propertyName = "ClientRules";
        if (controlAp instanceof EntryAp) {
            propertyName = "Rules";
            entityItemId = ((EntryAp) controlAp).getEntryId();
        } else if (controlAp instanceof FormAp) {
            propertyName = "Rules";
        } else if (controlAp instanceof CardEntryRowAp) {
            EntryAp parent = null;
            String parentId = controlAp.getParentId();
            customParams.put("includeParentEntity", "true");
            // Walks up the parent chain until an EntryAp turns up; a parent id that no item
            // resolves to is set blank, which ends the loop without a match.
            while (parent == null && StringUtils.isNotBlank(parentId)) {
                ControlAp p = this.getFormMeta().getItem(parentId);
                if (p instanceof EntryAp) {
                    parent = (EntryAp) p;
                    break;
                }
                if (p != null) {
                    parentId = p.getParentId();
                } else {
                    parentId = "";
                }
            }
            // When no EntryAp ancestor exists, entityItemId keeps the row's own item id.
            if (parent != null) {
                entityItemId = parent.getEntryId();
            }
        }
        customParams.put("itemId", itemId);
        customParams.put("entityItemId", entityItemId);
        customParams.put("designerPageId", this.getView().getPageId());
        customParams.put("modelType", formMetadata.getModelType());
        customParams.put(META_TYPE, "formmeta");
        // The context list has three elements in this order: the form's serialized items, the
        // entity's serialized items, and a one-element list holding the current item.
        // attachParameter reads element 0 as the context and takes Id and _Type_ from the first
        // map of the last element.
        List<Object> contextvalue = new ArrayList<>();
        contextvalue.add(items);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) ser
            .serializeToMap(this.getEntityMeta(this.getView().getFormShowParameter())).get("Items");
        contextvalue.add(entityItems);
        List<Object> contextItem = new ArrayList<>();
        contextItem.add(item);
        contextvalue.add(contextItem);
        customParams.put(CONTEXT, contextvalue);

        customParams.put("isproformdesign", "true");
        // proFormStr and proEntityStr pass the form item list and the entity item list as JSON
        // strings beside the structured context.
        Object formItems =
            this.getFormItemMetaList(this.getView().getFormShowParameter(), "formmeta");
        customParams.put("proFormStr", SerializationUtils.toJsonString(formItems));
        customParams.put("proEntityStr", SerializationUtils.toJsonString((List<Map<String, Object>>) ser
            .serializeToMap(this.getEntityMeta(this.getView().getFormShowParameter())).get("Items")));
        String metaType = this.getFormModelType(this.getView().getFormShowParameter());
        // This map, with the same context and the form id, becomes the payload of the
        // PropertyEvent that PropertyEditHelper caches against this view.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("context", contextvalue);
        Map<String, Object> formParams = new LinkedHashMap<>(3);
        formParams.put("formId", this.getView().getFormShowParameter().getFormId());
        map.put("form", formParams);
        PropertyEvent propertyEvent = new PropertyEvent(this, itemId, metaType, propertyName, map);
        PropertyEditHelper.cachePropEventParam(this.getView(), propertyEvent);
        return customParams;
    }

    /**
     * Returns the memoized tree if present, else deserializes it from the page cache; null means
     * initEntityTree found no root for this metadata type.
     */
    private TreeNode getRootTreeNode() {
        if (this.root != null) {
            return this.root;
        }
        String rootNodeStr = this.getPageCache().get(CACHEKEY_TREENODE);
        if (rootNodeStr == null) {
            return null;
        }

        this.root = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        return this.root;
    }

    /**
     * Stores the tree as JSON and drops the memo, so later reads in this request deserialize the
     * stored version instead of a stale object.
     */
    private void updateRootNode(TreeNode root) {
        this.getPageCache().put(CACHEKEY_TREENODE, SerializationUtils.toJsonString(root));
        this.root = null;
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.getPageCache().put("designerPageId", this.getView().getPageId());
        this.getPageCache().put("modelType", this.getFormModelType(this.getView().getFormShowParameter()));
        this.initEntityTree();
        this.renderRules(this.getRootTreeNode());
    }

    @SuppressWarnings("unchecked")
    private void renderRules(TreeNode root) {

        if (root == null) {
            this.getView().setEnable(Boolean.valueOf(false), "splitpanelap", "splitpanelap1");
            this.getView().setVisible(false, KEY_RULEROOLBAR, KEY_TRUEACTIONTOOLBAR, KEY_FALSEACTIONTOOLBAR);
            return;
        } else {
            this.getView().setEnable(Boolean.valueOf(true), "splitpanelap", "splitpanelap1");
            this.getView().setVisible(true, KEY_RULEROOLBAR, KEY_TRUEACTIONTOOLBAR, KEY_FALSEACTIONTOOLBAR);
        }

        // The node data is the list of serialized rule maps that initEntityTree or a grid
        // write-back stored on this node.
        List<Map<String, Object>> value = (List<Map<String, Object>>) root.getData();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTITY);
        rows.clear();
        DynamicObjectCollection trueRows = this.getModel().getEntryEntity(KEY_TUREENTRY);
        trueRows.clear();
        DynamicObjectCollection falseRows = this.getModel().getEntryEntity(KEY_FALSEENTRY);
        falseRows.clear();

        this.getModel().deleteEntryData(KEY_ENTITY);
        this.getModel().deleteEntryData(KEY_TUREENTRY);
        this.getModel().deleteEntryData(KEY_FALSEENTRY);

        String itemId = root.getId();
        ControlAp ctl = this.getFormMeta().getItem(itemId);

        // Card entry rows, card entry flex panels and list grid views show the id column and hide
        // the false actions, precondition and description; other nodes show those and hide the id.
        if (ctl instanceof CardEntryRowAp || ctl instanceof CardEntryFlexPanelAp
            || ctl instanceof ListGridViewAp) {
            this.getView().setVisible(true, "id");
            this.getView().setVisible(false, "falseactionflex", "precondition", KEY_DESCRIPTION);
        } else {
            this.getView().setVisible(true, "falseactionflex", "precondition", "enabled", KEY_DESCRIPTION);
            this.getView().setVisible(false, "id");
        }
        // A node without rules leaves the grids empty and skips loading the action grids.
        if (StringUtils.isBlank(value) || value.isEmpty()) {
            return;
        }
        // Properties of the rule grid's row type tell which optional columns (description,
        // enabled) this layout has.
        DataEntityPropertyCollection properties =
            this.getModel().getEntryEntity(KEY_ENTITY).getDynamicObjectType().getProperties();

        for (Map<String, Object> rule : value) {
            int rowKey = this.getModel().createNewEntryRow(KEY_ENTITY);
            // The id column exists only in some layouts; when it does, the rule's Id is kept so it
            // survives a round trip through getDetailPageRules.
            if (this.getModel().getProperty("id") != null) {
                this.getModel().setValue("id", rule.get("Id"), rowKey);
            }

            this.getModel().setValue("type", rule.get("_Type_"), rowKey);

            if (properties.get(KEY_DESCRIPTION) != null) {
                this.getModel().setValue(KEY_DESCRIPTION, rule.get(PROP_DESCRIPTION), rowKey);
            }
            this.getModel().setValue(KEY_PRECONDITION, rule.get("PreCondition"), rowKey);
            this.getModel().setValue(KEY_PRE_DESCRIPTION, rule.get(PROP_PRE_DESCRIPTION), rowKey);
            // A rule without an Enabled value shows as enabled, matching the default in
            // getDetailPageRules and getRuleAlias.
            if (properties.get(KEY_ENABLED) != null) {
                this.getModel().setValue(KEY_ENABLED,
                    rule.get(PROP_ENABLED) == null ? Boolean.valueOf(true) : rule.get(PROP_ENABLED), rowKey);
            }
            // Action lists are stored on the row as JSON text, and a rule without actions gets
            // "[]", so later parsing in selRowEvent and createConditionData has a value to read.
            this.getModel().setValue(KEY_TRUEACTIONS,
                rule.get(PROP_TRUEACTIONS) == null ? "[]" : SerializationUtils.toJsonString(rule.get(PROP_TRUEACTIONS)),
                rowKey);
            // False actions are written only when the form's data entity type has a
            // falseentryentity property.
            if (this.getModel().getDataEntityType().getProperties().get(KEY_FALSEENTRY) != null) {
                this.getModel().setValue(KEY_FALSEACTIONS,
                    rule.get(PROP_FALSEACTIONS) == null ? "[]"
                        : SerializationUtils.toJsonString(rule.get(PROP_FALSEACTIONS)),
                    rowKey);
            }

        }
        EntryGrid grid = this.getControl("entryentity");
        // A focus row of -1 (no focus) is clamped to 0; for example, a freshly rendered grid with
        // three rules loads the actions of the first rule.
        int currentRow = grid.getEntryState().getFocusRow();
        if (currentRow <= 0) {
            currentRow = 0;
        }
        // FalseActions is added only when the false entry exists, which is the same test
        // createConditionData uses before reading it.
        Map<String, Object> map = new HashMap<>();
        IDataModel model = this.getModel();
        map.put(PROP_TRUEACTIONS, model.getValue(KEY_TRUEACTIONS, currentRow));
        if (this.getModel().getDataEntityType().getProperties().get(KEY_FALSEENTRY) != null) {
            map.put(PROP_FALSEACTIONS, model.getValue(KEY_FALSEACTIONS, currentRow));
        }
        this.createConditionData(map);
        this.getView().updateView();
    }

    @Override
    public void afterBindData(final EventObject e) {
        // 绑完数据后选中焦点行，无焦点行时默认选中第一行
        EntryGrid grid = this.getControl("entryentity");
        int currentRow = grid.getEntryState().getFocusRow();
        if (currentRow <= 0) {
            currentRow = 0;
            int[] selectRow = new int[] {currentRow};
            grid.selectRows(selectRow, currentRow);
        } else {
            int[] selectRow = new int[] {currentRow};
            grid.selectRows(selectRow, currentRow);
        }

    }

    @SuppressWarnings("unchecked")
    private TreeNode initEntityTree() {
        FormMetadata formMetadata = this.getFormMeta();
        TreeNode root = null;
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(BizRule.class));
        // The serializer is given the BizRule type so every FormRule and ClientRule can be turned
        // into a plain map for the node data.
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        String metaTypeId = this.getMetaViewId();
        if ("formmeta".equals(metaTypeId)) {
            root = new TreeNode("", formMetadata.getRootAp().getId(), formMetadata.getRootAp().getName().toString());
            root.setIsOpened(true);
            List<FormRule> rootApRules = formMetadata.getRootAp().getRules();
            if (rootApRules != null) {
                List<Map<String, Object>> rootRules = new ArrayList<>(rootApRules.size());
                for (BizRule rule : rootApRules) {
                    rootRules.add(ser.serializeToMap(rule, null));
                }
                root.setData(rootRules);
            }
            // Card entry rows are collected first and attached after the loop, because their
            // parent entry node has to exist under the root before it can be found.
            List<String> cardEntryRowIds = new ArrayList<>(3);
            for (ControlAp<?> item : formMetadata.getItems()) {
                if (item instanceof FormAp) {
                    continue;
                } else if (item instanceof EntryAp) {
                    String id = item.getId();
                    TreeNode childrenNode = new TreeNode();
                    childrenNode.setId(id);
                    childrenNode.setText(item.getName().toString());
                    root.addChild(childrenNode);
                    List<FormRule> rules = ((EntryAp) item).getRules();
                    if (rules != null) {
                        List<Map<String, Object>> childRules = new ArrayList<>(rules.size());

                        for (BizRule rule : rules) {
                            childRules.add(ser.serializeToMap(rule, null));
                        }
                        childrenNode.setData(childRules);
                    }
                } else if (item instanceof CardEntryRowAp) {
                    cardEntryRowIds.add(item.getId());
                }
            }
            // The index is rebuilt before the lookups by id below, which resolve each row and its
            // ancestors.
            formMetadata.createIndex();
            for (String rowId : cardEntryRowIds) {
                CardEntryRowAp rowAp = (CardEntryRowAp) formMetadata.getItem(rowId);
                TreeNode childrenNode = new TreeNode();
                childrenNode.setId(rowId);
                childrenNode.setText(rowAp.getName().toString());
                List<ClientRule> rules = rowAp.getClientRules();
                if (rules != null) {
                    List<Map<String, Object>> childRules = new ArrayList<>(rules.size());
                    for (BizRule rule : rules) {
                        childRules.add(ser.serializeToMap(rule, null));
                    }
                    childrenNode.setData(childRules);
                }
                ControlAp<?> parent = formMetadata.getItem(rowAp.getParentId());
                String entryId = null;
                // Climbs from the row's parent until an EntryAp is found; if none is found,
                // entryId stays null.
                while (parent != null) {
                    if (parent instanceof EntryAp) {
                        entryId = parent.getId();
                        break;
                    } else {
                        parent = formMetadata.getItem(parent.getParentId());
                    }
                }
                // Looks up the entry node at most five levels deep; entry nodes are direct
                // children of the root, so they fall within that depth.
                TreeNode parentNode = root.getTreeNode(entryId, 5);
                List<TreeNode> childs =
                    parentNode.getChildren() == null ? new ArrayList<TreeNode>(3) : parentNode.getChildren();
                childs.add(childrenNode);
                parentNode.setChildren(childs);
            }

        } else if ("listmeta".equals(metaTypeId)) {
            for (ControlAp<?> ctl : formMetadata.getItems()) {
                if (ctl instanceof ListGridViewAp) {
                    root = new TreeNode("", ctl.getId(), ctl.getName().toString());
                    root.setIsOpened(true);
                    List<ClientRule> rootApRules = ((ListGridViewAp) ctl).getClientRules();
                    if (rootApRules != null) {
                        List<Map<String, Object>> rootRules = new ArrayList<>(rootApRules.size());
                        for (BizRule rule : rootApRules) {
                            rootRules.add(ser.serializeToMap(rule, null));
                        }
                        root.setData(rootRules);
                    }
                    break;
                }
            }

        }
        // Returns before touching the view when the view id is neither formmeta nor listmeta, or
        // no list grid view exists.
        if (root == null) {
            return null;
        }
        // Replaces all tree nodes with the new root, records the root as the current node, stores
        // the tree and focuses the root, so renderRules starts from the root's rules.
        TreeView tree = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        tree.addNode(root);
        this.getPageCache().put(KEY_CURRNODEID, root.getId());
        this.updateRootNode(root);
        tree.focusNode(root);
        return root;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getDetailPageRules(StringBuilder errMsg) {

        List<Map<String, Object>> ruleMapList = new ArrayList<>();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTITY);
        // Stays -1 while every row passes; any other value is the seq of the first failing row and
        // turns the result into null.
        int mustInput = -1;
        String mustContext = ResManager.loadKDString("规则描述", "FormRulesPlugin_0",
            "bos-devportal-new-plugin", new Object[0]);
        for (DynamicObject obj : collection) {
            Map<String, Object> map = new HashMap<>();
            Object trueactions = obj.get(KEY_TRUEACTIONS);
            // Stored action JSON is parsed back into lists so the rule map holds structured
            // TrueActions and FalseActions rather than text.
            if (!StringUtils.isBlank(trueactions)) {
                map.put(PROP_TRUEACTIONS,
                    SerializationUtils.fromJsonString(obj.get(KEY_TRUEACTIONS).toString(), List.class));
            }
            if (obj.getDataEntityType().getProperties().get(KEY_FALSEACTIONS) != null) {
                Object falseactions = obj.get(KEY_FALSEACTIONS);
                if (!StringUtils.isBlank(falseactions)) {
                    map.put(PROP_FALSEACTIONS,
                        SerializationUtils.fromJsonString(obj.get(KEY_FALSEACTIONS).toString(), List.class));
                }
            }
            // The pre-description check runs before the description check, so a row missing both
            // reports the pre-description label.
            if (obj.getDataEntityType().getProperties().get(KEY_PRE_DESCRIPTION) != null
                && StringUtils.isBlank(obj.get(KEY_PRE_DESCRIPTION))) {
                mustContext = ResManager.loadKDString("前置描述", "FormRulesPlugin_1",
                    "bos-devportal-new-plugin", new Object[0]);
                mustInput = obj.getInt("seq");
                break;
            }
            if (obj.getDataEntityType().getProperties().get(KEY_DESCRIPTION) != null) {
                Object description = obj.get(KEY_DESCRIPTION);
                map.put(PROP_DESCRIPTION, description);

                // Only FormRule rows require a description; a ClientRule row may leave it blank,
                // and the message then uses the default label set above.
                if ("FormRule".equals(obj.get(KEY_TYPE)) && StringUtils.isBlank(description)) {
                    ResManager.loadKDString("规则描述", "FormRulesPlugin_2",
                        "bos-devportal-new-plugin", new Object[0]);
                    mustInput = obj.getInt("seq");
                    break;
                }
            }

            // Rows without an id value get a fresh Uuid16, so a newly added rule gets an Id when
            // the grid is collected.
            if (this.getModel().getProperty("id") != null) {
                String id = (String) obj.get("id");
                if (StringUtils.isEmpty(id)) {
                    id = Uuid16.create().toString();
                }
                map.put("Id", id);
            }
            map.put("PreCondition", obj.get(KEY_PRECONDITION));
            map.put(PROP_PRE_DESCRIPTION, obj.get(KEY_PRE_DESCRIPTION));

            map.put("_Type_", obj.get("type"));

            // This checks the model property "enabled" and reads the value from it.
            if (obj.getDataEntityType().getProperties().get(KEY_ENABLED) != null) {
                // A missing Enabled value, or a layout without the field, is recorded as true.
                map.put(PROP_ENABLED, obj.get(KEY_ENABLED) == null ? Boolean.valueOf(true) : obj.get(KEY_ENABLED));
            } else {
                map.put(PROP_ENABLED, true);
            }
            ruleMapList.add(map);
        }
        // Because the loop breaks on the first failure, at most one row is reported per call.
        if (mustInput > -1) {
            errMsg.append(String.format(ResManager.loadKDString("第%1$s行“%2$s”必填", "FormRulesPlugin_3",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), mustInput, mustContext));
            return null;

        }
        return ruleMapList;
    }

    // 处理客户端实体校验规则Type赋值
    public void afterAddRow(final AfterAddRowEventArgs e) {
        if (KEY_ENTITY.equals(e.getEntryProp().getName())) {
            TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
            String nodeId = treeView.getTreeState().getFocusNodeId();

            ControlAp ctl = this.getFormMeta().getItem(nodeId);
            if ((ctl instanceof EntryAp) || (ctl instanceof FormAp)) {
                this.getModel().setValue(KEY_TYPE, "FormRule", e.getRowDataEntities()[0].getRowIndex());
            } else {
                this.getModel().setValue(KEY_TYPE, "ClientRule", e.getRowDataEntities()[0].getRowIndex());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId();
        String rootNodeStr = this.getPageCache().get(CACHEKEY_TREENODE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        StringBuilder err = new StringBuilder();
        List<Map<String, Object>> rules = this.getDetailPageRules(err);
        String msg = err.toString();
        String currentId = this.getPageCache().get(KEY_CURRNODEID);
        TreeNode currentNode = root.getTreeNode(currentId, 3);
        if (rules == null && err.length() > 0) {
            this.getView().showErrorNotification(msg);
            TreeView tView = this.getControl(KEY_TREEVIEW);
            tView.focusNode(currentNode);
            return;
        }
        TreeNode node = root.getTreeNode(nodeId, 3);
        currentNode.setData(rules);
        this.getPageCache().put(CACHEKEY_TREENODE, SerializationUtils.toJsonString(root));
        this.renderRules(node);
        this.getPageCache().put(KEY_CURRNODEID, nodeId);

    }

    @SuppressWarnings("unchecked")
    protected void attachParameter(FormShowParameter parameter) {
        List<List<Map<String, Object>>> contextList =
            (List<List<Map<String, Object>>>) this.getCustomParams().get("context");
        Object context = contextList.get(0);
        String controlId = contextList.get(contextList.size() - 1).get(0).get("Id").toString();
        String clzName = contextList.get(contextList.size() - 1).get(0).get("_Type_").toString();
        parameter.setCustomParam("context", context);
        String prefix;
        Class<?> clz;
        Object newInst;
        switch (clzName) {
            case "EntryAp":
                prefix = "kd.bos.metadata.form.control.";
                break;
            case "ListGridViewAp":
            case "CardRowPanelAp":
            case "ListCardViewAp":
                prefix = "kd.bos.metadata.list.";
                break;
            case "CardEntryRowAp":
            case "CardEntryAp":
            case "SubCardEntryAp":
                prefix = "kd.bos.metadata.form.cardentry.";
                break;
            default:
                prefix = null;
                return;
        }

        // The class is loaded and instantiated by name only to test its type; a failure is logged
        // and reported through a notification rather than thrown.
        try {
            clz = Class.forName(prefix + clzName);
            newInst = clz.newInstance();
            if (newInst instanceof EntryAp || newInst instanceof ListCardViewAp
                || newInst instanceof ListGridViewAp || newInst instanceof CardRowPanelAp
                || newInst instanceof CardEntryAp || newInst instanceof CardEntryRowAp) {
                parameter.setCustomParam("controlId", controlId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            this.getView().showErrorNotification(
                ResManager.loadKDString("规则出现错误。", "FormRulesPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN,
                    new Object[0]));
        }

    }

    /**
     * Adds an empty rule row, selects it and clears both action grids, so the new rule starts with
     * no actions on screen.
     */
    private void add() {
        int rowKey = this.getModel().createNewEntryRow(KEY_ENTITY);
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(KEY_ENTITY);
        grid.getEntryState().selectRow(rowKey);
        this.getModel().deleteEntryData(KEY_TUREENTRY);
        if (isEntryGridExist(KEY_FALSEENTRY)) {
            this.getModel().deleteEntryData(KEY_FALSEENTRY);
        }
    }

    /**
     * Opens the service edit form modally to add an action. The callback id is the toolbar key
     * itself ("trueadd" or "falseadd"), which closedCallBack matches without regard to case to
     * append a row to the right action grid.
     */
    protected void ruleAdd(final String key) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "ide_serviceedit");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());

        this.attachParameter(showParameter);
        showParameter.setCustomParam(META_TYPE, "formmeta");
        showParameter.setCustomParam("serviceType", this.getServiceType());
        showParameter.setCustomParam("designerPageId", this.getView().getPageId());
        this.getView().showForm(showParameter);
    }

    /**
     * Maps the current node to the service type passed to the action editor: 1 for entries and the
     * form, 8 for a list grid view, and 2 for anything else, including an id that no item resolves
     * to.
     */
    private int getServiceType() {
        String nodeId = this.getPageCache().get(KEY_CURRNODEID);
        ControlAp<?> ctl = this.getFormMeta().getItem(nodeId);
        if (ctl instanceof EntryAp || ctl instanceof FormAp) {
            return 1;
        } else if (ctl instanceof ListGridViewAp) { // 当是列表元数据时
            return 8;
        } else {
            return 2;// 窗体/行/行里的实体
        }
    }

    /**
     * Opens the service edit form to edit the focused row of an action grid. The row's name, id,
     * expression and raise-event type are passed as the form's value. The callback id joins the
     * action and row index, for example "trueupdate&2", which closedCallBack splits to update that
     * row. Without a focused row or with an empty grid, a tip is shown.
     */
    protected void ruleUpdate(final String update, final String entryKey, final String ruleName,
        final String ruleId, final String expression, final String ret) {
        Map<String, Object> currentRow = new HashMap<>();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
        if (grid == null) {
            return;
        }
        int selectRows = grid.getEntryState().getFocusRow();
        int count = this.getModel().getEntryRowCount(entryKey);
        if (selectRows > -1 && count > 0) {
            IDataModel rowData = this.getModel();
            if (rowData != null) {
                currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
                currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
                currentRow.put(EXPRESSION, rowData.getValue(expression, selectRows));
                currentRow.put("RET", rowData.getValue(ret, selectRows));
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_serviceedit");
                parameter.setCustomParam(VALUE, currentRow);

                parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());

                parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));

                this.attachParameter(parameter);
                parameter.setCustomParam(META_TYPE, this.getFormModelType(this.getView().getFormShowParameter()));
                parameter.setCustomParam("serviceType", this.getServiceType());
                parameter.setCustomParam("designerPageId", this.getView().getPageId());
                this.getView().showForm(parameter);

            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString(STRING, "FormRulesPlugin_5",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString(STRING, "FormRulesPlugin_5",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

    }

    /**
     * Deletes the selected rules after clearing both action grids, then reloads the actions of the
     * first remaining rule; with no rules left, the action grids stay empty.
     */
    protected void delete() {
        EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTITY);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows != null && selectRows.length > 0) {
            this.getModel().deleteEntryData(KEY_TUREENTRY);
            if (isEntryGridExist(KEY_FALSEENTRY)) {
                this.getModel().deleteEntryData(KEY_FALSEENTRY);
            }
            this.getModel().deleteEntryRows(KEY_ENTITY, selectRows);

        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString(STRING, "FormRulesPlugin_5",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
        int count = this.getModel().getEntryRowCount(KEY_ENTITY);
        if (count > 0) {
            this.selRowEvent(0);
        }
    }

    /**
     * Deletes the selected rows of a given grid without reloading anything; callers rebuild the
     * rule's action JSON afterwards.
     */
    protected void delete(final String entryKey) {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows != null && selectRows.length > 0) {
            this.getModel().deleteEntryRows(entryKey, selectRows);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString(STRING, "FormRulesPlugin_5",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Moves the selected rows up one place; it declines with a tip when nothing is selected or
     * when the first selected row is already row 0.
     */
    private void up(final String entryKey) {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
        if (grid == null) {
            return;
        }
        int[] rowsIndex = grid.getEntryState().getSelectedRows();
        if (rowsIndex.length < 1 || rowsIndex[0] < 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择单据体项。", "FormRulesPlugin_6",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        if (rowsIndex[0] == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("已经为第一行。", "FormRulesPlugin_7",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                Integer.valueOf(1000));
            return;
        }
        this.getModel().moveEntryRowsUp(entryKey, rowsIndex);
    }

    /**
     * Moves the selected rows down one place; it declines when nothing is selected, the grid is
     * empty, or the first selected row is the last row.
     */
    private void down(final String str) {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(str);
        if (grid == null) {
            return;
        }
        int[] rowsIndex = grid.getEntryState().getSelectedRows();
        int rowLength = this.getModel().getEntryRowCount(str);
        if (rowsIndex.length < 1 || rowLength <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择单据体项", "FormRulesPlugin_8",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                Integer.valueOf(1000));
            return;
        }
        if (rowsIndex[0] == (rowLength - 1)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("已经为最后一行", "FormRulesPlugin_9",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                Integer.valueOf(1000));
            return;
        }
        this.getModel().moveEntryRowsDown(str, rowsIndex);
    }

    /**
     * Prepares the precondition designer for the focused rule row. The row's pre-description and
     * precondition are passed as its value, and the callback id is the condition key plus the row
     * index, for example "predescription&1". Context values come from getCustomParams.
     * triggerContainer 2 is added when the focused tree node is neither an entry nor the form.
     */
    protected FormShowParameter getFormShowParameter(final String condition) {
        AbstractGrid entryGrid = (AbstractGrid) this.getView().getControl(KEY_ENTITY);
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        // 获取上下文环境
        Map<String, Object> clientParams = this.getCustomParams();
        Map<String, Object> para = new HashMap<>();
        Map<String, Object> currentPreDate = new HashMap<>();
        currentPreDate.put("RuleDescription", this.getModel().getValue(KEY_PRE_DESCRIPTION, entrySelRow));
        currentPreDate.put("RuleCondition", this.getModel().getValue(KEY_PRECONDITION, entrySelRow));
        para.put("formId", "ide_preconditiondesign");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
        showParameter.setCustomParam(VALUE, currentPreDate);
        showParameter.setCustomParam(CONTEXT, clientParams.get(CONTEXT));
        showParameter.setCustomParam("metaType", clientParams.get("metaType"));
        showParameter.setCustomParam("proFormStr", clientParams.get("proFormStr"));
        showParameter.setCustomParam("proEntityStr", clientParams.get("proEntityStr"));
        showParameter.setCustomParam("isproformdesign", "true");
        showParameter.setCustomParam("itemId", clientParams.get("itemId"));
        showParameter.setCustomParam("entityItemId", clientParams.get("entityItemId"));
        showParameter.setCustomParam("includeParentEntity", clientParams.get("includeParentEntity"));
        showParameter.setCustomParam("metaType", clientParams.get(META_TYPE));
        showParameter.setCustomParam("ruleFormId", this.getView().getFormShowParameter().getFormId());
        showParameter.setCustomParam("designerPageId", this.getView().getPageId());

        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        String itemId = treeView.getTreeState().getFocusNodeId();
        ControlAp<?> ctl = this.getFormMeta().getItem(itemId);
        if (!(ctl instanceof EntryAp) && !(ctl instanceof FormAp)) {
            showParameter.setCustomParam("triggerContainer", 2);
        }
        return showParameter;
    }

    /**
     * Opens the precondition designer prepared by getFormShowParameter, after resetting a client
     * text area field first.
     */
    protected void ruleCondition(final String condition) {
        // 清除上次参数值
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty("TextAreaField", "text", "");
        FormShowParameter showParameter = this.getFormShowParameter(condition);
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
    private void createConditionData(final Map<String, Object> ops) {
        if (ops == null || ops.size() <= 0) {
            return;
        }
        List<Map<String, Object>> trueList =
            (List<Map<String, Object>>) SerializationUtils.fromJsonString(ops.get(PROP_TRUEACTIONS).toString(),
                List.class);
        if (trueList != null && trueList.size() > 0) {
            this.initEntity(trueList, KEY_TUREENTRY, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        }
        if (this.getModel().getDataEntityType().getProperties().get(KEY_FALSEENTRY) == null) {
            return;
        }

        List<Map<String, Object>> falseList =
            (List<Map<String, Object>>) SerializationUtils.fromJsonString(ops.get(PROP_FALSEACTIONS).toString(),
                List.class);
        if (falseList != null && falseList.size() > 0) {
            this.initEntity(falseList, KEY_FALSEENTRY, FALSE_RULE_ID, FALSE_RULE_NAME, FALSE_EXPRESSION,
                FALSE_RAISE_EVENT_TYPE);
        }
    }

    /**
     * Appends one row per action map to the named grid, unless that grid is absent. When the
     * ActionType resolves in FormRuleActionTypeCache, the type id, Description and RET are filled,
     * with missing text becoming "". The whole action map is stored as JSON in the expression
     * column in every case; saveActions later parses it back.
     */
    private void initEntity(final List<Map<String, Object>> trueList, final String entityName, final String ruleId,
        final String ruleName, final String expName, final String retName) {

        if (!isEntryGridExist(entityName)) {
            return;
        }

        for (int i = 0; i < trueList.size(); i++) {
            int rowKey = this.getModel().createNewEntryRow(entityName);
            FormRuleActionType tempMetaData =
                FormRuleActionTypeCache.geFormRuleActionType((String) trueList.get(i).get("ActionType").toString());
            if (tempMetaData != null) {
                this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
                this.getModel().setValue(ruleName,
                    trueList.get(i).get(PROP_DESCRIPTION) == null ? ""
                        : trueList.get(i).get(PROP_DESCRIPTION).toString(),
                    rowKey);
                this.getModel().setValue(retName,
                    trueList.get(i).get("RET") == null ? "" : trueList.get(i).get("RET").toString(), rowKey);
            }
            this.getModel().setValue(expName, SerializationUtils.toJsonString(trueList.get(i)), rowKey);
        }
    }

    @SuppressWarnings("unchecked")
    protected String getRuleAlias(final List<Map<String, Object>> ruleMapList) {
        if (ruleMapList == null || ruleMapList.isEmpty()) {
            return "";
        }
        List<Map<String, Object>> ops = (List<Map<String, Object>>) ruleMapList;
        StringBuilder alias = new StringBuilder();
        for (Map<String, Object> op : ops) {
            boolean enabled =
                Boolean.parseBoolean(op.get(PROP_ENABLED) == null ? "true" : op.get(PROP_ENABLED).toString());
            String description = op.get(PROP_DESCRIPTION) == null ? op.get(PROP_PRE_DESCRIPTION).toString()
                : op.get(PROP_DESCRIPTION).toString();
            if (enabled) {
                alias.append(alias.length() == 0 ? alias.toString() : "; ").append(description);
            }
        }
        return alias.toString();
    }

    @Override
    public void click(final EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(KEY_PRE_DESCRIPTION)) {
            this.ruleCondition(KEY_PRE_DESCRIPTION);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();

        if (this.getView().getControl(KEY_TUREENTRY) != null) {
            this.getView().updateView(KEY_TUREENTRY);
        }
        if (this.getView().getControl(KEY_FALSEENTRY) != null) {
            this.getView().updateView(KEY_FALSEENTRY);
        }

        // Checked first, because this action id also carries a row index after "&".
        if (e.getActionId().startsWith(KEY_PRE_DESCRIPTION)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(KEY_PRE_DESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
            this.getModel().setValue(KEY_PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
            return;
        } else if (KEY_TRUEADD.equalsIgnoreCase(e.getActionId())) {
            int rowKey = this.getModel().createNewEntryRow(KEY_TUREENTRY);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(PROP_DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get("Id"), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveColumnData(ruleMap);
            // "trueadd" contains no "&", so saveActions rebuilds the list from the stored columns
            // of all rows, including the row just filled.
            this.saveActions(e.getActionId(), KEY_TUREENTRY, ruleMap, KEY_TRUEACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        } else if (KEY_FALSEADD.equalsIgnoreCase(e.getActionId())) {
            int rowKey = this.getModel().createNewEntryRow(KEY_FALSEENTRY);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(PROP_DESCRIPTION), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get("Id"), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveColumnData(ruleMap);
            this.saveActions(e.getActionId(), KEY_FALSEENTRY, ruleMap, KEY_FALSEACTIONS, FALSE_RULE_NAME,
                FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(KEY_TRUEUPDATE)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(PROP_DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get("Id"), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            // The update id carries the row index, so saveActions takes that row from the returned
            // map and the other rows from their columns.
            this.saveActions(e.getActionId(), KEY_TUREENTRY, ruleMap, KEY_TRUEACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(KEY_FALSEUPDATE)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(PROP_DESCRIPTION), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get("Id"), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveActions(e.getActionId(), KEY_FALSEENTRY, ruleMap, KEY_FALSEACTIONS, FALSE_RULE_NAME,
                FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);

        }
    }

    /**
     * Parses the action JSON returned as Expression and overlays Description and RET (from
     * RaiseEventType) when they are not blank. It returns null when there is no expression.
     */
    private Map<String, Object> saveColumnData(final Map<String, Object> ruleMap) {

        Object actions = ruleMap.get(EXPRESSION);
        Map<String, Object> actionMap = null;
        if (StringUtils.isBlank(actions)) {
            return actionMap;
        }
        // 转换为actionMap
        actionMap = (Map<String, Object>) SerializationUtils.fromJsonString(actions.toString(), Map.class);
        if (!StringUtils.isBlank(ruleMap.get(PROP_DESCRIPTION))) {
            actionMap.put(PROP_DESCRIPTION, ruleMap.get(PROP_DESCRIPTION));
        }
        if (!StringUtils.isBlank(ruleMap.get(RAISE_EVENT_TYPE))) {
            actionMap.put("RET", ruleMap.get(RAISE_EVENT_TYPE));
        }

        return actionMap;
    }

    /**
     * Rebuilds the action list of the focused rule row from an action grid and stores it as JSON
     * in that row's action column. When the key carries an index, for example "trueupdate&1" over
     * three rows, row 1 comes from the returned map and rows 0 and 2 from their stored expression,
     * name and raise-event columns. Rows without an expression are left out.
     */
    void saveActions(final String key, final String actionEntryKey, final Map<String, Object> ruleMap,
        final String actionKey, final String ruleName, final String expression, final String ret) {

        List<Map<String, Object>> actionList = new ArrayList<>();
        AbstractGrid entryGrid = this.getControl(KEY_ENTITY);
        if (entryGrid == null) {
            return;
        }
        int entryIndex = entryGrid.getEntryState().getFocusRow();
        int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(actionEntryKey, i);
            Map<String, Object> trueMap;
            // 更新时，被编辑的行取返回的数据
            if (key.split("&").length > 1) {
                int rowKey = Integer.parseInt(key.split("&")[1]);
                if (i == rowKey) {
                    actionList.add(this.saveColumnData(ruleMap));
                    continue;
                }
            }
            // 其余行取行上保存的表达式
            Object trueactions = rowObj.get(expression);
            // A row without stored expression JSON has nothing to rebuild from and is skipped.
            if (StringUtils.isBlank(trueactions)) {
                continue;
            }
            trueMap = (Map<String, Object>) SerializationUtils.fromJsonString(trueactions.toString(), Map.class);

            if (!StringUtils.isBlank(rowObj.get(ruleName))) {
                trueMap.put(PROP_DESCRIPTION, rowObj.get(ruleName));
            }
            if (!StringUtils.isBlank(rowObj.get(ret))) {
                trueMap.put("RET", rowObj.get(ret));
            }
            actionList.add(trueMap);
        }
        this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);

    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        EntryGrid entryGrid = this.getControl(KEY_ENTITY);
        int index = entryGrid.getEntryState().getFocusRow();
        int count = this.getModel().getEntryRowCount(KEY_ENTITY);
        if (!"add".equals(key)) {
            if (count < 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请添加规则条件。", "FormRulesPlugin_10",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }
            if (index < 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择规则行。", "FormRulesPlugin_11",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }
        }
        if ("add".equals(key)) {
            this.add();
        } else if ("trueadd".equals(key) || "falseadd".equals(key)) {
            this.ruleAdd(key);
        } else if ("delete".equals(key)) {
            this.delete();
        } else if ("truedelete".equals(key)) {
            this.delete(KEY_TUREENTRY);
            Map<String, Object> ruleMap = new HashMap<>();
            this.saveActions(key, KEY_TUREENTRY, ruleMap, KEY_TRUEACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        } else if ("falsedelete".equals(key)) {
            this.delete(KEY_FALSEENTRY);
            Map<String, Object> ruleMap = new HashMap<>();
            this.saveActions(key, KEY_FALSEENTRY, ruleMap, KEY_FALSEACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION,
                FALSE_RAISE_EVENT_TYPE);
        } else if (KEY_TRUEUPDATE.equalsIgnoreCase(key)) {
            this.ruleUpdate(key, KEY_TUREENTRY, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        } else if (KEY_FALSEUPDATE.equalsIgnoreCase(key)) {
            this.ruleUpdate(key, KEY_FALSEENTRY, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION,
                FALSE_RAISE_EVENT_TYPE);
        } else if ("up".equals(key)) {
            this.up(KEY_ENTITY);
            // After the move, the actions are reloaded for the index one below the selection read
            // back from the grid; selRowEvent ignores a negative index.
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(KEY_ENTITY);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            this.selRowEvent(rowsIndex[0] - 1);
        } else if ("trueup".equalsIgnoreCase(key)) {
            this.up(KEY_TUREENTRY);
        } else if ("falseup".equalsIgnoreCase(key)) {
            this.up(KEY_FALSEENTRY);
        } else if ("down".equals(key)) {
            this.down(KEY_ENTITY);
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(KEY_ENTITY);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            // When nothing could move, the index stays on the last row.
            this.selRowEvent(Math.min(rowsIndex[0] + 1, this.getModel().getEntryRowCount(KEY_ENTITY) - 1));
        } else if ("truedown".equalsIgnoreCase(key)) {
            this.down(KEY_TUREENTRY);
        } else if ("falsedown".equalsIgnoreCase(key)) {
            this.down(KEY_FALSEENTRY);
        }
    }

    /**
     * Replaces both action grids with the actions stored on the given rule row; a blank or missing
     * value is read as "[]", and a negative index does nothing. False actions are reloaded only
     * when the false grid exists.
     */
    private void selRowEvent(final int selectRows) {
        if (selectRows < 0) {
            return;
        }
        IDataModel rowData = this.getModel();
        this.getModel().deleteEntryData(KEY_TUREENTRY);
        if (isEntryGridExist(KEY_FALSEENTRY)) {
            this.getModel().deleteEntryData(KEY_FALSEENTRY);
            Object falseactions = rowData.getValue(KEY_FALSEACTIONS, selectRows);
            if (falseactions == null || StringUtils.isBlank(falseactions)) {
                falseactions = "[]";
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> falseList =
                (List<Map<String, Object>>) SerializationUtils.fromJsonString(falseactions.toString(), List.class);
            if (falseList != null && !falseList.isEmpty()) {
                this.initEntity(falseList, KEY_FALSEENTRY, FALSE_RULE_ID, FALSE_RULE_NAME, FALSE_EXPRESSION,
                    FALSE_RAISE_EVENT_TYPE);
            }
        }
        Object trueactions = rowData.getValue(KEY_TRUEACTIONS, selectRows);
        if (trueactions == null || StringUtils.isBlank(trueactions)) {
            trueactions = "[]";
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> trueList =
            (List<Map<String, Object>>) SerializationUtils.fromJsonString(trueactions.toString(), List.class);
        if (trueList != null && trueList.size() > 0) {
            this.initEntity(trueList, KEY_TUREENTRY, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        }
    }

    @Override
    public void entryRowClick(final RowClickEvent e) {
        if (e.getSource() == null) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        if (KEY_ENTITY.equals(entryGrid.getKey())) {
            this.selRowEvent(e.getRow());
        }
    }

    @Override
    public void entryRowDoubleClick(final RowClickEvent e) {
        if (e.getSource() == null) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        if (KEY_ENTITY.equals(entryGrid.getKey())) {
            this.selRowEvent(e.getRow());
        } else if (KEY_TUREENTRY.equals(entryGrid.getKey())) {
            this.ruleUpdate(KEY_TRUEUPDATE, KEY_TUREENTRY, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION,
                TRUE_RAISE_EVENT_TYPE);
        } else if (KEY_FALSEENTRY.equals(entryGrid.getKey())) {
            this.ruleUpdate(KEY_FALSEUPDATE, KEY_FALSEENTRY, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION,
                FALSE_RAISE_EVENT_TYPE);
        }
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        // 超链接点击无需处理
    }

    @SuppressWarnings("unchecked")
    private void getReturnData(final TreeNode node, final List<Map<String, Object>> data) {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", node.getId());
        para.put(META_TYPE, "formmeta");
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        ControlAp ctl = this.getFormMeta().getItem(node.getId());
        if (ctl instanceof EntryAp || ctl instanceof FormAp) {
            para.put("propertyName", "Rules");
        } else {
            para.put("propertyName", "ClientRules");
        }
        if (ctl instanceof ListGridViewAp) {
            para.put("designerMetaTypeId", "listmeta");
        }
        para.put(VALUE, node.getData());
        String alias = this.getRuleAlias((List<Map<String, Object>>) node.getData());
        para.put("alias", StringUtils.isBlank(alias) ? "\t" : alias);
        data.add(para);
        List<TreeNode> childs = node.getChildren();

        if (childs == null || childs.isEmpty()) {
            return;
        }

        for (TreeNode child : childs) {
            this.getReturnData(child, data);
        }

    }

    @Override
    protected void fireTabCloseEvent(DesignerTabCloseEvent e) {
        if (e.isForce()) {
            super.fireTabCloseEvent(e);
            return;
        }
        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            e.setCancel(true, errBuils.toString());
            return;
        }

        e.addSetPropActionData(getTabPageData());

    }

    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {

        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            e.setCancel(true, errBuils.toString());
            return;
        }
        e.addSetPropActionData(getTabPageData());
    }

    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        StringBuilder errBuils = new StringBuilder();
        if (!check(errBuils)) {
            e.setCancel(true, errBuils.toString());
            return;
        }
        mergeFormMeta(e.getProDesignerContent(), getTabPageData());
    }

    /**
     * Runs the grid validation and keeps only its verdict; an empty message buffer means valid.
     */
    private boolean check(StringBuilder errBuild) {
        getDetailPageRules(errBuild);
        return errBuild.length() <= 0;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getTabPageData() {
        TreeNode root = getRootTreeNode();
        if (root == null) {
            return Collections.EMPTY_LIST;
        }
        StringBuilder err = new StringBuilder();
        List<Map<String, Object>> data = this.getDetailPageRules(err);
        if (err.length() > 0) {
            return Collections.EMPTY_LIST;
        }

        String currentId = this.getPageCache().get(KEY_CURRNODEID);
        TreeNode currentNode = root.getTreeNode(currentId, 3);
        currentNode.setData(data);

        this.getPageCache().put(CACHEKEY_TREENODE, SerializationUtils.toJsonString(root));
        List<Map<String, Object>> itemsRule = new ArrayList<>();
        this.getReturnData(root, itemsRule);
        return itemsRule;
    }

    @Override
    protected String getTabId() {
        return "rulesetting";
    }

}
