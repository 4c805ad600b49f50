/*
 * Edits the permission settings an entity designer hands over in the "context" and "value" custom
 * parameters: the function-permission switches, the data-permission dimension with its main and
 * assist fields and publish apps, and the list of bound perm_permitem rows. afterCreateNewData
 * deserializes the stored PermissionControl and PermissionDimension into the model, fills the
 * combos and loads existing items into the grid. Rows are added through a modal perm_permitem list
 * and deleted only when no operation in the context references them. A page-cache map of extension
 * lock types, written after binding, is read on row clicks to switch the toolbar buttons. On OK
 * the items go back to the parent view, and the control and dimension maps go either to a form
 * designer control or to the parent page cache.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 权限项集合编辑器
 */
public class PermItemListEditPlugin extends AbstractFormPlugin implements IDataModelChangeListener,BeforeF7SelectListener, RowClickEventListener
{
    /**
     * These two names serve as the property keys looked up in the context's first map and as the
     * _Type_ and Key values of the maps built on save.
     */
    public static final String PERMISSION_CONTROL = "PermissionControl";
    public static final String PERMISSION_DIMENSION = "PermissionDimension";

    private static final String ENTRY_KEY = "entryentity";

    private static final String LOCALE_ID = "zh_CN";

    private static final String ANONYMOUSUSERCONTROL = "anonymoususercontrol";
    private static final String CONTROLTYPEFIELD = "controltype";
    private static final String PERMCONTROLTYPEFIELD = "permcontroltype";
    private static final String CONTROLFUN ="controlfunction";
    /**
     * The model field holds the inverse of PermissionControl.isForbidDataPerm; it is flipped when
     * loaded and flipped back when saved.
     */
    private static final String FORBIDDATAPERM = "forbiddataperm";
    /**
     * Combo value is "firstId,fieldKey", split back into DataDimension and DataDimensionField on
     * save.
     */
    private static final String DIMENSIONFIELD = "combofield";
    private static final String DIMENSIONASSISTFIELD = "permcontrolassistfield";
    private static final String PUBLISHAPP = "publishapp";

    private static final String CONTROLTYPEENTITY= "perm_ctrltype";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String VALUE = "value";
    private static final String CONTEXT = "context";
    private static final String NUMBER = "number";
    private static final String ITEM_ID = "itemid";
    private static final String ITEM_ID_1 = "ItemId";
    private static final String TYPE = "_Type_";
    private static final String FIELD_NAME = "FieldName";
    private static final String ITEM_ID_2 = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String PERM_PERMITEM = "perm_permitem";
    private static final String PERMITEM_INDEX = "Index";

    /**
     * Registers the button, toolbar, F7 and row-click listeners, and hides the
     * forbid-data-permission field when LicenseServiceHelper reports mode type 3.
     */
    @Override
	public void initialize()
    {
        addClickListeners(BTN_NEW,BTN_DEL,"btnok");
        addItemClickListeners("advcontoolbarap");  
        BasedataEdit publishApp = (BasedataEdit)getView().getControl(PUBLISHAPP);
		publishApp.addBeforeF7SelectListener(this);
        EntryGrid grid = (EntryGrid) getControl(ENTRY_KEY);
        grid.addRowClickListener(this);
        boolean saas = LicenseServiceHelper.getModeType() == 3;
        if (saas) {
            getView().setVisible(false, FORBIDDATAPERM);
        }
    }

	/**
	 * Context is a list of lists of maps whose first map of the first list describes the root
	 * entity; without a context the form is left empty, with no combo items filled.
	 */
	@Override
    public void afterCreateNewData(EventObject e)
    {
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        List<List<Map<String, Object>>>  context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if(context == null){
            return;
        }
        if(context.get(0).get(0).get(PERMISSION_CONTROL) != null)
        {
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(PermissionControl.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            // Rebuilds a PermissionControl from its serialized map so the three switches can be
            // copied into the model.
            PermissionControl permissionControl = (PermissionControl)ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_CONTROL), null);

            getModel().setValue(CONTROLFUN,permissionControl.isControlFunction());
            // Inverted on purpose, matching the second inversion in assemblePermissionControl.
            getModel().setValue(FORBIDDATAPERM,!permissionControl.isForbidDataPerm());
            getModel().setValue(ANONYMOUSUSERCONTROL, permissionControl.isAnonymousUserControl());
        }

