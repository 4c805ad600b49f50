/*
 * Shows a picker for entity objects: the left tree groups business clouds under a root node "-1",
 * with their applications under each cloud, and the list on the right shows bos_entityobject
 * records. When a tree node is chosen, buildTreeListFilter combines a model-type filter with a
 * node filter that matches the root, a cloud or a single application. When a button is clicked,
 * beforeClick reads the "selectaction" custom parameter and sends the result back to the parent
 * view in one of several shapes, then closes the view. In "extend" page mode, the cloud and
 * application lookups are replaced by the cloud and application of the "refappid" parameter.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as a click listener only on the OK button; list filtering and tree events come
 * through the StandardTreeListPlugin overrides.
 */
public class AbstractEntityTreePlugin extends StandardTreeListPlugin implements RowClickEventListener, ClickListener {
  /**
   * Key of the list control whose selected rows are returned when no "selectaction" parameter is
   * given.
   */
  protected static final String BILLISTAP = "billlistap";
  protected static final String BTNOK = "btnok";
  
  private static final String CODE_NUMBER = "codenumber";
  private static final String BILL_TYPE = "billtype";
  private static final String WORK_FLOW = "workflow";
  
  private static final String VOUCHER = "voucher";
  
  private static final String VALUE = "value";
  private static final String NUMBER = "number";
  private static final String ITEM_ID = "itemId";
  private static final String META_TYPE = "metaType";
  private static final String PROPERTY_NAME = "propertyName";
  
  public void initialize() {
    // Tells the list view not to refresh its tree itself; intiTree and refreshNode supply the
    // nodes instead.
    super.initialize();
    ((ListView)getView()).setNeedRefreshTree(false);
  }
  
