/*
 * Edits the business rules of an entity in the designer: a tree lists the root entity and its
 * entry entities, the main grid "entryentity" holds one row per rule, and the
 * "trueentryentity"/"falseentryentity" grids show the actions of the focused rule. Every entity's
 * rules live in the page cache as a JSON map from entity item id to a list of rule maps, and
 * "currNodeId" records which node the main grid is showing. saveRulesData validates the grid rows
 * and folds them back into that map. Each rule row keeps its actions as JSON text in
 * "trueactions"/"falseactions", which saveActions rebuilds after actions are added, updated or
 * deleted through the modal edit forms, whose close callbacks carry an action id optionally
 * suffixed "&row". When the designer merges or switches tabs, the cached rules are merged into the
 * metadata maps and emitted as a set-property action for "Rules".
 */
package kd.bos.newdevportal.entity.designer.rules;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;

/**
 * 实体设计器——业务规则插件
 */
public class BusinessRulesPlugin extends AbstractEntityDesignerSubPagePlugin
  implements ClickListener, RowClickEventListener, HyperLinkClickListener, TreeNodeClickListener
{
  private static final Log log = LogFactory.getLog(BusinessRulesPlugin.class);
  private static final String KEY_ENTRY_ENTITY = "entryentity";
  private static final String KEY_TRUE_ENTRY = "trueentryentity";
  private static final String KEY_FALSE_ENTRY = "falseentryentity";
  private static final String TRUE_ADD = "trueadd";
  private static final String TRUE_UPDATE = "trueupdate";
  private static final String FALSE_ADD = "falseadd";
  private static final String FALSE_UPDATE = "falseupdate";
  private static final String PRE_DESCRIPTION = "predescription";

  private static final String VALUE = "value";

  private static final String DESCRIPTION = "description";

  private static final String DESCRIPTION1 = "Description";

  private static final String PRECONDITION = "precondition";

  private static final String PRE_DESCRIPTION1 = "PreDescription";

  private static final String ENABLED = "enabled";

  private static final String ENABLED1 = "Enabled";

  private static final String TRUE_ACTIONS = "trueactions";
  private static final String TRUE_ACTIONS1 = "TrueActions";
  private static final String FALSE_ACTIONS = "falseactions";
  private static final String FALSE_ACTIONS1 = "FalseActions";

  private static final String CONTEXT = "context";

  private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

  private static final String META_TYPE = "metaType";

  private static final String EXPRESSION = "Expression";

  private static final String STRING = "请选择规则";
  private static final String TRUE_RULE_ID = "trueruleid";
  private static final String TRUE_RULE_NAME = "truerulename";
  private static final String TRUE_EXPRESSION = "trueexpression";
  private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";
  private static final String RAISE_EVENT_TYPE = "RaiseEventType";
  private static final String FALSE_RULE_NAME = "falserulename";
  private static final String FALSE_RULE_ID = "falseruleid";
  private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";
  private static final String FALSE_EXPRESSION = "falseexpression";
  /**
   * Page-cache key whose value is the JSON map from entity item id to that entity's list of rule
   * maps; initEntityTree creates it and saveRulesData, treeNodeClick and updateRuleCahce rewrite
   * it.
   */
  private static final String ENTITY_RULES_CACHEID = "entityRulesCacheId";
  private static final String KEY_TREE_VIEW = "treeviewap";
  /**
   * Page-cache key holding the id of the tree node whose rules are shown in the main grid; saved
   * rules are filed under this id.
   */
  private static final String KEY_CURR_NODE_ID = "currNodeId";
  private static final String KEY_ENTITY_META = "entitymeta";

  private static final String KEY_RULES = "Rules";
  private static final String KEY_ITEMS = "Items";
  private static final String KEY_TYPE = "_Type_";
  private static final String KEY_SUCCESS = "success";
  private static final String KEY_BIZ_RULES = "bizRules";
  /**
   * Passed unchanged to the action edit form as its "serviceType" parameter; defaults to 1.
   */
  private int serviceType = 1;
  /**
   * Tree built once by buildTree and reused on later calls of this instance; initEntityTree builds
   * its own tree and does not set this field.
   */
  private TreeNode rootNode = null;

  public int getServiceType() {
    return this.serviceType;
  }

  public void setServiceType(int serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Registers this plugin for both row clicks and hyperlink clicks on the grid; the grid must
   * exist, so callers check optional grids with isEntryGridExist first.
   */
  private void addEntryGridRowClickListener(String entryKey)
  {
    EntryGrid falseEntryGrid = (EntryGrid)getControl(entryKey);
    falseEntryGrid.addRowClickListener(this);
    falseEntryGrid.addHyperClickListener(this);
  }

  /**
   * Reports whether the form has a grid with this key; the false-action grid may be absent, so
   * code touching it asks this first.
   */
  private boolean isEntryGridExist(String entryKey) {
    EntryGrid falseEntryGrid = (EntryGrid)getControl(entryKey);
    return falseEntryGrid != null;
  }

  public void initialize()
  {
    super.initialize();
    // Of these keys, click itself only acts on "save", "predescription" and "detail"; toolbar keys
    // from the three toolbars registered below are handled by itemClick.
    addClickListeners(new String[] { "add", "update", "delete", "up", "down", "save", "detail", "trueadd", "truedelete", "trueupdate", "falseadd", "falsedelete", "falseupdate", "predescription" });

    addEntryGridRowClickListener("entryentity");

    addEntryGridRowClickListener("trueentryentity");
    // The false-action grid is optional, so its listeners are added only when it exists; the main
    // and true-action grids are required.
    if (isEntryGridExist("falseentryentity")) {
      addEntryGridRowClickListener("falseentryentity");
    }

    addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarap1", "advcontoolbarap2" });

    TreeView tView = (TreeView)getControl("treeviewap");
    tView.addTreeNodeClickListener(this);
  }

  /**
   * Builds the designer context handed to child forms and stores it as JSON under "context_cache".
   * It first requires that the domain model element type of the first metadata item declares a
   * "Rules" property, throwing KDBizException otherwise, then serializes the whole metadata with
   * the zh_CN locale and the inherit flag set.
   */
  private void getCustomParams()
  {
    EntityMetadata entityMetadata = getEntityMetadata();
    String modelType = entityMetadata.getModelType();
    String elementType = ((EntityItem)entityMetadata.getItems().get(0)).getClass().getSimpleName();

    DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
    List<Property> props = type.getElementType(elementType).getProperties();
    Property rules = null;
    for (Property prop : props) {
      if ("Rules".equals(prop.getPropertyName()))
      {
        rules = prop;
        break;
      }
    }
    if (rules == null) {
      throw new KDBizException("未找到属性定义");
    }
    MetadataSerializer ser = new MetadataSerializer(modelType);
    DomainModelBinder binder = (DomainModelBinder)ser.getBinder();
    binder.setLCId("zh_CN");
    binder.setWriteInheritFlag(Boolean.valueOf(true));

    Map data = ser.serializeToMap(entityMetadata);

    // Items are re-keyed by Id in a LinkedHashMap, so order is kept and a repeated Id keeps its
    // first position but the last map.
    List<Map> items = (List)data.get("Items");
    Map itemMaps = new LinkedHashMap(items.size());
    for (Map it : items) {
      itemMaps.put(it.get("Id").toString(), it);
    }

    // The context is a two-element list: all item maps, then a one-element list with the type and
    // id of the first item; attachParameter reads this shape back.
    List context = new ArrayList(2);

    List contextEntity = new ArrayList(itemMaps.values());
    List contextForm = new ArrayList(1);
    Map map = new LinkedHashMap(2);
    String apType = (String)((Map)contextEntity.get(0)).get("_Type_");
    String apId = (String)((Map)contextEntity.get(0)).get("Id");
    map.put("_Type_", apType);
    map.put("Id", apId);
    contextForm.add(map);

    context.add(contextEntity);
    context.add(contextForm);

    String contextStr = SerializationUtils.toJsonString(context);
    getPageCache().put("context_cache", contextStr);
  }

  /**
   * Order matters: the context cache is built, then loadRules creates the tree and the rules
   * cache, and only then is currNodeId set to the "entityId" show parameter so later saves are
   * filed under that node.
   */
  public void afterCreateNewData(EventObject e)
  {
    getCustomParams();
    String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
    loadRules(false);

    getPageCache().put("currNodeId", entityId);
  }

  /**
   * Rebuilds the tree and rules cache, then shows the rules stored under the entity metadata id;
   * reload=true updates the existing tree node instead of adding one. If that id has no entry,
   * renderRules receives null.
   */
  private void loadRules(boolean reload) {
    String rulesString = initEntityTree(reload);
    Map map = (Map)SerializationUtils.fromJsonString(rulesString, Map.class);
    String entityId = getEntityMetadata().getId();
    Object rules = map.get(entityId);
    renderRules(rules);
  }

  /**
   * Replaces the main grid and both action grids with the given list of rule maps, then loads the
   * actions of the focused row into the action grids. A blank or empty value leaves all three
   * grids empty.
   */
  private void renderRules(Object value)
  {
    // All three grids are emptied before anything is added, so rows from a previously shown node
    // never mix with the new ones.
    DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");

    rows.clear();

    DynamicObjectCollection trueRows = getModel().getEntryEntity("trueentryentity");

    trueRows.clear();

    DynamicObjectCollection falseRows = getModel().getEntryEntity("falseentryentity");

    falseRows.clear();

    getModel().deleteEntryData("entryentity");

    getModel().deleteEntryData("trueentryentity");

    getModel().deleteEntryData("falseentryentity");
    if ((StringUtils.isBlank(value)) || (((List)value).size() < 1))
      return;
    List<Map> rules = (List)value;

    // Optional columns (id, description, enabled) are written only when the grid defines them, so
    // the same code serves forms with fewer columns; precondition and predescription are always
    // written.
    DataEntityPropertyCollection props = getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties();
    for (Map rule : rules) {
      int rowKey = getModel().createNewEntryRow("entryentity");

      if (getModel().getProperty("id") != null) {
        getModel().setValue("id", rule.get("Id"), rowKey);
      }

      if (props.get("description") != null) {
        getModel().setValue("description", rule.get("Description"), rowKey);
      }

      getModel().setValue("precondition", rule.get("PreCondition"), rowKey);
      getModel().setValue("predescription", rule.get("PreDescription"), rowKey);
      if (props.get("enabled") != null) {
        // A rule without Enabled is shown as enabled.
        getModel().setValue("enabled", 
          rule.get("Enabled") == null ? Boolean.valueOf(true) : rule.get("Enabled"), 
          rowKey);
      }
      // Actions are kept in the row as JSON text; a missing list becomes "[]" so later parsing in
      // selRowEvent and createConditionData gets a list rather than null.
      getModel().setValue("trueactions", 
        rule.get("TrueActions") == null ? 
        "[]" : 
        SerializationUtils.toJsonString(rule.get("TrueActions")), 
        rowKey);

      // FalseActions are copied only when the form defines the false-action grid.
      if (getModel().getDataEntityType().getProperties().get("falseentryentity") != null) {
        getModel().setValue("falseactions", 
          rule.get("FalseActions") == null ? 
          "[]" : 
          SerializationUtils.toJsonString(rule.get("FalseActions")), 
          rowKey);
      }
    }

    // The action grids follow the focused main row, clamped to row 0 when none is focused; e.g. a
    // focus of -1 loads row 0's actions.
    EntryGrid grid = (EntryGrid)getControl("entryentity");
    int currentRow = grid.getEntryState().getFocusRow();
    if (currentRow <= 0)
      currentRow = 0;
    Map map = new HashMap();
    IDataModel model = getModel();
    map.put("TrueActions", model.getValue("trueactions", currentRow));
    if (getModel().getDataEntityType().getProperties().get("falseentryentity") != null) {
      map.put("FalseActions", model.getValue("falseactions", currentRow));
    }
    createConditionData(map);

    getView().updateView();
  }

  /**
   * Selects the grid's focused row, or row 0 when the focus is 0 or negative, so the selection
   * matches the rule whose actions renderRules loaded.
   */
  public void afterBindData(EventObject e)
  {
    EntryGrid grid = (EntryGrid)getControl("entryentity");
    int currentRow = grid.getEntryState().getFocusRow();
    if (currentRow <= 0) {
      currentRow = 0;
      int[] selectRow = { currentRow };
      grid.selectRows(selectRow, currentRow);
    } else {
      int[] selectRow = { currentRow };
      grid.selectRows(selectRow, currentRow);
    }
  }

  /**
   * Builds the tree (root entity plus one child per entry entity) and a map from each entity item
   * id to its rules serialized by DcJsonSerializer over the BizRule type, shows the tree and
   * caches the map as JSON under "entityRulesCacheId", returning the same JSON.
   */
  private String initEntityTree(boolean reload) {
    TreeView tree = (TreeView)getView().getControl("treeviewap");

    EntityMetadata entityMetadata = getEntityMetadata();
    String name = entityMetadata.getRootEntity().getName().toString();
    TreeNode root = new TreeNode();
    root.setId(entityMetadata.getId());
    root.setText(name);
    root.setParentid("");
    root.setIsOpened(true);

    List children = new ArrayList(10);
    List<EntityItem<?>> items = entityMetadata.getItems();
    Map map = new HashMap(10);
    List<IDataEntityType> dts = new ArrayList<>();
    dts.add(OrmUtils.getDataEntityType(BizRule.class));
    DcJsonSerializer ser = new DcJsonSerializer(dts);
    for (EntityItem item : items) {
      // Every Entity item contributes its rules; only EntryEntity items also get a child node in
      // the tree.
      if ((item instanceof Entity)) {
        String id = item.getId();
        if ((item instanceof EntryEntity))
        {
          TreeNode childrenRoot = new TreeNode();
          childrenRoot.setId(id);
          childrenRoot.setText(item.getName().toString());
          children.add(childrenRoot);
        }
        List<BizRule> rules = ((Entity)item).getRules();
        // An entity with a null rule list gets no key, so a later lookup for it returns null.
        if (rules != null) {
          List newRules = new ArrayList(rules.size());
          for (BizRule rule : rules) {
            newRules.add(ser.serializeToMap(rule, null));
          }
          map.put(id, newRules);
        }
      }
    }
    root.addChildren(children);
    // On reload the existing tree node is updated in place; the first load adds it.
    if (reload)
      tree.updateNode(root);
    else {
      tree.addNode(root);
    }
    tree.focusNode(root);
    String rulesString = SerializationUtils.toJsonString(map);
    getPageCache().put("entityRulesCacheId", rulesString);
    return rulesString;
  }

  /**
   * Builds the same root/entry-entity tree as initEntityTree without touching rules, memoized in
   * rootNode; treeNodeClick uses it only to find the node to refocus.
   */
  private TreeNode buildTree() {
    if (this.rootNode != null) {
      return this.rootNode;
    }
    EntityMetadata entityMetadata = getEntityMetadata();
    String name = entityMetadata.getRootEntity().getName().toString();
    TreeNode root = new TreeNode();
    root.setId(entityMetadata.getId());
    root.setText(name);
    root.setParentid("");
    root.setIsOpened(true);

    List children = new ArrayList(10);
    List<EntityItem<?>> items = entityMetadata.getItems();
    for (EntityItem item : items) {
      if ((item instanceof Entity)) {
        String id = item.getId();
        if ((item instanceof EntryEntity))
        {
          TreeNode childrenRoot = new TreeNode();
          childrenRoot.setId(id);
          childrenRoot.setText(item.getName().toString());
          children.add(childrenRoot);
        }
      }
    }

    root.addChildren(children);
    this.rootNode = root;

    return this.rootNode;
  }

  /**
   * Switching nodes first saves the grid into the cache under the old node. If validation fails
   * the click is cancelled, the error shown and focus moved back to the old node; otherwise the
   * cached rules of the clicked node are rendered and it becomes currNodeId. Example: rules edited
   * on the root, then an entry node clicked, files the root's rules under the root id and renders
   * the entry's list, or nothing if it has none.
   */
  public void treeNodeClick(TreeNodeEvent e)
  {
    Map map = saveRulesData();

    String oldNodeId = getPageCache().get("currNodeId");
    // With no recorded node, the entity metadata id is used as the old node.
    if (StringUtils.isBlank(oldNodeId)) {
      oldNodeId = getEntityMetadata().getId();
    }
    if (!((Boolean)map.get("success")).booleanValue()) {
      String errorInfo = (String)map.get("errors");
      getView().showErrorNotification(errorInfo);
      e.setCancel(true);

      // Refocusing is needed only when the click targeted a different node.
      if (!oldNodeId.equals(e.getNodeId())) {
        TreeNode root = buildTree();

        TreeNode oldNode = root.getTreeNode(oldNodeId, 10);
        ((TreeView)e.getSource()).focusNode(oldNode);
      }

      return;
    }
    List bizrules = (List)map.get("bizRules");
    String nodeId = (String)e.getNodeId();

    String rulesString = getPageCache().get("entityRulesCacheId");

    Map rulesCache = (Map)SerializationUtils.fromJsonString(rulesString, Map.class);

    // The saved list is filed under oldNodeId, which falls back to the metadata id when no node
    // was recorded.
    rulesCache.put(oldNodeId, bizrules);

    getPageCache().put("entityRulesCacheId", SerializationUtils.toJsonString(rulesCache));

    renderRules(rulesCache.get(nodeId));

    getPageCache().put("currNodeId", nodeId);
  }
  /**
   * Re-saves the main grid and files its rules under currNodeId in the rules cache; it runs at the
   * end of itemClick and closedCallBack so the cache tracks the grid.
   */
  private void updateRuleCahce() {
    Map map = saveRulesData();

    List bizrules = (List)map.get("bizRules");
    // saveRulesData returns no "bizRules" when validation fails, in which case an empty list is
    // filed.
    if (null == bizrules) {
      bizrules = new ArrayList(1);
    }
    String rulesString = getPageCache().get("entityRulesCacheId");

    Map rulesCache = (Map)SerializationUtils.fromJsonString(rulesString, Map.class);
    String currNodeId = getPageCache().get("currNodeId");
    rulesCache.put(currNodeId, bizrules);

    getPageCache().put("entityRulesCacheId", SerializationUtils.toJsonString(rulesCache));
  }

  /**
   * Refreshes the context cache and passes its item list as "context" to the child form. Only the
   * listed control types map to a package; any other type returns before "controlId" is set. For a
   * known type the class is loaded by name and instantiated, and controlId is added only if the
   * instance is one of the listed designer types; loading or instantiation errors are logged and
   * shown as a notification.
   */
  protected void attachParameter(FormShowParameter parameter)
  {
    getCustomParams();
    String contextCache = getPageCache().get("context_cache");

    List contextList = (List)SerializationUtils.fromJsonString(contextCache, List.class);
    Object context = contextList.get(0);

    // The last element of the context is the one-entry form list built by getCustomParams, whose
    // map gives the control id and type.
    String controlId = ((Map)((List)contextList.get(contextList.size() - 1)).get(0)).get("Id").toString();
    String clzName = ((Map)((List)contextList.get(contextList.size() - 1)).get(0)).get("_Type_").toString();
    parameter.setCustomParam("context", context);
    String prefix = null;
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
      return;
    }

    try
    {
      Class clz = Class.forName(prefix + clzName);
      Object newInst = clz.newInstance();
      if (((newInst instanceof EntryAp)) || ((newInst instanceof ListCardViewAp)) || ((newInst instanceof ListGridViewAp)) || ((newInst instanceof CardRowPanelAp)) || ((newInst instanceof CardEntryAp)) || ((newInst instanceof CardEntryRowAp)))
      {
        parameter.setCustomParam("controlId", controlId);
      }
    } catch (Exception e) {
        log.info(e.getMessage());
         getView().showErrorNotification(ResManager.loadKDString("规则出现错误。", "BusinessRulesPlugin_0", "bos-devportal-new-plugin", new Object[0]));
    }
  }

  /**
   * Appends an empty rule row, selects it and clears both action grids, since a new rule starts
   * with no actions.
   */
  private void add()
  {
    int rowKey = getModel().createNewEntryRow("entryentity");
    AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
    grid.getEntryState().selectRow(rowKey);
    getModel().deleteEntryData("trueentryentity");
    if (isEntryGridExist("falseentryentity"))
      getModel().deleteEntryData("falseentryentity");
  }

  /**
   * Opens the action edit form modally; the callback action id is the key itself ("trueadd" or
   * "falseadd"), which closedCallBack uses to pick the grid to append to. The current node id is
   * passed as "itemId".
   */
  protected void ruleAdd(String key)
  {
    Map para = new HashMap();

    para.put("formId", "ide_serviceedit");
    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    showParameter.setCloseCallBack(new CloseCallBack(this, key));
    showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
    attachParameter(showParameter);
    showParameter.setCustomParam("metaType", "entitymeta");
    showParameter.setCustomParam("serviceType", Integer.valueOf(getServiceType()));
    showParameter.setCustomParam("isEntityDesign", "true");
    showParameter.setCustomParam("itemId", getPageCache().get("currNodeId"));
    getView().showForm(showParameter);
  }

  /**
   * Opens the action edit form pre-filled with the focused action row's name, id, expression and
   * raise-event type under "value". The callback id is the update key plus "&" and the row index,
   * e.g. "trueupdate&2" for focus row 2, which closedCallBack splits to write the result back into
   * that row. No focus or an empty grid only shows a tip.
   */
  protected void ruleUpdate(String update, String entryKey, String ruleName, String ruleId, String expression, String ret)
  {
    Map currentRow = new HashMap();

    AbstractGrid grid = (AbstractGrid)getView().getControl(entryKey);
    if (grid == null) {
      return;
    }
    int selectRows = grid.getEntryState().getFocusRow();

    int count = getModel().getEntryRowCount(entryKey);
    if ((selectRows <= -1) || (count <= 0)) {
      getView().showTipNotification(ResManager.loadKDString(STRING, "BusinessRulesPlugin_12", "bos-devportal-new-plugin", new Object[0]));
    } else {
      IDataModel rowData = getModel();
      if (rowData != null) {
        currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
        currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
        currentRow.put("Expression", rowData.getValue(expression, selectRows));
        currentRow.put("RET", rowData.getValue(ret, selectRows));
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("ide_serviceedit");

        parameter.setCustomParam("value", currentRow);

        parameter.setParentFormId(getView().getFormShowParameter().getParentFormId());

        parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));
        attachParameter(parameter);
        parameter.setCustomParam("metaType", "entitymeta");
        parameter.setCustomParam("serviceType", Integer.valueOf(getServiceType()));
        parameter.setCustomParam("isEntityDesign", "true");
        parameter.setCustomParam("itemId", getPageCache().get("currNodeId"));
        getView().showForm(parameter);
      } else {
        getView().showTipNotification(ResManager.loadKDString(STRING, "BusinessRulesPlugin_12", "bos-devportal-new-plugin", new Object[0]));
      }
    }
  }

  /**
   * Deletes the selected rule rows and clears the action grids, which showed a selected rule.
   * Afterwards, whether or not anything was deleted, row 0's actions are reloaded if any rule
   * remains.
   */
  protected void delete()
  {
    EntryGrid grid = (EntryGrid)getView().getControl("entryentity");
    int[] selectRows = grid.getEntryState().getSelectedRows();
    if ((selectRows != null) && (selectRows.length > 0)) {
      getModel().deleteEntryData("trueentryentity");
      if (isEntryGridExist("falseentryentity")) {
        getModel().deleteEntryData("falseentryentity");
      }
      getModel().deleteEntryRows("entryentity", selectRows);
    }
    else
    {
      getView().showTipNotification(ResManager.loadKDString(STRING, "BusinessRulesPlugin_12", "bos-devportal-new-plugin", new Object[0]));
    }

    int count = getModel().getEntryRowCount("entryentity");
    if (count > 0)
      selRowEvent(0);
  }

  /**
   * Deletes the selected rows of one action grid; the caller then rebuilds that rule's action JSON
   * with saveActions.
   */
  protected void delete(String entryKey)
  {
    AbstractGrid grid = (AbstractGrid)getView().getControl(entryKey);
    int[] selectRows = grid.getEntryState().getSelectedRows();
    if ((selectRows != null) && (selectRows.length > 0)) {
      getModel().deleteEntryRows(entryKey, selectRows);
    }
    else
    {
      getView().showTipNotification(ResManager.loadKDString("请先选择规则", "BusinessRulesPlugin_1", "bos-devportal-new-plugin", new Object[0]));
    }
  }

  /**
   * Moves the selected rows of the grid up one place; no selection, or a selection starting at row
   * 0, only shows a tip.
   */
  private void up(String entryKey) {
    AbstractGrid grid = (AbstractGrid)getView().getControl(entryKey);
    if (grid == null)
      return;
    int[] rowsIndex = grid.getEntryState().getSelectedRows();
    if ((rowsIndex.length < 1) || (rowsIndex[0] < 0)) {
      getView().showTipNotification(ResManager.loadKDString("请选择单据体项。", "BusinessRulesPlugin_2", "bos-devportal-new-plugin", new Object[0]));
    }
    else if ((rowsIndex.length > 0) && (rowsIndex[0] == 0)) {
      getView().showTipNotification(ResManager.loadKDString("已经为第一行。", "BusinessRulesPlugin_3", "bos-devportal-new-plugin", new Object[0]), 
        Integer.valueOf(1000));
    } else {
      getModel().moveEntryRowsUp(entryKey, rowsIndex);
    }
  }

  /**
   * Moves the selected rows down one place; only the first selected index is checked against the
   * last row. Example: with 4 rows, selecting row 3 gives a tip, selecting row 2 moves it to 3.
   */
  private void down(String entryKey) {
    AbstractGrid grid = (AbstractGrid)getView().getControl(entryKey);
    if (grid == null)
      return;
    int[] rowsIndex = grid.getEntryState().getSelectedRows();
    int rowLength = getModel().getEntryRowCount(entryKey);
    if ((rowsIndex.length < 1) || (rowLength <= 0)) {
      getView().showTipNotification(ResManager.loadKDString("请选择单据体项", "BusinessRulesPlugin_4", "bos-devportal-new-plugin", new Object[0]), Integer.valueOf(1000));
    }
    else if ((rowsIndex.length > 0) && (rowsIndex[0] == rowLength - 1)) {
      getView().showTipNotification(ResManager.loadKDString("已经为最后一行", "BusinessRulesPlugin_5", "bos-devportal-new-plugin", new Object[0]), 
        Integer.valueOf(1000));
    } else {
      getModel().moveEntryRowsDown(entryKey, rowsIndex);
    }
  }

  /**
   * Builds the modal show parameter for the precondition design form, pre-filled with the focused
   * rule row's precondition and its description. Unlike getCustomParams, the form part of the
   * context names the current tree node, whose _Type_ is looked up among the serialized items and
   * stays "" if none matches. The callback id is condition plus "&" plus the focus row, e.g.
   * "predescription&0".
   */
  private FormShowParameter getRulesFormShowParameter(String condition)
  {
    AbstractGrid entryGrid = (AbstractGrid)getView().getControl("entryentity");
    int entrySelRow = entryGrid.getEntryState().getFocusRow();

    EntityMetadata entityMetadata = getEntityMetadata();
    String modelType = entityMetadata.getModelType();
    String elementType = ((EntityItem)entityMetadata.getItems().get(0)).getClass().getSimpleName();

    DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
    List<Property> props = type.getElementType(elementType).getProperties();
    Property rules = null;
    for (Property prop : props) {
      if ("Rules".equals(prop.getPropertyName()))
      {
        rules = prop;
        break;
      }
    }
    if (rules == null) {
      throw new KDBizException("未找到属性定义");
    }
    MetadataSerializer ser = new MetadataSerializer(modelType);
    DomainModelBinder binder = (DomainModelBinder)ser.getBinder();
    binder.setLCId("zh_CN");
    binder.setWriteInheritFlag(Boolean.valueOf(true));

    Map data = ser.serializeToMap(entityMetadata);

    // itemId falls back to the root entity id when no node was recorded.
    String itemId = getPageCache().get("currNodeId") != null ? 
      getPageCache().get("currNodeId") : 
      entityMetadata.getRootEntity().getId();

    List<Map> items = (List)data.get("Items");
    Map itemMaps = new LinkedHashMap(items.size());
    for (Map it : items) {
      itemMaps.put(it.get("Id").toString(), it);
    }

    List context = new ArrayList(2);

    List<Map> contextEntity = new ArrayList(itemMaps.values());
    String id = getPageCache().get("currNodeId");
    String apType = "";
    for (Map map : contextEntity) {
      if (id.equals(map.get("Id"))) {
        apType = (String)map.get("_Type_");
      }
    }
    List contextForm = new ArrayList(1);
    Map map = new HashMap(2);
    map.put("_Type_", apType);
    map.put("Id", id);
    contextForm.add(map);

    context.add(contextEntity);
    context.add(contextForm);

    Map para = new HashMap();
    Map currentPreDate = new HashMap();

    currentPreDate.put("RuleDescription", getModel().getValue("predescription", entrySelRow));
    currentPreDate.put("RuleCondition", getModel().getValue("precondition", entrySelRow));

    para.put("formId", "ide_preconditiondesign");

    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));

    showParameter.setCustomParam("itemId", itemId);
    showParameter.setCustomParam("metaType", "entitymeta");
    showParameter.setCustomParam("value", currentPreDate);
    showParameter.setCustomParam("context", context);
    showParameter.setCustomParam("ruleFormId", "ide_rules");
    showParameter.setCustomParam("isEntityDesign", "true");
    return showParameter;
  }

  /**
   * Clears the client-side text of the TextAreaField control before opening the precondition form.
   */
  protected void ruleCondition(String condition) {
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    proxy.setFieldProperty("TextAreaField", "text", "");
    FormShowParameter showParameter = getRulesFormShowParameter(condition);
    getView().showForm(showParameter);
  }

  /**
   * Parses the JSON action lists in ops into the action grids; the false list is read only when
   * the form defines the false-action grid, and an empty list adds no rows.
   */
  private void createConditionData(Map<String, Object> ops)
  {
    if ((ops != null) && (ops.size() > 0)) {
      List trueList = 
        (List)SerializationUtils.fromJsonString(
          ops.get("TrueActions").toString(), 
          List.class);
      if ((trueList != null) && (!trueList.isEmpty())) {
        initEntity(trueList, "trueentryentity", "trueruleid", "truerulename", "trueexpression", "trueraiseeventtype");
      }

      if (getModel().getDataEntityType().getProperties().get("falseentryentity") != null) {
        List falseList = 
          (List)SerializationUtils.fromJsonString(ops.get("FalseActions").toString(), List.class);
        if ((falseList != null) && (!falseList.isEmpty()))
          initEntity(falseList, "falseentryentity", "falseruleid", "falserulename", "falseexpression", 
            "falseraiseeventtype");
      }
    }
  }

  /**
   * Appends one row per action map. The action type is resolved from the map's "ActionType"
   * through FormRuleActionTypeCache; when found, its id, the Description and the RET (empty text
   * if absent) fill the display columns. The full action map is stored as JSON in the expression
   * column for each row, so saveActions can rebuild the list even when the type is not found.
   */
  private void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName, String expName, String retName)
  {
    // Nothing is added when the grid is missing from the form.
    if (!isEntryGridExist(entityName))
      return;
    for (int i = 0; i < trueList.size(); i++) {
      int rowKey = getModel().createNewEntryRow(entityName);
      FormRuleActionType tempMetaData = 
        FormRuleActionTypeCache.geFormRuleActionType(((Map)trueList.get(i)).get("ActionType").toString());
      if (tempMetaData != null) {
        getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
        getModel().setValue(ruleName, 
          ((Map)trueList.get(i)).get("Description") == null ? 
          "" : 
          ((Map)trueList.get(i)).get("Description").toString(), 
          rowKey);

        getModel().setValue(retName, 
          ((Map)trueList.get(i)).get("RET") == null ? 
          "" : 
          ((Map)trueList.get(i)).get("RET").toString(), 
          rowKey);
      }

      getModel().setValue(expName, SerializationUtils.toJsonString(
        (Map)trueList.get(i)), rowKey);
    }
  }

  /**
   * Converts each main-grid row into a rule map and, if all rows pass, files the list under
   * currNodeId in the rules cache and returns success with "bizRules". A row passes when its
   * predescription is non-blank and, if the grid has a description column, that is non-blank too.
   * The first failing row stops the scan: the result has success=false and an error naming its seq
   * and the missing field, and the cache is left unchanged.
   */
  protected Map<String, Object> saveRulesData() {
    List ruleMapList = new ArrayList();

    DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");

    // -1 means no row failed; otherwise it holds the seq of the first failing row.
    int mustInput = -1;
    Map result = new HashMap(16);
    result.put("success", Boolean.valueOf(true));

    // The missing field defaults to the rule description label.
    String mustContext = ResManager.loadKDString("规则描述", "BusinessRulesPlugin_6", "bos-devportal-new-plugin", new Object[0]);
    for (DynamicObject obj : collection) {
      Map map = new HashMap();
      Object trueactions = obj.get("trueactions");
      if (!StringUtils.isBlank(trueactions)) {
        map.put("TrueActions", SerializationUtils.fromJsonString(obj.get("trueactions").toString(), List.class));
      }
      if (obj.getDataEntityType().getProperties().get("falseactions") != null) {
        Object falseactions = obj.get("falseactions");
        if (!StringUtils.isBlank(falseactions))
          map.put("FalseActions", SerializationUtils.fromJsonString(obj.get("falseactions").toString(), List.class));
      }
      if (((obj.getDataEntityType().getProperties().get("description") == null) || 
         (!StringUtils.isBlank(obj.get("description")))) && (!StringUtils.isBlank(obj.get("predescription")))) {
        if (obj.getDataEntityType().getProperties().get("description") != null) {
          map.put("Description", obj.get("description"));
        }

        if (getModel().getProperty("id") != null) {
          String id = (String)obj.get("id");
          // Rows without an id get a new Uuid16 in the saved map, so each saved rule has an Id
          // when the column exists.
          if (StringUtils.isEmpty(id))
            id = Uuid16.create().toString();
          map.put("Id", id);
        }

        map.put("PreCondition", obj.get("precondition"));
        map.put("PreDescription", obj.get("predescription"));
        // When the grid has no enabled column, every saved rule gets Enabled=true.
        if (obj.getDataEntityType().getProperties().get("enabled") != null) {
          map.put("Enabled", 
            obj.get("enabled") == null ? Boolean.valueOf(true) : obj.get("enabled"));
        }
        else {
          map.put("Enabled", Boolean.valueOf(true));
        }

        ruleMapList.add(map);
        continue;
      }
      // A row with a description but no predescription is reported as missing its condition
      // setting instead.
      if ((obj.getDataEntityType().getProperties().get("description") != null) && 
         (!StringUtils.isBlank(obj.get("description")))) {
        mustContext = ResManager.loadKDString("条件设置", "BusinessRulesPlugin_7", "bos-devportal-new-plugin", new Object[0]);
      }
      mustInput = obj.getInt("seq");
      break;
    }
    // Example: a valid row with seq 1 followed by a seq 2 row lacking its description gives
    // success=false and an error formatted with 2 and the description label.
    if (mustInput > -1) {
      result.put("success", Boolean.valueOf(false));
      result.put("errors", String.format(ResManager.loadKDString("第%d行”%s“必填", "BusinessRulesPlugin_8", "bos-devportal-new-plugin", new Object[0]), new Object[] { Integer.valueOf(mustInput), mustContext }));
      return result;
    }

    result.put("bizRules", ruleMapList);

    String rulesString = getPageCache().get("entityRulesCacheId");
    String currNodeId = getPageCache().get("currNodeId");

    Map map = (Map)SerializationUtils.fromJsonString(rulesString, Map.class);
    map.put(currNodeId, ruleMapList);

    getPageCache().put("entityRulesCacheId", SerializationUtils.toJsonString(map));

    return result;
  }

  /**
   * Joins the descriptions of enabled rules with "; ", using PreDescription when Description is
   * absent; null or empty input gives "". Example: enabled A, disabled B, enabled C gives "A; C".
   * Each map must carry Enabled, since its toString is read.
   */
  protected Object getRuleAlias(List<Map<String, Object>> ruleMapList)
  {
    if ((ruleMapList == null) || (ruleMapList.isEmpty())) {
      return "";
    }
    List<Map<String, Object>> ops = ruleMapList;

    StringBuilder alias = new StringBuilder();

    for (Map op : ops) {
      boolean enabled = Boolean.parseBoolean(op.get("Enabled").toString());
      String description = op.get("Description") == null ? op.get("PreDescription").toString() : op.get("Description").toString();
      if (enabled)
        alias.append(alias.length() == 0 ? alias.toString() : "; ").append(description);
    }
    return alias.toString();
  }

  /**
   * Handles button clicks: save validates and caches the grid without showing errors,
   * predescription opens the precondition form, detail shows a fixed notification.
   */
  public void click(EventObject evt)
  {
    String key = ((Control)evt.getSource()).getKey();
    if (key.equals("save"))
    {
      saveRulesData();
    } else if (key.equals("predescription")) {
      ruleCondition("predescription");
    } else if (key.equals("detail"))
    {
      getView().showErrorNotification("sd");
    }
  }

  /**
   * Applies a dialog result by its action id. "predescription&n" writes condition and description
   * into rule row n and returns without touching the cache. "trueadd"/"falseadd" append an action
   * row and "trueupdate&n"/"falseupdate&n" overwrite row n; both then rebuild the rule's action
   * JSON with saveActions and refresh the rules cache. A null result changes nothing.
   */
  public void closedCallBack(ClosedCallBackEvent e)
  {
    if (e.getReturnData() == null) {
      return;
    }
    Map ruleMap = (Map)e.getReturnData();

    if (getView().getControl("trueentryentity") != null)
      getView().updateView("trueentryentity");
    if (getView().getControl("falseentryentity") != null) {
      getView().updateView("falseentryentity");
    }
    if (e.getActionId().startsWith("predescription")) {
      int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
      getModel().setValue("predescription", ruleMap.get("RuleDescription"), rowKey);
      getModel().setValue("precondition", ruleMap.get("RuleCondition"), rowKey);
      return;
    }
    else if ("trueadd".equalsIgnoreCase(e.getActionId())) {
      int rowKey = getModel().createNewEntryRow("trueentryentity");

      getModel().setValue("truerulename", ruleMap.get("Description"), rowKey);
      getModel().setValue("trueruleid", ruleMap.get("Id"), rowKey);
      getModel().setValue("trueraiseeventtype", ruleMap.get("RaiseEventType"), rowKey);
      getModel().setValue("trueexpression", ruleMap.get("Expression").toString(), rowKey);

      saveColumnData(ruleMap);

      saveActions(e.getActionId(), "trueentryentity", ruleMap, "trueactions", "truerulename", "trueexpression", "trueraiseeventtype");
    }
    else if ("falseadd".equalsIgnoreCase(e.getActionId())) {
      int rowKey = getModel().createNewEntryRow("falseentryentity");

      getModel().setValue("falserulename", ruleMap.get("Description"), rowKey);
      getModel().setValue("falseruleid", ruleMap.get("Id"), rowKey);
      getModel().setValue("falseraiseeventtype", ruleMap.get("RaiseEventType"), rowKey);
      getModel().setValue("falseexpression", ruleMap.get("Expression").toString(), rowKey);

      saveColumnData(ruleMap);

      saveActions(e.getActionId(), "falseentryentity", ruleMap, "falseactions", "falserulename", "falseexpression", "falseraiseeventtype");
    }
    else if (e.getActionId().startsWith("trueupdate")) {
      int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);

      getModel().setValue("truerulename", ruleMap.get("Description"), rowKey);
      getModel().setValue("trueruleid", ruleMap.get("Id"), rowKey);
      getModel().setValue("trueraiseeventtype", ruleMap.get("RaiseEventType"), rowKey);
      getModel().setValue("trueexpression", ruleMap.get("Expression").toString(), rowKey);

      saveActions(e.getActionId(), "trueentryentity", ruleMap, "trueactions", "truerulename", "trueexpression", 
        "trueraiseeventtype");
    }
    else if (e.getActionId().startsWith("falseupdate")) {
      int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);

      getModel().setValue("falserulename", ruleMap.get("Description"), rowKey);
      getModel().setValue("falseruleid", ruleMap.get("Id"), rowKey);
      getModel().setValue("falseraiseeventtype", ruleMap.get("RaiseEventType"), rowKey);
      getModel().setValue("falseexpression", ruleMap.get("Expression").toString(), rowKey);

      saveActions(e.getActionId(), "falseentryentity", ruleMap, "falseactions", "falserulename", "falseexpression", 
        "falseraiseeventtype");
    }

    updateRuleCahce();
  }

  /**
   * Builds one action map from a dialog result: the Expression JSON parsed to a map, with
   * Description and RaiseEventType (stored as "RET") overlaid when non-blank. Returns null when
   * Expression is blank.
   */
  private Map<String, Object> saveColumnData(Map<String, Object> ruleMap)
  {
    Object actions = ruleMap.get("Expression");
    Map<String, Object> actionMap = null;
    if (!StringUtils.isBlank(actions)) {
      actionMap = 
        (Map)SerializationUtils.fromJsonString(actions.toString(), Map.class);
      if (!StringUtils.isBlank(ruleMap.get("Description"))) {
        actionMap.put("Description", ruleMap.get("Description"));
      }
      if (!StringUtils.isBlank(ruleMap.get("RaiseEventType")))
        actionMap.put("RET", ruleMap.get("RaiseEventType"));
    }
    return actionMap;
  }

  /**
   * Rebuilds the JSON action list of the focused rule row from every row of one action grid and
   * stores it in actionKey. Each row contributes its expression JSON with Description and RET
   * taken from its name and raise-event columns; rows with a blank expression are skipped. For an
   * update key such as "trueupdate&1", row 1 comes from ruleMap via saveColumnData instead.
   * Example: 3 rows with key "trueupdate&1" give [row 0, dialog result, row 2].
   */
  void saveActions(String key, String actionEntryKey, Map<String, Object> ruleMap, String actionKey, String ruleName, String expression, String ret)
  {
    List actionList = new ArrayList();

    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    if (entryGrid == null) {
      return;
    }
    // The main grid's focused row is the rule that owns these actions; itemClick rejects a
    // negative focus before its delete paths reach here.
    int entryIndex = entryGrid.getEntryState().getFocusRow();

    int rowCount = getModel().getEntryRowCount(actionEntryKey);
    for (int i = 0; i < rowCount; i++) {
      DynamicObject trueObj = getModel().getEntryRowEntity(actionEntryKey, i);
      if (key.split("&").length > 1) {
        int rowKey = Integer.parseInt(key.split("&")[1]);
        if (i == rowKey) {
          actionList.add(saveColumnData(ruleMap));
          continue;
        }
      }
      Object trueactions = trueObj.get(expression);
      if (!StringUtils.isBlank(trueactions)) {
        Map trueMap = 
          (Map)SerializationUtils.fromJsonString(trueactions.toString(), Map.class);

        if (!StringUtils.isBlank(trueObj.get(ruleName))) {
          trueMap.put("Description", trueObj.get(ruleName));
        }
        if (!StringUtils.isBlank(trueObj.get(ret))) {
          trueMap.put("RET", trueObj.get(ret));
        }
        actionList.add(trueMap);
      }
    }
    getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
  }

  /**
   * Dispatches toolbar items. Every key except "add" needs at least one rule row and a focused
   * one. Each path that passes these checks ends in updateRuleCahce, so the rules cache reflects
   * the grid after the change.
   */
  public void itemClick(ItemClickEvent evt)
  {
    String key = evt.getItemKey();
    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    int index = entryGrid.getEntryState().getFocusRow();
    int count = getModel().getEntryRowCount("entryentity");
    if (!"add".equals(key)) {
      if (count < 1) {
        getView().showTipNotification(ResManager.loadKDString("请添加规则条件。", "BusinessRulesPlugin_9", "bos-devportal-new-plugin", new Object[0]));
        return;
      }if (index < 0) {
        getView().showTipNotification(ResManager.loadKDString("请选择规则行。", "BusinessRulesPlugin_10", "bos-devportal-new-plugin", new Object[0]));
        return;
      }
    }
    if ("add".equals(key)) {
      add();
    }
    else if (("trueadd".equals(key)) || ("falseadd".equals(key))) {
      ruleAdd(key);
    } else if ("delete".equals(key))
    {
      delete();
    } else if ("truedelete".equals(key)) {
      // After deleting action rows the owning rule's action JSON is rebuilt; the empty ruleMap is
      // not read because the key has no "&row" part.
      delete("trueentryentity");
      Map ruleMap = new HashMap();
      saveActions(key, "trueentryentity", ruleMap, "trueactions", "truerulename", "trueexpression", 
        "trueraiseeventtype");
    } else if ("falsedelete".equals(key)) {
      delete("falseentryentity");
      Map ruleMap = new HashMap();
      saveActions(key, "falseentryentity", ruleMap, "falseactions", "falserulename", "falseexpression", 
        "falseraiseeventtype");
    } else if ("trueupdate".equalsIgnoreCase(key)) {
      ruleUpdate(key, "trueentryentity", "truerulename", "trueruleid", "trueexpression", "trueraiseeventtype");
    } else if ("falseupdate".equalsIgnoreCase(key)) {
      ruleUpdate(key, "falseentryentity", "falserulename", "falseruleid", "falseexpression", "falseraiseeventtype");
    } else if ("up".equals(key))
    {
      up("entryentity");
      AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
      int[] rowsIndex = grid.getEntryState().getSelectedRows();
      // Reloads the action grids for the row above the first selected index; selRowEvent ignores a
      // negative index, e.g. when row 0 was selected.
      selRowEvent(rowsIndex[0] - 1);
    } else if ("trueup".equalsIgnoreCase(key)) {
      up("trueentryentity");
    } else if ("falseup".equalsIgnoreCase(key)) {
      up("falseentryentity");
    } else if ("down".equals(key))
    {
      down("entryentity");
      AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
      int[] rowsIndex = grid.getEntryState().getSelectedRows();
      // The target index is clamped to the last row, e.g. 5 rows with row 4 selected gives 4.
      selRowEvent(Math.min(rowsIndex[0] + 1, getModel().getEntryRowCount("entryentity") - 1));
    } else if ("truedown".equalsIgnoreCase(key)) {
      down("trueentryentity");
    } else if ("falsedown".equalsIgnoreCase(key)) {
      down("falseentryentity");
    }

    updateRuleCahce();
  }

  /**
   * Clears both action grids and refills them from the JSON stored on the given rule row; blank
   * JSON counts as "[]". A negative index returns before clearing, leaving the grids as they were.
   */
  private void selRowEvent(int selectRows)
  {
    if (selectRows < 0) {
      return;
    }
    IDataModel rowData = getModel();

    getModel().deleteEntryData("trueentryentity");
    if (isEntryGridExist("falseentryentity")) {
      getModel().deleteEntryData("falseentryentity");

      Object falseactions = rowData.getValue("falseactions", selectRows);
      if ((falseactions == null) || (StringUtils.isBlank(falseactions))) {
        falseactions = "[]";
      }
      List falseList = 
        (List)SerializationUtils.fromJsonString(falseactions.toString(), List.class);
      if ((falseList != null) && (!falseList.isEmpty()))
        initEntity(falseList, 
          "falseentryentity", 
          "falseruleid", 
          "falserulename", 
          "falseexpression", 
          "falseraiseeventtype");
    }
    Object trueactions = rowData.getValue("trueactions", selectRows);
    if ((trueactions == null) || (StringUtils.isBlank(trueactions))) {
      trueactions = "[]";
    }
    List trueList = (List)SerializationUtils.fromJsonString(trueactions.toString(), List.class);
    if ((trueList != null) && (!trueList.isEmpty()))
      initEntity(trueList, 
        "trueentryentity", 
        "trueruleid", 
        "truerulename", 
        "trueexpression", 
        "trueraiseeventtype");
  }

  /**
   * Only clicks on the main grid reload the action grids; clicks on action grids are ignored here.
   */
  public void entryRowClick(RowClickEvent e)
  {
    if (e.getSource() != null) {
      EntryGrid entryGrid = (EntryGrid)e.getSource();
      if ("entryentity".equals(entryGrid.getKey()))
        selRowEvent(e.getRow());
    }
  }

  /**
   * Double-clicking an action row opens it for editing like the update buttons; on the main grid
   * it just reloads the actions.
   */
  public void entryRowDoubleClick(RowClickEvent e)
  {
    if (e.getSource() != null) {
      EntryGrid entryGrid = (EntryGrid)e.getSource();
      if ("entryentity".equals(entryGrid.getKey()))
        selRowEvent(e.getRow());
      else if ("trueentryentity".equals(entryGrid.getKey()))
        ruleUpdate("trueupdate", "trueentryentity", "truerulename", "trueruleid", "trueexpression", 
          "trueraiseeventtype");
      else if ("falseentryentity".equals(entryGrid.getKey()))
        ruleUpdate("falseupdate", "falseentryentity", "falserulename", "falseruleid", "falseexpression", 
          "falseraiseeventtype");
    }
  }

  /**
   * Any hyperlink in the registered grids switches to the "rule_action" tab of "tabap".
   */
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    Tab tab = (Tab)getView().getControl("tabap");
    tab.activeTab("rule_action");
  }

  /**
   * Saves the grid into the cache, then copies cached rule lists into the metadata maps: the list
   * keyed by mainEntityContext's Id replaces its "Rules", and for each EntryEntity, SubEntryEntity
   * or TreeEntryEntity item in entityMeta "Items" the list keyed by that item's Id replaces its
   * "Rules". Missing Rules lists are created first. The merge runs even when validation failed;
   * the failure is only reported as "errors", prefixed with the business-rules label.
   */
  public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta)
  {
    Map result = new HashMap(16);

    Map saveInfo = saveRulesData();

    String oldNodeId = getPageCache().get("currNodeId");
    if (StringUtils.isBlank(oldNodeId)) {
      oldNodeId = getEntityMetadata().getId();
    }
    String rulesString = getPageCache().get("entityRulesCacheId");

    Map bizRules = new HashMap(16);

    // A blank cache leaves bizRules empty, so no Rules list is replaced.
    if (StringUtils.isNotBlank(rulesString)) {
      bizRules.putAll((Map)SerializationUtils.fromJsonString(rulesString, Map.class));
    }

    ArrayList rules = (ArrayList)mainEntityContext.get("Rules");
    if (rules == null)
    {
      rules = new ArrayList(16);
      mainEntityContext.put("Rules", rules);
    }
    String entityId = (String)mainEntityContext.get("Id");
    mergeRule(bizRules, entityId, rules);

    List<Map> items = (List)entityMeta.get("Items");
    if (items != null) {
      for (Map item : items) {
        String simpleName = (String)item.get("_Type_");
        if (("EntryEntity".equals(simpleName)) || ("SubEntryEntity".equals(simpleName)) || ("TreeEntryEntity".equals(simpleName)))
        {
          String id = (String)item.get("Id");
          ArrayList entryRules = (ArrayList)item.get("Rules");
          if (entryRules == null) {
            entryRules = new ArrayList(16);
            item.put("Rules", entryRules);
          }
          mergeRule(bizRules, id, entryRules);
        }
      }
    }
    if (!((Boolean)saveInfo.get("success")).booleanValue()) {
      StringBuilder sb = new StringBuilder();
      sb.append(ResManager.loadKDString("业务规则：", "BusinessRulesPlugin_11", "bos-devportal-new-plugin", new Object[0]));
      sb.append((String)saveInfo.get("errors"));
      result.put("errors", sb.toString());
    }
    return result;
  }

  /**
   * Replaces the contents of rules in place with the cached list whose key equals id, so the
   * caller's map keeps the same list object; a blank id or no matching key leaves rules unchanged.
   */
  private void mergeRule(Map<String, Object> bizRules, String id, List rules)
  {
    if (StringUtils.isBlank(id)) {
      return;
    }
    for (Map.Entry entry : bizRules.entrySet()) {
      if (((String)entry.getKey()).equals(id)) {
        rules.clear();
        rules.addAll((List)entry.getValue());
        break;
      }
    }
  }

  /**
   * Reloads the tree and rules after the metadata changed, updating the existing tree node, then
   * resets currNodeId to the "entityId" show parameter and refreshes the tree control.
   */
  public boolean entityMetadataChanged()
  {
    super.entityMetadataChanged();

    loadRules(true);

    String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");

    getPageCache().put("currNodeId", entityId);

    getView().updateView("treeviewap");
    return true;
  }

  protected void fireRefreshTabEvent(DesignerTabRefreshEvent e)
  {
    super.fireRefreshTabEvent(e);
  }

  protected void fireTabReloadEvent(DesignerTabReLoadEvent e)
  {
    super.fireTabReloadEvent(e);
  }

  /**
   * Cancels the merge with the collected error text when the rules fail validation; otherwise
   * hands the Rules set-property action to mergeFormMeta with the designer content.
   */
  protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e)
  {
    StringBuilder errBuild = new StringBuilder();
    List propActions = buildSetPropActionDatas(errBuild);
    if (errBuild.length() > 0) {
      e.setCancel(true, errBuild.toString());
      return;
    }
    mergeFormMeta(e.getProDesignerContent(), propActions);
  }

  /**
   * A validation error cancels the tab switch; otherwise the Rules action is added to the event.
   */
  protected void fireSwitchTabEvent(SwitchDesignerTabEvent e)
  {
    StringBuilder errBuild = new StringBuilder();
    List propActions = buildSetPropActionDatas(errBuild);
    if (errBuild.length() > 0)
      e.setCancel(true, errBuild.toString());
    else
      e.addSetPropActionData(propActions);
  }

  /**
   * Runs mergeModel with a fresh empty main-entity map and an empty metadata map, and on success
   * returns one set-property action for the root entity's "Rules" property carrying that map's
   * Rules list. On failure the error text goes to errBuild and an empty list is returned.
   */
  private List<Map<String, Object>> buildSetPropActionDatas(StringBuilder errBuild)
  {
    Map mainEntityContext = new HashMap(10);
    List paras = new ArrayList(10);
    Map result = mergeModel(getModel(), mainEntityContext, new HashMap(3));
    if (result.get("errors") != null) {
      errBuild.append(result.get("errors"));
      return paras;
    }
    String itemId = getEntityMetadata().getRootEntity().getId();
    Map rule = new HashMap(5);
    rule.put("itemId", itemId);
    rule.put("metaType", "entitymeta");
    rule.put("propertyName", "Rules");
    rule.put("value", mainEntityContext.get("Rules"));
    rule.put("designerMetaTypeId", "formmeta");
    paras.add(rule);
    return paras;
  }
}