        if(context.get(0).get(0).get(PERMISSION_DIMENSION) != null){
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(PermissionDimension.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            PermissionDimension permissionDimension = (PermissionDimension)ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_DIMENSION), null);
            // The control type must be in the model before initPermissionDIM runs, because that
            // method chooses which fields to offer from it.
            getView().getModel().setValue(CONTROLTYPEFIELD,permissionDimension.getDimension());
            // Dimension and field are joined with a comma to match the combo item values built in
            // initPermissionDIM; both blank clears the combo instead of setting ",".
            if(StringUtils.isBlank(permissionDimension.getDataDimension()) && StringUtils.isBlank(permissionDimension.getDataDimensionField())){
                getView().getModel().setValue(DIMENSIONFIELD,null);
            }else{
                getView().getModel().setValue(DIMENSIONFIELD,permissionDimension.getDataDimension()+","+permissionDimension.getDataDimensionField());
            }
            if(StringUtils.isBlank(permissionDimension.getDataAssistDimension()) && StringUtils.isBlank(permissionDimension.getDataAssistDimensionField())){
                getView().getModel().setValue(DIMENSIONASSISTFIELD,null);
            }else{
                getView().getModel().setValue(DIMENSIONASSISTFIELD,permissionDimension.getDataAssistDimension()+","+permissionDimension.getDataAssistDimensionField());
            }
            setPublishApps(permissionDimension.getPublishApps());
        }

        // Control types are loaded first so the control type value set above has a matching combo
        // item.
        initControlType();
        initPermissionDIM();

        if(value instanceof List){
            List<Map<String, String>> list = (List)value;
            // getPermItemsByIds drops items missing from the cache and renumbers Index from 0, so
            // every surviving Index is a valid offset into rowKeys.
            Map<String, Map<String, String>> permItems = getPermItemsByIds(list);
            if(permItems.size() > 0){
                IDataModel model = getModel();
                // One row per surviving item; e.g. three stored items with one no longer in the
                // cache give two rows, filled at rowKeys[0] and rowKeys[1].
                int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, permItems.size());
                for (Map<String, String> permItem : permItems.values()) {
                    if(permItem == null || permItem.get(PERMITEM_INDEX) == null) {
                        continue;
                    }
                    int index = Integer.parseInt(String.valueOf(permItem.get(PERMITEM_INDEX)));
                    model.setValue(NUMBER, permItem.get(NUMBER), rowKeys[index]);
                    model.setValue("name", permItem.get("name"), rowKeys[index]);
                    model.setValue("id", permItem.get("Id"), rowKeys[index]);
                    model.setValue(ITEM_ID, permItem.get(ITEM_ID_1), rowKeys[index]);
                }
            }
        }

        // DIM_NULL means no dimension, so both dimension combos are disabled; any other type
        // enables them.
        String controType = getModel().getValue(CONTROLTYPEFIELD) == null ? "" :(String) getModel().getValue(CONTROLTYPEFIELD);
        if("DIM_NULL".equals(controType)){
            setLock(true);
        }else{
            setLock(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        byBizExtensibleLock();
    }

    /**
     * Reads the extension lock type of the entity's PermissionItems for the entity id in the
     * itemId parameter and returns at once when that id is blank. Under speciallock it disables
     * the permission switches, dimension fields, delete button and the two advcon bar items; the
     * publish app field is disabled too when the master entity's dimension already lists publish
     * apps. It then caches a JSON map from each base permission item id to the same lock type for
     * entryRowClick.
     */
    private void byBizExtensibleLock() {
        String entityId = (String)getView().getFormShowParameter().getCustomParam(ITEM_ID_2);
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, "PermissionItems");
        if(ExtLockTypeEnum.speciallock.equals(lockType)) {
            getView().setEnable(Boolean.FALSE, CONTROLFUN, FORBIDDATAPERM, ANONYMOUSUSERCONTROL, CONTROLTYPEFIELD, DIMENSIONFIELD,
                    DIMENSIONASSISTFIELD, BTN_DEL, "advconbaritemap", "advconbaritemap1");
            // The master entity is read by getMasterId so its own publish apps decide whether the
            // extension may change them.
            EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(), MetaCategory.Entity);
            if (oriEntityMetadata != null) {
                PermissionDimension dimension = oriEntityMetadata.getRootEntity().getPermissionDimension();
                if (dimension != null) {
                    String publishApps = dimension.getPublishApps();
                    if(StringUtils.isNotBlank(publishApps)){
                        List<String> publishAppIds = SerializationUtils.fromJsonString(publishApps,List.class);
                        if (publishAppIds != null && !publishAppIds.isEmpty()) {
                            getView().setEnable(Boolean.FALSE, PUBLISHAPP);
                        }
                    }
                }
            }
        }
        // Every base item id gets the same lock type, so a row is treated as locked only when its
        // item id comes from the base entity.
        Set<String> permissionItems = ExtensibleDao.getBasePropIds(getPageCache(), MetaCategory.Entity, entityId, entityMetadata.getParentId(), "PermissionItems");
        Map<String, Object> map = new HashMap<>(permissionItems.size());
        for (String id : permissionItems) {
            map.put(id, lockType);
        }
        getPageCache().put("OriPermissionItemLockType_cache", SerializationUtils.toJsonString(map));
    }

    /**
     * Re-enables new, delete and both advcon bar items, then narrows them from the lock cache; a
     * negative row means nothing is selected and nothing changes. Without the cache, which
     * byBizExtensibleLock writes only for a non-blank itemId parameter, all four stay enabled.
     */
    @Override
    public void entryRowClick(RowClickEvent evt){
        int currentRow = evt.getRow();
        if(currentRow < 0){
            return;
        }
        getView().setEnable(Boolean.TRUE, BTN_NEW, BTN_DEL, "advconbaritemap", "advconbaritemap1");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_KEY);
        if (entryEntity != null) {
            String cache = getPageCache().get("OriPermissionItemLockType_cache");
            if (StringUtils.isBlank(cache)) {
                return;
            }
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            DynamicObject dyn = entryEntity.get(currentRow);
            // The cached lock type is compared as the string speciallock, the form it takes after
            // the JSON round trip.
            if ("speciallock".equals(mapping.get(dyn.get(ITEM_ID)))) {
                getView().setEnable(Boolean.FALSE, BTN_DEL, "advconbaritemap", "advconbaritemap1");
            }
            // When the row above is locked, advconbaritemap is also disabled, so row order next to
            // base rows is guarded as well as the rows themselves.
            if (currentRow > 0) {
                String value = (String)getModel().getValue(ITEM_ID, currentRow - 1);
                String lockType = (String)mapping.get(value);
                if ("speciallock".equals(lockType)) {
                    getView().setEnable(Boolean.valueOf(false), "advconbaritemap");
                }
            }
        }
    }

    /**
     * After moveentryup or moveentrydown the selection has changed, so the button state is
     * recomputed for the first selected row as if it had been clicked.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("moveentryup".equals(e.getOperateKey()) || "moveentrydown".equals(e.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_KEY);
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            entryRowClick(new RowClickEvent(this, currentRow));
        }
    }

    /**
     * Recomputes button state for the row selected after a delete; with no selection the buttons
     * keep their previous state.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_KEY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int index = selectRows[0];
        entryRowClick(new RowClickEvent(this, index));
    }

    /**
     * Builds the items of both dimension combos from the fields in the context. The JSON round
     * trip turns the context into lists of string maps. Fields whose ParentId is not the root
     * entity's Id are skipped, so only direct fields of the root are offered. Org and main-org
     * fields are indexed by Id as [Name, Key], and basedata fields are grouped by BaseEntityId.
     */
    private void initPermissionDIM(){
        // 自定义字段
        String value = SerializationUtils.toJsonString(getView().getFormShowParameter().getCustomParams().get(CONTEXT));
        List<List<Map<String, String>>> list = SerializationUtils.fromJsonStringToList(value, List.class);
        // 权限控制维度，单据类型，只显示单据类型配置的字段
        String controlType = (String)getModel().getValue(CONTROLTYPEFIELD);
        // 字段映射，《id, <name,key>》
        Map<String, List<String>> orgFieldMap = new HashMap<>();
        // 基础资料字段映射，《entityId, 字段列表》
        Map<String, List<Map<String, String>>> basedataFields = new HashMap<>();
        // 直接子对象
        String baseId = list.get(0).get(0).get("Id");
        String mainOrgId = list.get(0).get(0).get("MainOrg");
        for(List<Map<String, String>> mapList:list){
            for(Map<String, String> map:mapList){
                // 嵌套对象的字段不显示
                if(map.get("ParentId") != null){
                    if(!map.get("ParentId").equals(baseId)){
                        continue;
                    }
                }
                String fieldType = map.get(TYPE);
                if("BasedataField".equals(fieldType)){
                    String baseEntityId = map.get("BaseEntityId");
                    List<Map<String, String>> tempList = basedataFields.get(baseEntityId);
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                    }
                    tempList.add(map);
                    basedataFields.put(baseEntityId, tempList);
                }
                else if("OrgField".equals(fieldType) || "MainOrgField".equals(fieldType) ){
                    List<String> tempList = new ArrayList<>();
                    tempList.add(map.get("Name"));
                    tempList.add(map.get("Key"));
                    orgFieldMap.put(map.get("Id"), tempList);
                }
            }
        }
        ComboEdit orgCombo = (ComboEdit) getControl(DIMENSIONFIELD);
        ComboEdit orgAssistCombo = (ComboEdit)getControl(DIMENSIONASSISTFIELD);
        List<ComboItem> comboItems = new ArrayList<>();
        // 根据不同类型 初始化可选字段
        if("DIM_ORG".equals(controlType)){
            Iterator<Map.Entry<String, List<String>>> it = orgFieldMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, List<String>> en = it.next();
                comboItems.add(new ComboItem(new LocaleString(en.getValue().get(0)), en.getKey()+","+en.getValue().get(1)));
                if(StringUtils.isNotBlank(mainOrgId) && mainOrgId.equals(en.getKey())){
                    getView().getModel().setValue(DIMENSIONFIELD,en.getKey()+","+en.getValue().get(1));
                    getView().setEnable(Boolean.valueOf(false), DIMENSIONFIELD);
                }
            }
        }else{
            // 是否字段锁定状态
            if(!"DIM_NULL".equals(controlType)){
                getView().setEnable(Boolean.valueOf(true), DIMENSIONFIELD);
            }
            // Any other type is looked up in perm_ctrltype by number; its bizobjectid's number is
            // resolved to an entity id, and the root's basedata fields pointing at that entity
            // become items "entityId,fieldKey".
            QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", controlType)};
            DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache(CONTROLTYPEENTITY, "id, bizobjectid", filters);
            DynamicObject bizObject = ctrl == null ? null : (DynamicObject)ctrl.get("bizobjectid");
            String controlTypeNumber = bizObject == null ? "" : (String)bizObject.get(NUMBER);
            if (StringUtils.isNotBlank(controlTypeNumber)) {
                String controlTypeId = MetadataDao.getIdByNumber(controlTypeNumber, MetaCategory.Entity);
                if (StringUtils.isNotBlank(controlTypeId) && basedataFields.containsKey(controlTypeId)) {
                    List<Map<String, String>> fields = basedataFields.get(controlTypeId);
                    for (Map<String, String> field : fields) {
                        comboItems.add(new ComboItem(new LocaleString(field.get("Name")),controlTypeId + "," + field.get("Key")));
                    }
                }
            }
        }

        // A non-empty item list is also kept in the page cache under comboItems; the main and
        // assist combos always receive the same items.
        if(!comboItems.isEmpty()){
            IPageCache pageCache = getView().getPageCache();
            pageCache.put("comboItems",SerializationUtils.toJsonString(comboItems));
        }
        orgCombo.setComboItems(comboItems);
        orgAssistCombo.setComboItems(comboItems);
    }

    /**
     * Loads every perm_ctrltype row, with no filter and ordered by number descending, as combo
     * items labelled by name and valued by number; an empty or null result leaves the combo empty.
     */
    private void initControlType(){
        ORM orm = ORM.create();
        DynamicObjectCollection cols = orm.query(CONTROLTYPEENTITY,"id,number,name",null,"number desc");
        List<ComboItem> comboItems = new ArrayList<>();
        if(cols != null && !cols.isEmpty()){
            for (DynamicObject col : cols) {
                String number = col.getString(NUMBER);
                String name = col.getString("name");
                comboItems.add(new ComboItem(new LocaleString(name), number));
            }
        }
        ComboEdit ctrlTypeCombo = (ComboEdit) getControl(CONTROLTYPEFIELD);
        ctrlTypeCombo.setComboItems(comboItems);

    }

    /**
     * A control type change clears both dimension values, since the old "id,key" pair may not
     * exist under the new type, then locks or unlocks them. The combo items are rebuilt after
     * every property change, not only this one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(CONTROLTYPEFIELD.equals(e.getProperty().getName())){
            if(getModel().getValue(DIMENSIONFIELD) != null){
                getModel().setValue(DIMENSIONFIELD, "");
            }
            if(getModel().getValue(DIMENSIONASSISTFIELD) != null){
                getModel().setValue(DIMENSIONASSISTFIELD, "");
            }
            String controType = getModel().getValue(CONTROLTYPEFIELD) == null ? "" :(String) getModel().getValue(CONTROLTYPEFIELD);
            if("DIM_NULL".equals(controType)){
                setLock(true);
            }else{
                 setLock(false);
            }
        }
        initPermissionDIM();
    }

    /**
     * Lock true disables both dimension combos, false enables them.
     */
    private void setLock(boolean lock){
        getView().setEnable(Boolean.valueOf(!lock),DIMENSIONFIELD,DIMENSIONASSISTFIELD);
    }

    @Override
    public void click(EventObject evt){
        Button btn = (Button)evt.getSource();
        // Keys are lowercased with Locale.ENGLISH so matching against the lowercase constants does
        // not depend on the server locale.
        switch(btn.getKey().toLowerCase(Locale.ENGLISH)){
            case BTN_NEW:
                addPermItem();
                break;
            case BTN_DEL:
                deletePermItem();
                break;
            case "btnok":
                okClose();
                break;
            default:
                break;
        }
    }

    /**
     * Validates and returns the edited settings. The main dimension field is required unless the
     * type is DIM_NULL, compared ignoring case. Each grid row becomes a PermissionItem map whose
     * Index is its row position and whose ItemId and Id are both the item id, and the non-blank
     * names are joined with ";" as the alias. The item list goes back first; then the control and
     * dimension maps go to the designer or to the parent cache, depending on the designerPageId
     * parameter.
     */
    private void okClose(){
        Map<String, Object> para = new HashMap<>();
        para.put(ITEM_ID_2,getView().getFormShowParameter().getCustomParams().get(ITEM_ID_2));
        para.put(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME,getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        List<Map<String, Object>> permItem = new ArrayList<>(10);
        String dimFldKey = (String)getModel().getValue(DIMENSIONFIELD);
        String controlType = (String)getModel().getValue(CONTROLTYPEFIELD);
        if(!"DIM_NULL".equalsIgnoreCase(controlType) && StringUtils.isBlank(dimFldKey)){
            getView().showTipNotification(ResManager.loadKDString("“权限控制主字段”不能为空。", "PermItemListEditPlugin_5",
                    BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        int count  = getModel().getEntryRowCount(ENTRY_KEY);
        StringBuilder alias = new StringBuilder();
        int index = 0;
        for(int i = 0; i<count;i++){
            Map<String, Object> item = new HashMap<>(16);
            item.put(TYPE, "PermissionItem");
            item.put(ITEM_ID_1,getModel().getValue(ITEM_ID,i));
            item.put(PERMITEM_INDEX, i);
            item.put("Id", getModel().getValue(ITEM_ID,i));
            String name = (String)getModel().getValue("name", i);
            permItem.add(item);
            // Blank names are skipped and the separator comes only between names; names "A", "",
            // "B" give alias "A;B".
            if (!StringUtils.isBlank(name)) {
                if (index != 0) {
                    alias.append(";");
                }
                alias.append(name);
                ++index;
            }
        }
        // Function control switched on with no rows stops the save; the early return keeps the
        // form open so the user can add items.
        if((Boolean)getModel().getValue(CONTROLFUN) && count < 1){
            getView().showTipNotification(ResManager.loadKDString("“控制功能权限”已开启，请至少绑定一个权限项。", "PermItemListEditPlugin_6",
                    BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }


        para.put(VALUE, permItem);
        para.put("alias", alias);
        getView().returnDataToParent(para);
        if(getView().getFormShowParameter().getCustomParam("designerPageId") != null)
        {
            bosDesignerPermSet();
        }else{
            queryDesignerPermSet();
        }
    }


    /**
     * Without a designer page, the two settings maps are written as JSON into the parent page's
     * cache under the PermissionControl and PermissionDimension keys, and the form then closes.
     */
    private void queryDesignerPermSet(){
        String itemId = getItemId();
        Map<String, Object> oppara = assemblePermissionControl(itemId);
        Map<String, Object> permissionDIMPara = assemblePermissionDimension(itemId);
        String parentPageId = getView().getParentView().getPageId();
        PageCache pageCache = new PageCache(parentPageId);
        pageCache.put(PERMISSION_CONTROL, SerializationUtils.toJsonString(oppara));
        pageCache.put(PERMISSION_DIMENSION, SerializationUtils.toJsonString(permissionDIMPara));
        getView().close();
    }

    /**
     * Pushes both property maps into the designer control of the page named by designerPageId,
     * then sends the queued actions to that view; the form closes whether or not the designer
     * control was found.
     */
    private void bosDesignerPermSet()
    {
        IFormView formView = getView().getView((String) getView().getFormShowParameter().getCustomParam("designerPageId"));
        FormDesigner designer = (FormDesigner) formView.getControl("formdesigner");
        if (designer != null) {
            String itemId = getItemId();
            Map<String, Object> oppara = assemblePermissionControl(itemId);
            designer.setProperty(oppara);
            Map<String, Object> permissionDIMPara = assemblePermissionDimension(itemId);
            designer.setProperty(permissionDIMPara);
            getView().sendFormAction(formView);
        }
        getView().close();
    }

    // 封装维度参数
    private Map<String, Object> assemblePermissionDimension(String itemId) {
        // 单据的权限维度对象
        Map<String, Object> permissionDIM = new HashMap<>();
        permissionDIM.put(TYPE, PERMISSION_DIMENSION);
        permissionDIM.put("Id", Uuid8.generateShortUuid());
        permissionDIM.put("Key", PERMISSION_DIMENSION);
        permissionDIM.put("Name", ResManager.loadKDString("维度控制", "PermItemListEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        // 权限控制维度，单据类型，只显示单据类型配置的字段
        permissionDIM.put("DimensionControl", getModel().getValue(CONTROLTYPEFIELD));
        String dataDimension = (String)getModel().getValue(DIMENSIONFIELD);
        String dataAssistDimension = (String)getModel().getValue(DIMENSIONASSISTFIELD);
        DynamicObjectCollection publishApp = (DynamicObjectCollection)getModel().getValue(PUBLISHAPP);
        // Publish apps are stored as a JSON array of primary keys, the same form setPublishApps
        // parses on load.
        List<Object> publicAppNumbers = getPublishAppIds(publishApp);
        permissionDIM.put("PublishApps", SerializationUtils.toJsonString(publicAppNumbers));
        String[] field = null;
        // Only a value with exactly two comma parts is split; "f1,org" gives DataDimension "f1"
        // and DataDimensionField "org", while blank or "a,b,c" stores two empty strings.
        if(StringUtils.isNotBlank(dataDimension)){
            field = dataDimension.split(",");
        }
        if(field != null && field.length == 2){
            permissionDIM.put("DataDimension",field[0]);
            permissionDIM.put("DataDimensionField",field[1]);
        }else{
            permissionDIM.put("DataDimension","");
            permissionDIM.put("DataDimensionField","");
        }
        String[] assistField = null;
        // Assist values default to empty and are overwritten only by a valid two-part value.
        permissionDIM.put("DataAssistDimension", "");
        permissionDIM.put("DataAssistDimensionField", "");
        if(StringUtils.isNotBlank(dataAssistDimension)){
            assistField = dataAssistDimension.split(",");
            if(assistField != null && assistField.length == 2){
                permissionDIM.put("DataAssistDimension",assistField[0]);
                permissionDIM.put("DataAssistDimensionField",assistField[1]);
            }
        }

        // Wrapped the same way as the control map: target item id, meta type entitymeta, property
        // name and the value to set.
        Map<String, Object> permissionDIMPara = new HashMap<>();
        permissionDIMPara.put(ITEM_ID_2,itemId);
        permissionDIMPara.put(META_TYPE,"entitymeta");
        permissionDIMPara.put(PROPERTY_NAME, PERMISSION_DIMENSION);
        permissionDIMPara.put(VALUE, permissionDIM);

        return permissionDIMPara;
    }

    /**
     * ForbidDataPerm is negated back from the model's inverted field; ControlFunction and
     * AnonymousUserControl are copied as they are.
     */
    private Map<String, Object> assemblePermissionControl(String itemId) {
        // 单据的权限控制对象
        Map<String, Object> permissionControl = new HashMap();
        permissionControl.put(TYPE,PERMISSION_CONTROL);
        permissionControl.put("Id",Uuid8.generateShortUuid());
        permissionControl.put("Key",PERMISSION_CONTROL);
        permissionControl.put("Name",ResManager.loadKDString("控制功能权限", "PermItemListEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        permissionControl.put("ControlFunction",getModel().getValue(CONTROLFUN));
        permissionControl.put("ForbidDataPerm",!(Boolean)getModel().getValue(FORBIDDATAPERM));
        permissionControl.put("AnonymousUserControl",getModel().getValue(ANONYMOUSUSERCONTROL));
        Map<String, Object> oppara = new HashMap<>();
        oppara.put(ITEM_ID_2,itemId);
        oppara.put(META_TYPE,"entitymeta");
        oppara.put(PROPERTY_NAME,PERMISSION_CONTROL);
        oppara.put(VALUE,permissionControl);

        return oppara;
    }
    /**
     * Accepts context whose first element is a list, as afterCreateNewData reads it, or a single
     * map; returns that entry's Id, or null for any other shape.
     */
    private String getItemId(){
        List<Map<String, Object>> context = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        Object obj = context.get(0);
        String itemId = null;
        if (obj instanceof List){
            List<Map<String, Object>> parentForm =  (List<Map<String, Object>> )obj;
            itemId = (String)parentForm.get(0).get("Id");
        }else if(obj instanceof Map){
            Map<String, Object> parentForm = (Map<String, Object>)obj;
            itemId = (String)parentForm.get("Id");
        }
        return itemId;
    }

    /**
     * Takes the first BasedataProp of the collection's row type as the reference to the app entity
     * and collects each referenced object's primary key. With no such property the list is empty,
     * and rows with a null reference or key are skipped.
     */
    private List<Object>getPublishAppIds(DynamicObjectCollection apps){
        List<Object> pkIds = new ArrayList<>();
        IDataEntityProperty basedataProp = null;
        for (IDataEntityProperty prop : apps.getDynamicObjectType().getProperties()) {
            if (prop instanceof BasedataProp) {
                basedataProp = prop;
                break;
            }
        }
        if (basedataProp == null) {
            return pkIds;
        }
        BasedataEntityType baseType = (BasedataEntityType) ((BasedataProp) basedataProp).getComplexType();
        IDataEntityProperty pkProp = baseType.getPrimaryKey();
        for (DynamicObject dynamicObject : apps) {
            Object objectValue = basedataProp.getValue(dynamicObject);
            if (objectValue != null) {
                Object value = pkProp.getValue(objectValue);
                if (value != null) {
                    pkIds.add(value);
                }
            }
        }
        return pkIds;
    }

    /**
     * Parses the stored JSON list of app ids and assigns them all at once as a comma-joined
     * string, e.g. ["a","b"] becomes "a,b"; a blank or empty value changes nothing.
     */
    private void setPublishApps(String numbers){
        if (StringUtils.isBlank(numbers)) {
            return;
        }
        List<String> publishAppIds = SerializationUtils.fromJsonString(numbers,List.class);
        if (publishAppIds == null || publishAppIds.isEmpty()) {
            return;
        }
        getModel().setItemValueByID(PUBLISHAPP,String.join(",", publishAppIds),0);
    }

    /**
     * Opens the perm_permitem list modally; its selection comes back to closedCallBack with action
     * id add.
     */
    private void addPermItem(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(PERM_PERMITEM);
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "add"));
        getView().showForm(parameter);
    }

    /**
     * Deletes the focused row unless isPermItemRef reports a reference; with no focused row only a
     * tip is shown.
     */
    private void deletePermItem(){
        AbstractGrid grid = getView().getControl(ENTRY_KEY);
        int rowIndex = grid.getEntryState().getFocusRow();
        if(rowIndex >= 0) {
            // The check uses the row's id field, filled for rows loaded in afterCreateNewData;
            // isPermItemRef returns false when it is null.
            String id  = (String)this.getModel().getValue("id",rowIndex);
            // 权限项引用判断
            if (isPermItemRef(id)) {
                return;
            }
            getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作", "PermItemListEditPlugin_2",
                    BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }

    /**
     * 权限项引用判断
     */
    private boolean isPermItemRef(String id){
        List<List<Map<String, Object>>>  context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if(context == null || context.isEmpty()){
            return false;
        }
        List<Map<String, Object>> operations = (List<Map<String, Object>>) context.get(0).get(0).get("Operations");
        Set<String> opNamelist = new HashSet<>();
        if (operations == null || operations.isEmpty()) {
            return false;
        }
        for (Map<String, Object> op : operations) {
            Map<String, Object> perm = (Map<String, Object>) op.get("PermissionItem");
            if (perm != null && id != null && id.equals(perm.get(ITEM_ID_1))) {
                opNamelist.add((String) op.get("Name"));
            }
        }
        if (opNamelist.isEmpty()) {
            return false;
        }
        // Each name is prefixed with "," and wrapped in quotes, and substring(1) drops the first
        // comma: names Save and Submit give “Save”,“Submit”, in HashSet order.
        StringBuilder sb = new StringBuilder();
        for (String opName : opNamelist) {
            sb.append(",").append("“").append(opName).append("”");
        }
        getView().showMessage(String.format(
                ResManager.loadKDString("所选权限被%s操作引用，删除失败。", "PermItemListEditPlugin_7",
                        BOS_DESIGNER_PLUGIN, new Object[0]), sb.substring(1)));
        return true;
    }

    /**
     * Handles only the add action and ignores a cancelled list, which has no return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if(returnData == null){
            return;
        }
        if (!e.getActionId().equals("add")) {
            return;
        }
        ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
        Set<String> itemIdSet = new HashSet<>(collection.size());

        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_KEY);
        if(entryentity != null){
            for(DynamicObject data:entryentity){
                itemIdSet.add(data.getString(ITEM_ID));
            }
        }

        // Selected ids already in the grid are skipped, so adding an item twice does not create a
        // second row.
        List<String> primaryKeys = new ArrayList<>(collection.size());
        for(ListSelectedRow listSelectedRow : collection){
            String primaryKeyValue = (String)listSelectedRow.getPrimaryKeyValue();
            if(!CollectionUtils.isEmpty(itemIdSet) && itemIdSet.contains(primaryKeyValue)){
                continue;
            }
            primaryKeys.add((String)listSelectedRow.getPrimaryKeyValue());
        }

        if(CollectionUtils.isEmpty(primaryKeys)){
            return;
        }

        // The result is keyed by id, so one new row is created per distinct loaded item, filled
        // with its number, name and item id.
        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(primaryKeys.toArray(),
                EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
        for(Map.Entry<Object, DynamicObject> entry:loadFromCache.entrySet()){
            DynamicObject dynamicObject = entry.getValue();
            String itemId = dynamicObject.get("id").toString();
            int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
            getModel().setValue("number", dynamicObject.get(NUMBER), rowIndex);
            getModel().setValue("name",dynamicObject.get("name"),rowIndex);
            getModel().setValue(ITEM_ID,itemId,rowIndex);
        }
    }

    /**
     * Returns item id mapped to its stored map, enriched with name and number from the cache; ids
     * not found are dropped. The input list is sorted in place by Index ascending, and each map
     * must carry a numeric Index or the sort throws. Surviving items are then renumbered 0, 1, 2…
     * in that order: Index values 5, 2, 9 where the id at 2 is missing give 5→0 and 9→1.
     */
    private Map<String,Map<String, String>> getPermItemsByIds(List<Map<String, String>> list){
        Map<String,Map<String, String>> permItems = new HashMap<>(list.size());
        if(list.isEmpty()){
            return permItems;
        }
        List<String> ids = new ArrayList<>(list.size());
        for (Map<String, String> map : list) {
            String itemId = map.get(ITEM_ID_1);
            ids.add(itemId);
            permItems.put(itemId, map);
        }
        sortByFeild(list, PERMITEM_INDEX, "asc");

        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(),
                EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
        int index = 0;
        // 没权限项则不返回
        for(Map<String, String> map:list) {
            String itemId = map.get(ITEM_ID_1);
            DynamicObject dynamicObject = loadFromCache.get(itemId);
            if (dynamicObject == null) {
                permItems.remove(itemId);
            } else if (permItems.get(itemId) == map) {
                Map<String, String> permItemMap = permItems.get(itemId);
                permItemMap.put("name", dynamicObject.get("name").toString());
                permItemMap.put(NUMBER, dynamicObject.get(NUMBER).toString());
                permItemMap.put(PERMITEM_INDEX, String.valueOf(index++));
            }
        }
        return permItems;
    }

    /**
     * Toolbar items route to the same add and delete actions as the buttons, matched
     * case-insensitively; the toolbar offers no OK.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key.toLowerCase(Locale.ENGLISH)){
            case BTN_NEW:
                addPermItem();
                break;
            case BTN_DEL:
                deletePermItem();
                break;
            default:
                break;
        }
    }

	/**
	 * For the publish app F7, restricts the app list with a masterid filter equal to a one-space
	 * string, and excludes the current business app when PropertyEditHelper finds one.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if("publishapp".equals(evt.getProperty().getName())){
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			QFilter filter = new QFilter("masterid", "=", " ");
			param.getListFilterParameter().getQFilters().add(filter);
            String bizAppId = new PropertyEditHelper().getBizAppId(this.getView());
            if (StringUtils.isNotBlank(bizAppId)) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", bizAppId));
            }
		}
	}

    /**
     * Sorts the maps by the integer value of the given key, descending for "desc" and ascending
     * for anything else; a null or empty list is left untouched.
     */
    private void sortByFeild(List<Map<String, String>> list, String feild, String sortTyp) {
        if (!CollectionUtils.isEmpty(list)) {
            list.sort((m1, m2) -> {
                if (StringUtils.equals(sortTyp, "desc")) {
                    return Integer.valueOf(String.valueOf(m2.get(feild)))
                            .compareTo(Integer.valueOf(String.valueOf(m1.get(feild))));
                }
                return Integer.valueOf(String.valueOf(m1.get(feild)))
                        .compareTo(Integer.valueOf(String.valueOf(m2.get(feild))));
            });
        }
    }

}
