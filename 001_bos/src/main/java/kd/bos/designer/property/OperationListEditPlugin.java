/*
 * Lets a designer user edit an entity's list of operations and hand the result back to the
 * property that opened this form. The incoming "value" list of operation maps fills the grid and
 * is also stored as JSON in the page cache under "value". That cache copy holds the full operation
 * maps, while the grid only shows type, code and name. New, edit and delete actions update both
 * copies, with new and edit going through a modal "ide_operationedit" form and its close
 * callbacks. On OK, the cached list and a comma-joined alias are returned to the parent and, for a
 * sub-form designer, also pushed into the designer control.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class OperationListEditPlugin
  extends AbstractFormPlugin
  implements RowClickEventListener {
  private static final String ENTRY_KEY = "entryentity";
  private static final String BTN_NEW = "btnnew";
  private static final String BTN_EDIT = "btnedit";
  private static final String BTN_DEL = "btndel";
  private static final String BTN_DOWN = "btndown";
  private static final String BTN_UP = "btnup";
  private static final String VALUE = "value";
  private static final String FTYPE = "ftype";
  private static final String OPERATION_TYPE = "OperationType";
  private static final String FCODE = "fcode";
  private static final String FNAME = "fname";
  private static final String META_TYPE = "metaType";
  private static final String ROW_KEY = "RowKey";
  private static final String IS_EXT = "2";
  
  /**
   * Registers the buttons (btnok only here), the toolbar item handler and this plugin as row-click
   * listener, so that entryRowClick runs when a grid row is clicked.
   */
  public void initialize() {
    addClickListeners(new String[] { "btnnew", "btnedit", "btndel", "btnok", "btndown", "btnup" });
    addItemClickListeners(new String[] { "advcontoolbarap" });
    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    entryGrid.addRowClickListener(this);
  }
  
  /**
   * A missing or non-List "value" becomes an empty list, so no rows are created. The cache is
   * still written in that case, so getOps later reads a serialized list instead of an absent
   * entry.
   */
  public void afterCreateNewData(EventObject e) {
    Object value = getView().getFormShowParameter().getCustomParams().get("value");
    List<Map<String, Object>> ops = (List)((value instanceof List) ? value : new ArrayList());
    if (ops.size() > 0) {
      IDataModel model = getModel();
      int[] rowKeys = model.batchCreateNewEntryRow("entryentity", ops.size());
      int i = 0;
      for (Map<String, Object> op : ops) {
        model.setValue("fid", op.get("Id"), rowKeys[i]);
        model.setValue("ftype", op.get("OperationType"), rowKeys[i]);
        model.setValue("fcode", op.get("Key"), rowKeys[i]);
        // The index is post-incremented only on the last setValue, so all four fields of one op
        // land in the same row. For 3 ops, rowKeys has length 3 and i walks 0, 1, 2.
        model.setValue("fname", op.get("Name"), rowKeys[i++]);
      } 
    } 
    getPageCache().put("value", SerializationUtils.toJsonString(ops));
  }
  
  public void click(EventObject evt) {
    Button btn = (Button)evt.getSource();
    // Keys are lower-cased with a fixed locale so the match does not depend on the server locale.
    // A key not listed falls through and nothing happens.
    switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
      case "btnnew":
        addOperation();
        return;
      case "btnedit":
        editOperation();
        return;
      case "btndel":
        deleteOperation();
        return;
      case "btndown":
        move(-1);
        return;
      case "btnup":
        move(1);
        return;
      case "btnok":
        close();
        return;
    } 
  }
  
  // A positive step moves the focused row up, a negative step moves it down.
  private void move(int step) {
    AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
    int rowKey = grid.getEntryState().getFocusRow();
    // The rowKey > 0 check keeps the first row from moving up, and rowKey < count - 1 keeps the
    // last row from moving down. With 4 rows, focus 3 and step -1, 3 < 3 fails and nothing moves.
    if (rowKey > 0 && step > 0) {
      getModel().moveEntryRowUp("entryentity", rowKey);
    } else if (rowKey < getModel().getEntryRowCount("entryentity") - 1 && step < 0) {
      getModel().moveEntryRowDown("entryentity", rowKey);
    } 
  }
  
  /**
   * Builds the result from this form's own custom params plus the current cached ops. It returns
   * the result to the parent and closes the view before forwarding the same map to the designer.
   */
  private void close() {
    Map<String, Object> para = new HashMap<>();
    para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
    para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
    para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
    List<Map<String, Object>> ops = getOps();
    para.put("value", ops);
    para.put("alias", getOperationAlias(ops));
    getView().returnDataToParent(para);
    getView().close();
    // Only when opened from the sub-form designer is the map also set on that page's
    // "formdesigner" control. sendFormAction then flushes the change to that other view.
    if ("subformdesigner".equals(getView().getFormShowParameter().getCloseCallBack().getControlKey())) {
      IFormView formView = getView().getView((String)getView().getFormShowParameter().getCustomParam("designerPageId"));
      FormDesigner designer = (FormDesigner)formView.getControl("formdesigner");
      if (designer != null) {
        designer.setProperty(para);
        getView().sendFormAction(formView);
      } 
    } 
  }
  
  /**
   * Joins the Name of each op with commas. On the first pass alias is still empty, so an empty
   * string is appended instead of a comma. Names A, B, C give "A,B,C"; a null or empty list gives
   * "".
   */
  private String getOperationAlias(List<Map<String, Object>> ops) {
    StringBuilder alias = new StringBuilder();
    if (ops == null || ops.isEmpty())
      return alias.toString(); 
    for (Map<String, Object> op : ops) {
      alias.append((alias.length() == 0) ? alias.toString() : ",").append(op.get("Name"));
    } 
    return alias.toString();
  }
  
  /**
   * Passes the current cached ops and the "isNewOp" marker to the edit form. Its result comes back
   * in closedCallBack under action id "new".
   */
  private void addOperation() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("ide_operationedit");
    List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get("context");
    parameter.setCustomParam("MetaContext", context);
    parameter.setCustomParam("formId", getView().getFormShowParameter().getParentFormId());
    parameter.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
    parameter.setCustomParam("Ops", getOps());
    parameter.setCustomParam("buttonOpType", "isNewOp");
    parameter.setCloseCallBack(new CloseCallBack(this, "new"));
    getView().showForm(parameter);
  }
  
  /**
   * Needs a focused row whose fcode is set; otherwise it silently returns or shows a tip. The op
   * map comes from the cache by key, and the grid row index is stamped into it as RowKey. That
   * lets the "edit" callback update the right row.
   */
  private void editOperation() {
    AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
    int rowKey = grid.getEntryState().getFocusRow();
    if (rowKey >= 0) {
      String opKey = (String)getModel().getValue("fcode", rowKey);
      if (opKey == null) {
        return;
      }
      FormShowParameter parameter = new FormShowParameter();
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setFormId("ide_operationedit");
      // If no cached op matches, this is a fresh empty map, so "op" carries only RowKey and opId
      // is null.
      Map<String, Object> currentOp = getCurrentOp(opKey);
      currentOp.put("RowKey", Integer.valueOf(rowKey));
      parameter.setCustomParam("op", currentOp);
      parameter.setCustomParam("Ops", getOps());
      parameter.setCustomParam("formId", getView().getFormShowParameter().getParentFormId());
      List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get("context");
      parameter.setCustomParam("MetaContext", context);
      parameter.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
      parameter.setCustomParam("buttonOpType", "isEditOp");
      parameter.setCustomParam("opId", currentOp.get("Id"));
      parameter.setCustomParam("entityId", getView().getFormShowParameter().getCustomParam("itemId"));
      parameter.setCustomParam("modelType", getView().getFormShowParameter().getCustomParam("modelType"));
      parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
      getView().showForm(parameter);
    } else {
      getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperationListEditPlugin_0", "bos-designer-plugin", new Object[0]));
    } 
  }
  
  /**
   * Case-insensitive match on Key. The first match wins; with no match an empty map is returned
   * rather than null.
   */
  private Map<String, Object> getCurrentOp(String key) {
    List<Map<String, Object>> ops = getOps();
    for (Map<String, Object> op : ops) {
      if (key.equalsIgnoreCase((String)op.get("Key")))
        return op; 
    } 
    return new HashMap<>();
  }
  
  /**
   * Deserializes the cache on every call. Changes to the returned list therefore only stick once
   * they are serialized back, as appendOp, editOp and deleteOperation do.
   */
  private List<Map<String, Object>> getOps() {
    return SerializationUtils.fromJsonStringToList(getPageCache().get("value"), Map.class);
  }
  
  private void appendOp(Map<String, Object> op) {
    List<Map<String, Object>> ops = getOps();
    ops.add(op);
    getPageCache().put("value", SerializationUtils.toJsonString(ops));
  }
  
  /**
   * Matches on Id, calling equals on opEdit's Id, so opEdit must carry a non-null Id. The
   * replacement keeps the op's position. It returns that index, or -1 without touching the cache.
   */
  private int editOp(Map<String, Object> opEdit) {
    List<Map<String, Object>> ops = getOps();
    int i = 0;
    int index = -1;
    for (Map<String, Object> op : ops) {
      if (opEdit.get("Id").equals(op.get("Id"))) {
        index = i;
        break;
      } 
      i++;
    } 
    if (index >= 0) {
      ops.set(index, opEdit);
      getPageCache().put("value", SerializationUtils.toJsonString(ops));
    } 
    return index;
  }
  
  private void deleteOperation() {
    AbstractGrid grid = (AbstractGrid)getView().getControl("entryentity");
    int rowIndex = grid.getEntryState().getFocusRow();
    // Removes the first cached op whose Key matches the row's fcode, ignoring case. If none
    // matches, neither cache nor grid changes.
    if (rowIndex >= 0) {
      String opKey = (String)getModel().getValue("fcode", rowIndex);
      List<Map<String, Object>> ops = getOps();
      for (int i = 0; i < ops.size(); i++) {
        Map<String, Object> item = ops.get(i);
        if (opKey.equalsIgnoreCase((String)item.get("Key"))) {
          ops.remove(i);
          // Replays a row click on the row above before deleting, so the delete button's state
          // follows that row. For row 0 this passes -1, which entryRowClick ignores.
          RowClickEvent evt = new RowClickEvent(this, rowIndex - 1);
          entryRowClick(evt);
          getPageCache().put("value", SerializationUtils.toJsonString(ops));
          getModel().deleteEntryRow("entryentity", rowIndex);
          return;
        } 
      } 
    } else {
      getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperationListEditPlugin_0", "bos-designer-plugin", new Object[0]));
    } 
  }
  
  public void closedCallBack(ClosedCallBackEvent e) {
    // A dialog closed without data returns null and is ignored.
    if (e.getReturnData() == null)
      return; 
    Map<String, Object> op = (Map<String, Object>)e.getReturnData();
    if (e.getActionId().equals("new")) {
      String opType = (String)op.get("OperationType");
      List<Map<String, Object>> ops = getOps();
      if (ops != null)
        for (Map<String, Object> operation : ops) {
          // For every cached op sharing the new op's OperationType, the entity's extension lock
          // for "repetition" is looked up, first by op Id and, if that yields "defaults", by op
          // Key. A "lock" result rejects the new op with an error, and neither grid nor cache
          // changes.
          if (opType.equals(operation.get("OperationType"))) {
            String entityId = (String)getView().getFormShowParameter().getCustomParam("itemId");
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), 
                (String)operation.get("Id"), "repetition");
            if ("defaults".equals(lockType.toString()))
              lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), 
                  (String)operation.get("Key"), "repetition"); 
            if ("lock".equals(lockType.toString())) {
              getView().showErrorNotification(
                  String.format(ResManager.loadKDString("“%s”操作类型已存在，不允许重复新增。", "OperationListEditPlugin_1", "bos-designer-plugin", new Object[0]), new Object[] { opType }));
              return;
            } 
          } 
        }  
      // The new row gets type, code and name, and the full map is appended to the cache. The grid
      // and the cached list therefore grow together.
      int rowIndex = getModel().createNewEntryRow("entryentity");
      getModel().setValue("ftype", opType, rowIndex);
      getModel().setValue("fcode", op.get("Key"), rowIndex);
      getModel().setValue("fname", op.get("Name"), rowIndex);
      appendOp(op);
    } else if (e.getActionId().equals("edit")) {
      int rowKey = ((Integer)op.get("RowKey")).intValue();
      getModel().setValue("ftype", op.get("OperationType"), rowKey);
      getModel().setValue("fcode", op.get("Key"), rowKey);
      getModel().setValue("fname", op.get("Name"), rowKey);
      // RowKey only routes the result back to its grid row. It is removed before editOp so it is
      // not stored with the op.
      op.remove("RowKey");
      editOp(op);
    } 
  }
  
  /**
   * Same dispatch as click, but for toolbar items; there is no OK case here.
   */
  public void itemClick(ItemClickEvent evt) {
    String key = evt.getItemKey();
    switch (key.toLowerCase(Locale.ENGLISH)) {
      case "btnnew":
        addOperation();
        return;
      case "btnedit":
        editOperation();
        return;
      case "btndel":
        deleteOperation();
        return;
      case "btndown":
        move(-1);
        return;
      case "btnup":
        move(1);
        return;
    } 
  }
  
  /**
   * Enables or disables the delete button for the clicked row. The row's fid is matched by Id
   * against the cached ops, and the entity's lock type for its root primary key's "Operations"
   * field is read. With no cached ops it returns early and leaves the button as it was.
   */
  public void entryRowClick(RowClickEvent evt) {
    int row = evt.getRow();
    if (row < 0)
      return; 
    String opId = (String)getModel().getValue("fid", row);
    String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
    String entityId = (String)getView().getFormShowParameter().getCustomParam("itemId");
    EntityMetadata metadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
    String pkId = metadata.getRootEntity().getPkId();
    String lockType = ExtensibleDao.getExtLockType(metadata, "Field", modelType, pkId, "Operations").toString();
    List<Map<String, Object>> ops = getOps();
    if (CollectionUtils.isEmpty(ops)) {
      return;
    } else {
      boolean inherit = false;
      for (Map<String, Object> op : ops) {
        if (StringUtils.isNotBlank(opId) && opId.equals(op.get("Id"))) {
          // Inherit counts only when present and true; a missing value leaves inherit false, so
          // the button stays enabled.
          inherit = (StringUtils.isNotBlank(op.get("Inherit")) && ((Boolean)op.get("Inherit")).booleanValue());
          break;
        } 
      } 
      // Inherited operations cannot be deleted while the operation list is locked.
      if (inherit && ("lock".equals(lockType) || "speciallock".equals(lockType))) {
        getView().setEnable(Boolean.FALSE, new String[] { "btndel" });
      } else {
        getView().setEnable(Boolean.TRUE, new String[] { "btndel" });
      } 
      return;
    } 
  }
  
  public void entryRowDoubleClick(RowClickEvent rowClickEvent) {
    // Runs the row-click logic for the double-clicked row, then opens the editor. editOperation
    // itself uses the grid's focused row.
    RowClickEvent evt = new RowClickEvent(this, rowClickEvent.getRow());
    entryRowClick(evt);
    editOperation();
  }
}
