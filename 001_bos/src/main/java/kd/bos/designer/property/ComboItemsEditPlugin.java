/*
 * Backs a designer dialog for editing a combo field's drop-down items. afterCreateNewData loads
 * the items passed in the "value" show parameter into the EntryEntity grid. Button and toolbar
 * clicks add or delete rows or open an image picker, and OK checks for duplicate values before
 * returning the items to the parent form. Before the rows are filled, oriFieldItemsLockType caches
 * a map from inherited item values to the field's extension lock type, and row clicks and move
 * operations read that map to disable the move and delete buttons. Image URLs carry the domain
 * context URL while being edited, and getComboItems strips it again when the items are returned.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.url.UrlService;

public class ComboItemsEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
  /**
   * These keys are lower case because click lowercases the source control key before matching it
   * against them.
   */
  private static final String BTN_ADD = "btnadd", BTN_DEL = "btndel", BTN_OK = "btnok", FIMAGE_KEY = "fimagekey";
  private static final String VALUE = "value";
  private static final String F_IMAGE_KEY = "FImageKey";
  private static final String ITEM_VISIBLE = "ItemVisible";
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  private static final String TYPE = "_Type_";
  private static final String fvalue = "fvalue";
  String entryKey = "EntryEntity";
  /**
   * These buttons are switched as one group: entryRowClick enables all of them, and the "lock"
   * type disables all of them.
   */
  private static final String[] ALL_ITEMS =
      new String[] {"btnup", "btndown", BTN_ADD, BTN_DEL};
  /**
   * Page-cache key for the JSON map from item value to lock type. oriFieldItemsLockType writes it,
   * and afterCreateNewData, entryRowClick and afterDoOperation read it.
   */
  private static final String CACHE_KEY = "oriFieldItemsLockType_cache";

  @Override
  public void initialize() {
    addClickListeners(new String[] {BTN_ADD, BTN_DEL, BTN_OK, FIMAGE_KEY});
    addItemClickListeners(new String[] {"advcontoolbarap"});
    // Row clicks on the grid go to entryRowClick, which recomputes the button state for the
    // clicked row.
    AbstractGrid grid = getControl(entryKey);
    grid.addRowClickListener(this);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // Must run before the cache is read below, because it writes the lock map. With a blank entity
    // id the map is empty, so no row is locked.
    oriFieldItemsLockType();
    Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
    List<Map<String, Object>> items =
        value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    if (items != null && items.size() > 0) {
      IDataModel model = this.getModel();
      // Rows are created in one batch and then filled by position, so rowIndexs[i] is the row for
      // the i-th item.
      int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
      int i = 0;
      String cache = getPageCache().get(CACHE_KEY);
      Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
      EntryGrid grid = this.getControl(entryKey);
      String rootUrl = UrlService.getDomainContextUrl();
      for (Map<String, Object> item : items) {
        if (StringUtils.isNotBlank(item.get("ImageKey"))) {
          // Stored image keys are relative. The domain context URL is prefixed so the grid can
          // show the picture, and getComboItems strips it again on return.
          model.setValue("FImageKey", rootUrl + item.get("ImageKey"), rowIndexs[i]);
        }
        model.setValue("FCaption", item.get("Caption"), rowIndexs[i]);
        model.setValue("FValue", item.get("Value"), rowIndexs[i]);
        model.setValue(ITEM_VISIBLE, item.get(ITEM_VISIBLE), rowIndexs[i]);
        // 显示标准下拉项中被继承的字段不能移动和删除
        if ("lock".equals(mapping.get(item.get("Value")))
            || "speciallock".equals(mapping.get(item.get("Value")))) {
          // Both lock types lock the whole grid row. The button states differ, though:
          // setItemsEnable still leaves add enabled for "speciallock".
          grid.setRowLock(Boolean.TRUE, new int[] {i});
        }
        i++;
      }
    }
    Object type = getView().getFormShowParameter().getCustomParams().get(TYPE);
    // Mobile filter column types hide controls. The check-box variant can neither add, delete nor
    // pick images, and the plain variant only loses the image picker.
    if ("MobCommonCheckBoxFilterColumnAp".equals(type)) {
      getView().setVisible(false, new String[] {BTN_ADD, BTN_DEL, "fimagekey"});
    } else if ("MobCommonFilterColumnAp".equals(type)) {
      getView().setVisible(false, new String[] {"fimagekey"});
    }
    getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
  }

  /**
   * Builds the lock map. Every id returned by ExtensibleDao.getBasePropIds for the field's Items
   * maps to the same lock type string, which is read from the entity metadata's extension lock
   * setting. The button state is set once from that type. The entity id comes from the "Id" of the
   * first element of the "context" parameter, and the field is identified by "itemId".
   */
  private void oriFieldItemsLockType() {
    String itemId = (String) getView().getFormShowParameter().getCustomParam("itemId");
    String entityId =
        (String) (((Map<String, Object>) ((List<?>) getView().getFormShowParameter()
            .getCustomParam("context")).get(0)).get("Id"));
    Map<String, Object> map = new HashMap<>(16);
    if (StringUtils.isNotBlank(entityId)) {
      Set<String> oriFieldItems = ExtensibleDao.getBasePropIds(getPageCache(), MetaCategory.Entity,
          entityId, itemId, "Items");
      EntityMetadata entityMetadata =
          (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
      String lockType =
          ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(),
              itemId, "Items").toString();
      setItemsEnable(lockType);
      for (String oriFieldItem : oriFieldItems) {
        map.put(oriFieldItem, lockType);
      }
    }
    // The map is written even when the entity id is blank, so the later readers of CACHE_KEY find
    // a JSON object to parse.
    getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(map));
  }

  @Override
  public void click(EventObject evt) {
    String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
    switch (key) {
      case BTN_ADD:
        this.addComboItem();
        break;
      case BTN_DEL:
        this.deleteComboItem();
        break;
      case FIMAGE_KEY:
        this.showImageSelector(evt);
        break;
      case BTN_OK:
        this.returnData();
        break;
    }
  }

  private void showImageSelector(EventObject evt) {
    FormShowParameter parameter = new FormShowParameter();
    // The selector is modal, and its result comes back in closedCallBack under the action id
    // "selectImage".
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("ide_pictureselector");
    parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
    getView().showForm(parameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    // A closed selector with no return data leaves the row's image unchanged.
    if (evt.getReturnData() == null) {
      return;
    }
    String actionId = evt.getActionId();
    if ("selectImage".equalsIgnoreCase(actionId)) {
      Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
      AbstractGrid grid = getView().getControl(entryKey);
      // The image goes to whichever row has focus when the selector closes.
      int rowKey = grid.getEntryState().getFocusRow();
      String rootUrl = UrlService.getDomainContextUrl();
      // A blank selected value clears the image. Otherwise the relative key gets the domain URL
      // prefix, as in afterCreateNewData.
      if (StringUtils.isBlank(imgData.get(VALUE))) {
        this.getModel().setValue(F_IMAGE_KEY, "", rowKey);
      } else {
        this.getModel().setValue(F_IMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
      }
    }
  }

  /**
   * Groups rows by fvalue to find duplicates. For example, rows with seq 2 and 5 sharing a value
   * give one message listing "2、5". Any duplicate shows an error and keeps the dialog open.
   * Otherwise the item id, meta type, property name, serialized items and alias go to the parent,
   * and the dialog closes.
   */
  private void returnData() {
    Map<String, List<DynamicObject>> map = new HashMap<>(16);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
    for (DynamicObject entry : entryEntity) {
      String key = entry.getString(fvalue);
      if (map.containsKey(key)) {
        map.get(key).add(entry);
      } else {
        List<DynamicObject> list = new ArrayList<>(10);
        list.add(entry);
        map.put(key, list);
      }
    }
    StringBuilder tips = new StringBuilder();
    for (List<DynamicObject> dynamicObjects : map.values()) {
      if (dynamicObjects.size() > 1) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject dyn : dynamicObjects) {
          rows.append(dyn.get("seq")).append("、");
        }
        tips.append(String.format(
            ResManager.loadKDString("第 %s 行下拉值重复", "ComboItemsEditPlugin_6", BOS_DESIGNER_PLUGIN),
            rows.substring(0, rows.length() - 1))).append("；");
      }
    }
    if (StringUtils.isNotBlank(tips)) {
      // The final "；" separator is replaced by "。" to end the message.
      String error = tips.replace(tips.length() - 1, tips.length(), "。").toString();
      getView().showErrorNotification(error);
      return;
    }
    Map<String, Object> para = new HashMap<String, Object>();
    para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
    para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
    para.put("propertyName",
        getView().getFormShowParameter().getCustomParams().get("propertyName"));
    para.put("value", getComboItems());
    para.put("alias", getComboAlias());
    getView().returnDataToParent(para);
    getView().close();
  }

  /**
   * Joins each row's caption, wrapped as a LocaleString for the current language, with commas.
   * Rows are read by position i, so rows that getComboItems skips as empty still add an entry
   * here.
   */
  private String getComboAlias() {
    String alias = "";
    IDataModel model = getModel();
    DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);
    if (rowKeyobjs != null) {
      int i = 0;
      for (DynamicObject rowKeyObj : rowKeyobjs) {
        alias = (alias.equals("") ? alias : (alias + ",")) + new LocaleString(
            Lang.get().toString(), (String) model.getValue("fcaption", i)).toString();
        i++;
      }
    }
    return alias;
  }

  /**
   * Turns each grid row into a ComboItem and serializes the list through ComboJsonSerializer with
   * the DC JSON serializer. It returns the serialized "Items" value, or the plain list if the
   * serialized map lacks that key.
   */
  private Object getComboItems() {
    List<ComboItem> items = new ArrayList<>();
    IDataModel model = this.getModel();
    DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);
    if (rowKeyobjs != null) {
      String rootUrl = UrlService.getDomainContextUrl();
      // With the trailing "/" removed, a key stored as root + "/img/a.png" becomes "/img/a.png"
      // after substringAfter.
      if (rootUrl.endsWith("/")) {
        rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
      }
      int i = 0;
      for (DynamicObject rowKeyObj : rowKeyobjs) {
        Object imageKey = model.getValue("fimagekey", i);
        Object caption = model.getValue("fcaption", i);
        Object value = model.getValue(fvalue, i);
        // A row is skipped only when image, caption and value are all empty. The index i still
        // advances, so later rows keep reading their own positions.
        if (!(ObjectUtils.isEmpty(imageKey) && ObjectUtils.isEmpty(caption)
            && ObjectUtils.isEmpty(value))) {
          if (StringUtils.isNotBlank(imageKey)) {
            imageKey = StringUtils.substringAfter(imageKey.toString(), rootUrl);
          }
          items.add(new ComboItem(i, new LocaleString(Lang.get().toString(), (String) caption),
              value, imageKey, Boolean.TRUE.equals(model.getValue(ITEM_VISIBLE, i))));
        }
        i++;
      }
    }
    ComboJsonSerializer comboJson = new ComboJsonSerializer();
    comboJson.setItems(items);
    List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
    dts.add(OrmUtils.getDataEntityType(ComboJsonSerializer.class));
    ListDcxmlBinder binder = new ListDcxmlBinder(false, dts);
    DcJsonSerializer serializer = new DcJsonSerializer(binder);
    Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
    return mapCombo.containsKey("Items") ? mapCombo.get("Items") : items;
  }

  private void deleteComboItem() {
    IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
    IDataModel model = (IDataModel) getView().getService(IDataModel.class);
    int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
    // A first entry of -1 means no row is selected, and the user gets the tip instead.
    if (rowIndexs.length > 0 && rowIndexs[0] != -1) {
      model.deleteEntryRows(entryKey, rowIndexs);
      // 当前选中行上移
      entryRowClick(new RowClickEvent(this, rowIndexs[0] - 1));
    } else {
      getView().showTipNotification(ResManager
          .loadKDString("请选择要执行的数据。", "ComboItemsEditPlugin_2", BOS_DESIGNER_PLUGIN), Integer.valueOf(3000));
    }
  }

  private void addComboItem() {
    IDataModel model = (IDataModel) getView().getService(IDataModel.class);
    AbstractGrid grid = getView().getControl(entryKey);
    model.getDataEntity(true);
    int newRowKey = model.createNewEntryRow(entryKey);
    // Selecting the new row moves the grid's focus to it, so the image picker and later actions
    // apply to it.
    grid.selectRows(newRowKey, true);
  }

  /**
   * A serialization wrapper. Declaring ComboItem as the collection item type lets the DC
   * serializer in getComboItems emit the list under "Items".
   */
  public static class ComboJsonSerializer {
    private List<ComboItem> items = new ArrayList<>();

    @CollectionPropertyAttribute(collectionItemPropertyType = ComboItem.class)
    public List<ComboItem> getItems() {
      return items;
    }

    public void setItems(List<ComboItem> items) {
      this.items = items;
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String key = evt.getItemKey();
    switch (key) {
      case BTN_ADD:
        this.addComboItem();
        break;
      case BTN_DEL:
        this.deleteComboItem();
        break;
      case FIMAGE_KEY:
        this.showImageSelector(evt);
        break;
      case BTN_OK:
        this.returnData();
        break;
    }

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    if ("moveentryup".equals(e.getOperateKey())) {
      String cache = getPageCache().get(CACHE_KEY);
      Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
      EntryGrid entryGrid = getControl(entryKey);
      int[] selectRows = entryGrid.getSelectRows();
      int currentRow = selectRows[0];
      // 移动到第二行时，上面的（第一行）是不可移动行，因此上按钮需要禁用
      String value = (String) getModel().getValue(fvalue, currentRow - 1);
      String lockType = (String) mapping.get(value);
      if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
        getView().setEnable(Boolean.valueOf(false), new String[] {"moveup"});
      }
      entryRowClick(new RowClickEvent(this, currentRow));
    } else if ("moveentrydown".equals(e.getOperateKey())) {
      getView().setEnable(Boolean.valueOf(true), new String[] {"moveup"});
    }
  }

  @Override
  public void entryRowClick(RowClickEvent e) {
    if (e.getRow() < 0) {
      return;
    }
    getView().setEnable(Boolean.valueOf(true), ALL_ITEMS);
    String cache = getPageCache().get(CACHE_KEY);
    Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
    String value = (String) getModel().getValue(fvalue, e.getRow());
    String lockType = (String) mapping.get(value);
    String lastRowValue = (String) getModel().getValue(fvalue, e.getRow() - 1);
    String lastRowLockType = (String) mapping.get(lastRowValue);
    if ("lock".equals(lastRowLockType) || "speciallock".equals(lastRowLockType)) {
      getView().setEnable(Boolean.valueOf(false), new String[] {"btnup"});
    }
    setItemsEnable(lockType);
  }

  /**
   * "lock" disables add, delete, up and down. "speciallock" leaves only add enabled. Any other
   * value, including null, leaves the current state unchanged.
   */
  private void setItemsEnable(String lockType) {
    if ("lock".equals(lockType)) {
      getView().setEnable(Boolean.FALSE, ALL_ITEMS);
    } else if ("speciallock".equals(lockType)) {
      getView().setEnable(Boolean.FALSE, new String[] {"btnup", "btndown", "btndel"});
    }
  }
}
