/*
 * Edits a list of operation-column items held in an entry grid. afterCreateNewData fills one row
 * per map from the "value" custom parameter. click opens a modal operation selector or icon
 * selector, and closedCallBack writes the chosen result into the grid's focused row. When btnok is
 * clicked, returnData validates every row, serializes each one to a map, hands the list and a
 * joined alias to the parent view, and closes. Permission ids missing from the input are looked up
 * in the "Operations" list inside the "context" custom parameter, which the selector path also
 * reads and rewrites.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class OperationColItemEditPlugin extends AbstractFormPlugin {

  private static final String FOP_ICON = "fopicon";
  private static final String FOP_KEY = "fopkey";
  private static final String VALUE = "value";
  private static final String OPERATION_NAME = "operationName";
  private static final String FOP_NAME = "fopname";
  private static final String FPERMISSIONID = "fpermissionid";
  private static final String FVISIBLE = "fvisible";
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  /**
   * Grid key that every row read and write in this plugin uses.
   */
  private String entryKey = "entryentity";

  @Override
  public void initialize() {}

  @Override
  public void registerListener(EventObject e) {
    // The fopkey text edit's button also reaches click with key fopkey, which is how the operation
    // selector opens.
    addClickListeners(new String[] {"btnok", FOP_ICON});
    TextEdit opSelect = getControl(FOP_KEY);
    opSelect.addButtonClickListener(this);
    addItemClickListeners(new String[] {"advcontoolbarap"});
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    IDataModel model = getModel();
    Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
    // Unchecked cast; a null or empty list leaves the grid with no rows.
    List<Map<String, Object>> items = (List) value;
    if (items == null || items.isEmpty()) {
        return;
    }
    // One row is created per item, and rows[i] pairs the i-th map with the index of its new row.
    int[] rows = model.batchCreateNewEntryRow(entryKey, items.size());
    int i = 0;
    for (Map<String, Object> item : items) {
      // A missing showStyle becomes 0, and a missing visible becomes true further down.
      model.setValue("fshowstyle", item.get("showStyle") == null ? 0 : item.get("showStyle"), rows[i]);
      model.setValue("fopid", item.get("id"), rows[i]);
      model.setValue(FOP_KEY, item.get("operationKey"), rows[i]);
      // The name may be a plain string, wrapped as a LocaleString, or a locale map; any other type
      // leaves the name cell unset.
      if (item.get(OPERATION_NAME) instanceof String) {
        model.setValue(FOP_NAME, new LocaleString((String) item.get(OPERATION_NAME)), rows[i]);
      } else if (item.get(OPERATION_NAME) instanceof Map) {
        model.setValue(FOP_NAME, LocaleString.fromMap((Map) item.get(OPERATION_NAME)), rows[i]);
      }
      model.setValue(FOP_ICON, item.get("icon"), rows[i]);
      model.setValue(FVISIBLE, item.get("visible") == null ? Boolean.valueOf(true) : item.get("visible"), rows[i]);
      model.setValue("fforecolor", item.get("foreColor"), rows[i]);
      model.setValue("ffontsize", item.get("fontSize"), rows[i]);

      // An empty permissionId falls back to a lookup by operation key, which yields "" when
      // nothing matches.
      String permissionId = (String) item.get("permissionId");
      if (StringUtils.isEmpty(permissionId)) {
        permissionId =
            this.getItemPermissionId((String) item.get("operationKey"));
      }
      model.setValue(FPERMISSIONID, permissionId, rows[i]);
      i++;
    }
  }

  /**
   * Returns "" when the key is empty, no Operations list is found, no operation has this Key, or
   * the chosen operation has no PermissionItemId.
   */
  private String getItemPermissionId(final String operationKey) {
    if (StringUtils.isEmpty(operationKey)) {
      return "";
    }
    List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("context");
    List<Map<String, Object>> ops = null;
    try {
      // The first context element is read as a map holding Operations; if that throws, the first
      // map of the list in the second element is used instead, and an empty list there leaves ops
      // null.
      ops = (List<Map<String, Object>>) context.get(0).get("Operations");
    } catch (Exception e) {
      if (!((List)context.get(1)).isEmpty()) {
        ops = (List<Map<String, Object>>) ((Map)((List)context.get(1)).get(0)).get("Operations");
      }

    }

    Optional<Map<String, Object>> value = (ops == null) ? Optional.empty() :
      ops.stream()
            .filter((o) -> {
              return operationKey.equals(o.get("Key"));
            }).findFirst();
    if (!value.isPresent()) {
      return "";
    }
    Map<String, Object> op = value.get();
    final String PERMISSION_ITEM_ID = "PermissionItemId";
    // Any operation type other than submitandnew (compared case-insensitively) returns its own
    // PermissionItemId, or "" when it is empty.
    if (!"submitandnew".equalsIgnoreCase((String) op.get("OperationType"))) {
      if (StringUtils.isEmpty((String) op.get("PermissionItemId"))) {
        return "";
      }
      return (String) op.get("PermissionItemId");
    }
    // "submitandnew" uses the permission item of the submit operation
    Optional<Map<String, Object>> submit = ops.stream().filter((o) -> {
                                                    return "submit".equals(o.get("OperationType"));
                                                  })
                                                  .findFirst();
    if (!submit.isPresent()) {
      return "";
    }
    if (!StringUtils.isEmpty((String) submit.get().get("PermissionItemId"))) {
      return (String) submit.get().get("PermissionItemId");
    } else {
      return "";
    }

  }

  @Override
  public void click(EventObject evt) {
    // Lowercasing lets keys match the lowercase constants whatever case the control reports.
    String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
    switch (key) {
      case FOP_KEY:
        this.showOperationSelector(evt);
        break;
      case FOP_ICON:
        this.showImageSelector(evt);
        break;
      case "btnok":
        this.returnData();
        break;
      default:
        break;
    }
  }

  private void showOperationSelector(EventObject evt) {
      List<Object> context = (List<Object>) this.getView().getFormShowParameter().getCustomParam("context");
      // Runs before the context is passed on, so the selector receives the Operations list already
      // replaced from the page cache.
      this.setOperations(context);
      FormShowParameter param = new FormShowParameter();
      param.getOpenStyle().setShowType(ShowType.Modal);
      param.setCustomParam("context", context);
      param.setFormId("ide_operationselect");
      param.setCustomParam("designerPageId", this.getView().getFormShowParameter().getCustomParam("designerPageId"));
      param.setCustomParam("fromProFormDesigner", this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
      param.setCustomParam("designerEntityId", this.getView().getFormShowParameter().getCustomParam("designerEntityId"));
      param.setCustomParam("lastEntityVersion", this.getView().getFormShowParameter().getCustomParam("lastEntityVersion"));
      // The action id "selectOperation" is what closedCallBack matches to route the result.
      param.setCloseCallBack(new CloseCallBack(this, "selectOperation"));
      this.getView().showForm(param);
  }

    /**
     * Reads Operations with the same first-element, then second-element fallback as
     * getItemPermissionId; nothing changes unless ops is found and the page cache holds a
     * non-empty selectedOperations JSON.
     */
    private void setOperations(List<Object> context) {
        List<Object> ops = null;
        try {
            ops = (List<Object>)((Map<String, Object>)context.get(0)).get("Operations");
        }
        catch (Exception e) {
            if (!((List<Object>)context.get(1)).isEmpty()) {
                ops = (List<Object>)((Map<String, Object>)((List<Object>)context.get(1)).get(0)).get("Operations");
            }
        }
        if (ops != null) {
            final String operations = this.getPageCache().get("selectedOperations");
            if (StringUtils.isEmpty(operations)) {
                return;
            }
            final List<Map<String, Object>> cachedOps = SerializationUtils.fromJsonStringToList(operations, Map.class);
            // Clearing and refilling the same list object, rather than replacing it, makes the
            // change visible through the context list passed to the selector.
            ops.clear();
            ops.addAll(cachedOps);
        }
    }
    
	private void showImageSelector(EventObject evt) {
		FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_vectorlist");
		// Handled in closedCallBack under the action id "selectImage".
		parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
		this.getView().showForm(parameter);
		
	}
	/**
	 * True for null, for an empty map, or when every locale value is empty; {zh_CN:"",
	 * en_US:"Save"} gives false.
	 */
	private boolean isBlankLocaleVlue(ILocaleString localeString) {
		if (localeString == null || localeString.size() == 0) {
			return true;
		}
		for (Map.Entry<String, String> entry : localeString.entrySet()) {
			if (StringUtils.isNotEmpty(entry.getValue())) {
				return false;
			}
		}
		return true;
	}
  private void returnData() {
      // Operation keys seen in earlier rows, used to reject duplicates.
      Set<String> items = new HashSet<>(16);
      List<Map<String, Object>> currItems = new ArrayList(10);
      IDataModel model = this.getModel();
      int rowCount = model.getEntryRowCount(this.entryKey);
      // The first invalid row shows a tip with its 1-based number (i + 1) and returns without
      // sending data or closing.
      for ( int i = 0; i < rowCount; ++i) {
          OperationColItem item;
          Object opname = model.getValue(FOP_NAME, i);
          // Only an ILocaleString is checked for blankness here; a null name passes this check.
          if (opname instanceof ILocaleString && this.isBlankLocaleVlue((ILocaleString)opname)) {
             this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行，操作名称不能为空。", "OperationColItemEditPlugin_0", "bos-designer-plugin", new Object[0]), i + 1));

             return;
          }

          if (StringUtils.isBlank((String) model.getValue(FOP_KEY, i))) {
             this.getView().showTipNotification(String.format( ResManager.loadKDString("第%s行，操作代码不能为空。", "OperationColItemEditPlugin_1", "bos-designer-plugin", new Object[0]), i + 1));
             return;
          }
          
          // fshowstyle is parsed through toString, the name is cast to a Map for fromMap, and a
          // null visible becomes true.
          item = new OperationColItem((String) model.getValue("fopid", i), Integer.parseInt(model.getValue("fshowstyle", i).toString()), LocaleString.fromMap((Map)opname), (String) model.getValue(FOP_KEY, i), (String) model.getValue(FOP_ICON, i), model.getValue(FVISIBLE, i) == null ? true : Boolean.parseBoolean(model.getValue(FVISIBLE, i).toString()), (String)model.getValue("fforecolor", i), (String)model.getValue("ffontsize", i));
          // The check runs against earlier rows only, so if rows 1 and 3 both use "save", the tip
          // names row 3.
          if (items.contains(item.getOperationKey())) {
              this.getView().showTipNotification(String.format( ResManager.loadKDString("第%s行，操作已存在，请勿添加重复的操作。", "OperationColItemEditPlugin_2", "bos-designer-plugin", new Object[0]), i + 1));
              return;
          }
          if (model.getValue(FPERMISSIONID, i) != null) {
              item.setPermissionId((String)model.getValue(FPERMISSIONID, i));
          }
          items.add(item.getOperationKey());
          // The binder returns OperationColItem's entity type for any type name it is given.
          DcJsonSerializer serializer = new DcJsonSerializer(new DcBinder() {
              public IDataEntityType tryBindToType(String name, Map<String, String> attributes) {
                  return OrmUtils.getDataEntityType(OperationColItem.class);
              }
          });
          Map<String, Object> serializeToMap = serializer.serializeToMap(item, null);
          // visible is set straight from isVisible, so the key holds that value whatever the
          // serializer wrote for it.
          serializeToMap.put("visible", item.isVisible());
          currItems.add(serializeToMap);
      }

      Map<String, Object> para = new HashMap<>();
      // The itemId, metaType and propertyName custom parameters this form received are passed back
      // unchanged next to the new value.
      para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
      para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
      para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
      para.put(VALUE, currItems);
      para.put("alias", this.getAlias(currItems));
      this.getView().returnDataToParent(para);
      this.getView().close();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    // A close without return data leaves the grid untouched.
    if (evt.getReturnData() == null) {
        return;
    }
    String actionId = evt.getActionId();

    AbstractGrid grid = this.getView().getControl(entryKey);
    // Both selectors write into whichever grid row has focus when the dialog closes.
    int rowKey = grid.getEntryState().getFocusRow();
    
    if ("selectOperation".equalsIgnoreCase(actionId)){
      Object retData = evt.getReturnData();
      // The operation selector may return a single map or a list; for a list only the first
      // element is used.
      if (retData instanceof Map){
        this.getModel().setValue(FOP_KEY, (String) ((Map) retData).get(VALUE),rowKey);
        this.getModel().setValue(FOP_NAME, (String) ((Map) retData).get("opName"),rowKey);
        this.getModel().setValue(FPERMISSIONID, (String) ((Map) retData).get("opPermissionId"), rowKey);
      } else {
        this.getModel().setValue(FOP_KEY, ((Map) ((List)retData).get(0)).get(VALUE),rowKey);
        this.getModel().setValue(FOP_NAME, ((Map) ((List)retData).get(0)).get("opName"), rowKey);
        this.getModel().setValue(FPERMISSIONID, ((Map) ((List)retData).get(0)).get("opPermissionId"), rowKey);
      }
  
    }else if ("selectImage".equalsIgnoreCase(actionId)) {
		// The icon selector's result is cast to a map, and its value becomes the icon of the
		// focused row.
		Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
		getModel().setValue(FOP_ICON, imgData.get(VALUE), rowKey);
    }

  }
  /**
   * Joins each item's operationName with "; ", so names A and B give "A; B"; a null or empty list
   * gives a single space.
   */
  private Object getAlias(List<Map<String, Object>> items) {
    if (items == null || items.isEmpty()) {
        return " ";
    }
    StringBuilder alias = new StringBuilder();
    
    for (Map<String, Object> item : items) {
        // While the builder is empty it appends its own empty text, so no separator comes before
        // the first name.
        alias.append((alias.length() == 0) ? alias.toString() : "; ").append(item.get(OPERATION_NAME).toString());
    }
    return alias.toString();
  }

}