  /**
   * Builds the whole cloud and application tree in one pass when the form opens.
   */
  public void initializeTree(EventObject e) { intiTree(); }
  
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Button btn = (Button)getControl(BTNOK);
    // The form may have no OK button, so the listener is attached only when the control exists.
    if (btn != null) {
      btn.addClickListener(this);
    }
  }
  
  /**
   * Maps true to "1" and false to "0"; temp must not be null, since unboxing null throws
   * NullPointerException.
   */
  private String booleanConvert(Boolean temp) {
    return temp.booleanValue() ? "1" : "0";
  }
  
  /**
   * Each key present in the map adds one equality filter, in a fixed order. For example,
   * isTemplate true with {billtype=true, voucher=false} gives istemplate="1", billtype="1",
   * voucher="0". A null or empty map adds nothing beyond the template filter. isTemplate must not
   * be null.
   */
  protected List<QFilter> addModelFilter(Boolean isTemplate, Map<String, Boolean> businessControlConfig) {
    List<QFilter> list = new ArrayList<>();
    if (isTemplate.booleanValue())
      list.add(new QFilter("istemplate", "=", "1")); 
    if (businessControlConfig != null && businessControlConfig.size() > 0) {
      if (businessControlConfig.containsKey("codenumber"))
        list.add(new QFilter("codenumber", "=", 
              booleanConvert((Boolean)businessControlConfig.get("codenumber")))); 
      if (businessControlConfig.containsKey("billtype"))
        list.add(new QFilter("billtype", "=", 
              booleanConvert((Boolean)businessControlConfig.get("billtype")))); 
      if (businessControlConfig.containsKey("workflow"))
        list.add(new QFilter("workflow", "=", 
              booleanConvert((Boolean)businessControlConfig.get("workflow")))); 
      if (businessControlConfig.containsKey("botp"))
        list.add(new QFilter("botp", "=", 
              booleanConvert((Boolean)businessControlConfig.get("botp")))); 
      if (businessControlConfig.containsKey("voucher"))
        list.add(new QFilter("voucher", "=", 
              booleanConvert((Boolean)businessControlConfig.get("voucher")))); 
    } 
    return list;
  }
  
  /**
   * With selectaction "FieldEdit", the OK button sends property changes through returnData. With
   * "doOpenParent", it returns the selector map and closes. Any other non-null value only cancels
   * the click. Without selectaction, any button returns the list's selected rows.
   */
  public void beforeClick(BeforeClickEvent evt) {
    if (evt.getSource() instanceof Button) {
      Button btn = (Button)evt.getSource();
      String type = (String)getView().getFormShowParameter().getCustomParam("selectaction");
      if (type != null) {
        if ("btnok".equalsIgnoreCase(btn.getKey()) && type.equals("FieldEdit")) {
          returnData();
        } else if ("btnok".equalsIgnoreCase(btn.getKey()) && type.equals("doOpenParent")) {
          getView().returnDataToParent(getCurrentSelector());
          getView().close();
        }
      } else {
        BillList billList = (BillList)getView().getControl(BILLISTAP);
        Object skipCheckSelectRows = getView().getFormShowParameter().getCustomParam("skipCheckSelectRows");
        // When skipCheckSelectRows is true, the returned selection is flagged for clearing before
        // it goes back to the parent.
        if (skipCheckSelectRows != null && ((Boolean)skipCheckSelectRows).booleanValue())
          billList.getSelectedRows().setClearFlag(true); 
        getView().returnDataToParent(billList.getSelectedRows());
        getView().close();
      } 
      // Cancelling after the data has been returned keeps the default button handling from running
      // as well.
      evt.setCancel(true);
    } else {
      super.beforeClick(evt);
    } 
  }
  
  /**
   * Returns five property-change records aimed at the designer item named by the itemId and
   * metaType custom parameters. They set the chosen entity id with its name as alias and set the
   * BizBasedata flag. They also reset RefProps to an empty list, and DefValue and RefLayout to
   * empty strings. With no current row, nothing happens and the view stays open.
   */
  protected void returnData() {
    Map<String, Object> row = getCurrentSelector();
    if (row != null) {
      Object oldId = getView().getFormShowParameter().getCustomParams().get("value");
      // The old value is compared with the entity number, while the value sent back is the
      // dentityid. Picking the entity already set leaves the view open and sends nothing.
      if (!ObjectUtils.nullSafeEquals(oldId, row.get("number"))) {
        List<Map<String, Object>> paras = new ArrayList<>();
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", row.get("id"));
        // The selected record's name must be non-null, because toString is called on it.
        para.put("alias", row.get("name").toString());
        paras.add(para);
        para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "BizBasedata");
        para.put("value", Boolean.valueOf(isBizBasedata((String)row.get("id"))));
        paras.add(para);
        para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "RefProps");
        para.put("value", new ArrayList());
        paras.add(para);
        para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "DefValue");
        para.put("value", "");
        paras.add(para);
        para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "RefLayout");
        para.put("value", "");
        paras.add(para);
        getView().returnDataToParent(paras);
        getView().close();
      } 
    } 
  }
  
  /**
   * Resolves the design id to an entity number, then to its runtime type. Returns true only for a
   * basedata type whose master id type equals 2. A blank id, or an id with no number, gives false.
   */
  private boolean isBizBasedata(String baseEntityId) {
    if (StringUtils.isBlank(baseEntityId))
      return false; 
    String entityNumber = MetadataDao.getNumberById(baseEntityId);
    if (StringUtils.isBlank(entityNumber))
      return false; 
    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
    if (!(mainType instanceof kd.bos.entity.BasedataEntityType))
      return false; 
    return (((BasedataEntityType)mainType).getMasteridType() == 2);
  }
  
  /**
   * With isSetAll, all three buttons take the given state. Otherwise "new" takes it and
   * edit/delete take the opposite, so (true, false) enables only "new". intiTree calls (false,
   * true) to disable all three.
   */
  private void setBarItemEnable(boolean enable, boolean isSetAll) {
    if (isSetAll) {
      getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew", "btnedit", "btndel" });
    } else {
      getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew" });
      getView().setEnable(Boolean.valueOf(!enable), new String[] { "btnedit", "btndel" });
    } 
  }
  
  public void listRowDoubleClick(ListRowClickEvent evt) {}
  
  public void billListHyperLinkClick(HyperLinkClickArgs evt) {}
  
  /**
   * Treats the current row's primary key as an entity number and looks up that bos_entityobject
   * record. The "id" entry holds the dentityid column, not the record id. Returns null when no row
   * is current.
   */
  public Map<String, Object> getCurrentSelector() {
    Map<String, Object> ret = new HashMap<>();
    ListSelectedRow lsr = ((ListView)getView()).getCurrentSelectedRowInfo();
    if (lsr == null)
      return null; 
    QFilter filter = new QFilter("number", "=", lsr.getPrimaryKeyValue());
    DynamicObject doj = QueryServiceHelper.queryOne("bos_entityobject", "id, dentityid, number, name", new QFilter[] { filter });
    ret.put("id", doj.get("dentityid"));
    ret.put("number", doj.get("number"));
    ret.put("name", doj.get("name"));
    return ret;
  }
  
  public void setFilter(SetFilterEvent e) {}
  
  /**
   * Root "-1" matches every entity with a design id. A cloud id matches entities whose bizappid is
   * any application of that cloud. Any other node is taken as an application id. nodeId must be
   * non-null, and the cloud existence check runs even for the root.
   */
  protected QFilter getModelFilter(String nodeId) {
    QFilter qFilter = null;
    ORM orm = ORM.create();
    boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
    if (nodeId.equals("-1")) {
      qFilter = new QFilter("dentityid", "is not null", "");
    } else if (isCloud) {
      JSONArray units = getUnitIdsByCloudId(nodeId);
      qFilter = new QFilter("bizappid", "in", units);
    } else {
      qFilter = new QFilter("bizappid", "=", nodeId);
    } 
    return qFilter;
  }
  
  /**
   * filter() builds a new QFilter on each call, so and-ing the node filter into it changes no
   * shared filter. The combined filter is added to the event and the event is then cancelled.
   */
  public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
    super.buildTreeListFilter(nodeEvent);
    String nodeId = nodeEvent.getNodeId().toString();
    QFilter modelFilter = filter();
    modelFilter.and(getModelFilter(nodeId));
    nodeEvent.addQFilter(modelFilter);
    nodeEvent.setCancel(true);
  }
  
  public void itemClick(ItemClickEvent evt) {}
  
  /**
   * Loads the clouds, then all their applications in one call. Each application is attached under
   * the cloud whose id equals its parent id. Making the root current lets the first list show
   * entities of every application.
   */
  private void intiTree() {
    TreeNode root = new TreeNode();
    root.setText(ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0", "bos-designer-plugin", 
          new Object[0]));
    root.setParentid("");
    root.setId("-1");
    root.setIsOpened(true);
    List<TreeNode> cloudNodes = getAllCloudNodes();
    List<String> cloudIds = new ArrayList<>(cloudNodes.size());
    for (TreeNode treeNode : cloudNodes)
      cloudIds.add(treeNode.getId()); 
    List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
    for (TreeNode treeNode : cloudNodes)
      addChildNode(treeNode, appNodes); 
    root.addChildren(cloudNodes);
    getTreeModel().setRoot(root);
    getTreeModel().setCurrentNodeId(root.getId());
    setBarItemEnable(false, true);
  }
  
  /**
   * In extend mode, builds one node for the cloud that owns refappid, under parent "-1".
   * Otherwise, loads clouds from the cache, excluding ids on both the run-mode blacklist and the
   * product-setting blacklist. cloudObject must exist for refappid, because its fields are read
   * directly.
   */
  protected List<TreeNode> getAllCloudNodes() {
    List<TreeNode> cloudNode = new ArrayList<>();
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String pageType = (String)formShowParameter.getCustomParam("pagetype");
    if (pageType != null && "extend".equals(pageType)) {
      String refAppId = (String)formShowParameter.getCustomParam("refappid");
      DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
      TreeNode node = new TreeNode("-1", cloudObject.getString("id"), 
          ((OrmLocaleValue)cloudObject.get("name")).toString());
      cloudNode.add(node);
    } else {
      String selectFields = "id, sequence, number, name, image, backimage, ismodel";
      QFilter[] filters = RunModeServiceHelper.getCloudIdBlacklistFilters(null, "id");
      filters = appendCloudIdQFilter(filters, "id");
      Map<Object, DynamicObject> mapObject = 
        BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", selectFields, filters);
      for (DynamicObject dynamicObject : mapObject.values()) {
        TreeNode node = new TreeNode();
        node.setId(dynamicObject.getString("id"));
        node.setText(((OrmLocaleValue)dynamicObject.get("name")).toString());
        node.setParentid("-1");
        cloudNode.add(node);
      } 
    } 
    return cloudNode;
  }
  
  /**
   * When the product blacklist is non-empty, a "not in" filter is placed before the existing
   * filters. For example, [f1] with blacklist [a, b] gives [id not in (a, b), f1]. An empty
   * blacklist returns the input unchanged, which may be null.
   */
  private QFilter[] appendCloudIdQFilter(QFilter[] oldCloudIdFilter, String fieldName) {
    ProductSettingService productService = (ProductSettingService)ServiceFactory.getService(ProductSettingService.class);
    List<String> appids = productService.getCloudIdBlackList();
    if (!appids.isEmpty()) {
      List<QFilter> list = new ArrayList<>();
      list.add(new QFilter(fieldName, "not in", appids.toArray()));
      if (oldCloudIdFilter != null)
        list.addAll(Arrays.asList(oldCloudIdFilter)); 
      return list.<QFilter>toArray(new QFilter[list.size()]);
    } 
    return oldCloudIdFilter;
  }
  
  /**
   * Single-cloud form of the lookup. Every node's parent is set to the given cloudId rather than
   * read from the application record.
   */
  @Deprecated
  protected List<TreeNode> getAppNodesByCloudId(String cloudId) {
    List<TreeNode> appNodes = new ArrayList<>();
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String pageType = (String)formShowParameter.getCustomParam("pagetype");
    if (pageType != null && "extend".equals(pageType)) {
      String refAppId = (String)formShowParameter.getCustomParam("refappid");
      AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
      String refAppName = refAppMeta.getName().getLocaleValue();
      TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
      appNodes.add(node);
    } else {
      DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
      for (DynamicObject dynamicObject : dynamicObjects) {
        TreeNode node = new TreeNode();
        String nodeId = dynamicObject.getString("id");
        node.setId(nodeId);
        node.setText(dynamicObject.getString("name"));
        node.setParentid(cloudId);
        appNodes.add(node);
      } 
    } 
    return appNodes;
  }
  
  /**
   * Multi-cloud form used by the tree code. Outside extend mode, each application's parent id
   * comes from its "bizcloud" field, which lets addChildNode place it under the right cloud.
   */
  protected List<TreeNode> getAppNodesByCloudId(List<String> cloudIds) {
    List<TreeNode> appNodes = new ArrayList<>();
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String pageType = (String)formShowParameter.getCustomParam("pagetype");
    if (pageType != null && "extend".equals(pageType)) {
      String refAppId = (String)formShowParameter.getCustomParam("refappid");
      AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
      String refAppName = refAppMeta.getName().getLocaleValue();
      // Creates one node per cloud id with the same refappid, so in extend mode the reference
      // application appears under every given cloud.
      for (String cloudId : cloudIds) {
        TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
        appNodes.add(node);
      } 
    } else {
      DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
      for (DynamicObject dynamicObject : dynamicObjects) {
        TreeNode node = new TreeNode();
        String nodeId = dynamicObject.getString("id");
        node.setId(nodeId);
        node.setText(dynamicObject.getString("name"));
        node.setParentid(dynamicObject.getString("bizcloud"));
        appNodes.add(node);
      } 
    } 
    return appNodes;
  }
  
  /**
   * Scans the whole list for nodes whose parent id equals pnode's id and recurses into each one,
   * so deeper chains nest as well. Parent ids must not form a cycle, or the recursion never ends.
   * Returns pnode so the call can be used inline.
   */
  private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
    for (int i = 0; i < childNodes.size(); i++) {
      TreeNode cnode = childNodes.get(i);
      String parentId = cnode.getParentid();
      if (pnode.getId().equals(parentId))
        pnode.addChild(addChildNode(cnode, childNodes)); 
    } 
    return pnode;
  }
  
  /**
   * Supplies the children of a node when it is expanded, by way of getChildNodes.
   */
  public void refreshNode(RefreshNodeEvent e) {
    List<TreeNode> childNodes = getChildNodes(e.getNodeId());
    e.setChildNodes(childNodes);
  }
  
  /**
   * For the root, rebuilds the cloud nodes with their applications attached, just as intiTree
   * does. For other ids, searches the existing tree up to depth 20 and returns that node's
   * children, or null if the node is not found.
   */
  private List<TreeNode> getChildNodes(Object parentId) {
    List<TreeNode> cloudNodes = null;
    if (getTreeModel().getRoot().getId().equals(parentId)) {
      cloudNodes = getAllCloudNodes();
      List<String> cloudIds = new ArrayList<>(cloudNodes.size());
      for (TreeNode treeNode : cloudNodes)
        cloudIds.add(treeNode.getId()); 
      List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
      for (TreeNode treeNode : cloudNodes)
        addChildNode(treeNode, appNodes); 
    } else {
      TreeNode node = getTreeModel().getRoot().getTreeNode((String)parentId, 20);
      if (node != null)
        return node.getChildren(); 
    } 
    return cloudNodes;
  }
  
  /**
   * The "modeltype" parameter is split on commas without trimming. For example,
   * "BillFormModel,BaseFormModel" yields those two types plus PCLayoutModel. With no parameter,
   * eight default types are used. PCLayoutModel is appended in both cases.
   */
  protected JSONArray getModelFilterContent() {
    String modeltype = (String)getView().getFormShowParameter().getCustomParam("modeltype");
    JSONArray modelFilterContent = new JSONArray();
    if (!StringUtils.isEmpty(modeltype)) {
      String[] modelTypes = modeltype.split(",");
      for (String modelType : modelTypes)
        modelFilterContent.add(modelType); 
    } else {
      modelFilterContent.add("BaseFormModel");
      modelFilterContent.add("BillFormModel");
      modelFilterContent.add("ReportFormModel");
      modelFilterContent.add("DynamicFormModel");
      modelFilterContent.add("QueryListModel");
      modelFilterContent.add("MobileFormModel");
      modelFilterContent.add("BalanceModel");
      modelFilterContent.add("LogBillFormModel");
    } 
    modelFilterContent.add("PCLayoutModel");
    return modelFilterContent;
  }
  
  protected QFilter filter() {
    return new QFilter("modeltype", "in", getModelFilterContent());
  }
  
  /**
   * Collects the ids of the applications whose bizcloud equals the given id, in ascending sequence
   * order. A cloud with no applications gives an empty array, which getModelFilter still uses in
   * its "in" filter.
   */
  protected JSONArray getUnitIdsByCloudId(String bizCloudId) {
    JSONArray unitIds = new JSONArray();
    ORM orm = ORM.create();
    QFilter q = new QFilter("bizcloud", "=", bizCloudId);
    QFilter[] filters = { q };
    String selectFields = "id";
    DynamicObjectCollection query = orm.query("bos_devportal_bizapp", selectFields, filters, "sequence asc");
    for (int i = 0; i < query.size(); i++) {
      DynamicObject dynamicObject = (DynamicObject)query.get(i);
      String bizAppId = dynamicObject.getString("id");
      unitIds.add(bizAppId);
    } 
    return unitIds;
  }
}
