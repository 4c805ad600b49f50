/*
 * Builds and edits the permission settings of an entity in the designer: which permission items
 * the entity uses, whether function and data permissions are controlled, the dimension fields, and
 * the publish apps. afterCreateNewData first calls getCustomParams, which serializes the entity
 * metadata into two page-cache JSON entries. It then fills the checkboxes, the combos and the
 * permission item grid from those entries. afterBindData caches the lock type of inherited
 * permission items, and entryRowClick uses that cache to turn the delete and toolbar items on or
 * off for each row. When the user switches or merges tabs, buildSetPropActionDatas runs mergeModel
 * to turn the form back into PermissionItems, PermissionControl and PermissionDimension maps, and
 * it cancels the event with the error text if validation fails.
 */
package kd.bos.newdevportal.entity.designer.permission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Listens for field changes, F7 selection on the publish app field and row clicks on the
 * permission item grid, and supplies the merge and switch hooks that the designer tab calls.
 */
public class PermissionControlPlugin extends AbstractEntityDesignerSubPagePlugin
        implements IDataModelChangeListener, BeforeF7SelectListener, RowClickEventListener {
    public static final String PERMISSION_CONTROL = "PermissionControl";
    public static final String PERMISSION_DIMENSION = "PermissionDimension";
    /**
     * Grid of permission item rows; each row holds the number, name, id and itemid fields.
     */
    private static final String ENTRY_KEY = "entryentity";
    /**
     * Locale handed to the metadata binder in getCustomParams, so localized texts in the cached
     * context are written in this language.
     */
    private static final String LOCALE_ID = "zh_CN";

    private static final String ANONYMOUSUSERCONTROL = "anonymoususercontrol";
    private static final String CONTROLTYPEFIELD = "controltype";
    private static final String CONTROLFUN = "controlfunction";
    private static final String FORBIDDATAPERM = "forbiddataperm";
    private static final String DIMENSIONFIELD = "combofield";
    private static final String DIMENSIONASSISTFIELD = "permcontrolassistfield";
    private static final String PUBLISHAPP = "publishapp";
    private static final String CONTROLTYPEENTITY = "perm_ctrltype";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String NUMBER = "number";
    private static final String ITEM_ID = "itemid";
    private static final String ITEM_ID_1 = "ItemId";
    /**
     * Key under which the serialized metadata maps store their element type, such as
     * BasedataField, OrgField or MainOrgField.
     */
    private static final String TYPE = "_Type_";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin"; // 多语标识

    private static final String PERM_PERMITEM = "perm_permitem";

    private static final String KEY_CONTEXT_CACHE = "context_cache";
    private static final String KEY_PERMISSION_ITEMS = "PermissionItems";
    private static final String KEY_LOWERCASE_NAME = "name";
    private static final String KEY_CAPITAL_NAME = "Name";
    private static final String KEY_LOWERCASE_ID = "id";
    private static final String KEY_CAPITAL_ID = "Id";
    private static final String KEY_CAPITAL_KEY = "Key";
    /**
     * Key of a permission item's position; loading sorts by it and renumbers it, and mergeModel
     * rewrites it from the grid row order.
     */
    private static final String PERMITEM_INDEX = "Index";

    /**
     * Keys of each set-property action map that buildSetPropActionDatas builds for the designer.
     */
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";

    @Override
    public void initialize() {
        super.initialize();
        // The button controls and the toolbar items both reach addPermItem and deletePermItem,
        // through click and itemClick respectively.
        this.addClickListeners(new String[]{"btnnew", "btndel"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        // The publishapp F7 gets a list filter in beforeF7Select, and grid row clicks drive the
        // button states in entryRowClick.
        BasedataEdit publishApp = getView().getControl(PUBLISHAPP);
        publishApp.addBeforeF7SelectListener(this);
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.addRowClickListener(this);
        //许可模式为3时不显示禁用数据权限
        if (LicenseServiceHelper.getModeType() == 3){
            getView().setVisible(false, FORBIDDATAPERM);
        }
    }


    /**
     *  创建pagecache上下文
     * 获取上下文，填充界面
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first: it writes the value_cache and context_cache entries that this method,
        // initPermissionDIM and isPermItemRef read back.
        getCustomParams();
        String valueStr = getPageCache().get("value_cache");
        // The serialized PermissionItems of the first metadata item, as a list of maps that carry
        // ItemId and Index.
        List<Map<String, String>> value = SerializationUtils.fromJsonString(valueStr, List.class);

        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        // Without a context the method stops here, so the combos get no items and the grid stays
        // empty.
        if ( context == null ) {
            return;
        }

        // 设置控制功能权限/是否禁用数据权限/匿名用户权限
        if ( null !=  context.get(0).get(0).get(PERMISSION_CONTROL)) {
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(PermissionControl.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            PermissionControl permissionControl = (PermissionControl)ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_CONTROL), null);
            this.getModel().setValue(CONTROLFUN, permissionControl.isControlFunction());
            //因为模型是禁用数据权限，而界面勾选项是启用数据权限所以要取反
            this.getModel().setValue(FORBIDDATAPERM, !permissionControl.isForbidDataPerm());
            this.getModel().setValue(ANONYMOUSUSERCONTROL, permissionControl.isAnonymousUserControl());
        }
        if ( null !=  context.get(0).get(0).get(PERMISSION_DIMENSION)) {
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(PermissionDimension.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            PermissionDimension permissionDimension = (PermissionDimension)ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_DIMENSION), null);
            this.getView().getModel().setValue(CONTROLTYPEFIELD, permissionDimension.getDimension());
            if ( StringUtils.isBlank(permissionDimension.getDataDimension())
                    && StringUtils.isBlank(permissionDimension.getDataDimensionField()) ) {
                this.getView().getModel().setValue(DIMENSIONFIELD, null);
            } else {
                // Combo values take the form "entityId,fieldKey", matching the items built in
                // initPermissionDIM; an entity "e1" with the field "org" gives "e1,org".
                this.getView().getModel().setValue(DIMENSIONFIELD,  permissionDimension.getDataDimension() + ","
                        + permissionDimension.getDataDimensionField());

            }
            if ( StringUtils.isBlank(permissionDimension.getDataAssistDimension())
                    && StringUtils.isBlank(permissionDimension.getDataAssistDimensionField()) ) {
                this.getView().getModel().setValue(DIMENSIONASSISTFIELD, null);
            } else {
                this.getView().getModel().setValue(DIMENSIONASSISTFIELD, permissionDimension.getDataAssistDimension()
                        + "," + permissionDimension.getDataAssistDimensionField());
            }

            //初始化发布应用多选基础资料
            setPublishApps(permissionDimension.getPublishApps());
        }
        //初始化控制类型
        initControlType();
        //初始化维度类型
        initPermissionDIM();

        // A null value list leaves the grid without rows.
        if (null != value) {
            List<Map<String, String>> list = value;

            // Returns only the items that still exist in perm_permitem, keyed by ItemId, with
            // Index renumbered from 0 in the stored order.
            Map<String, Map<String, String>> permItems = getPermItemsByIds(list);


            if ( permItems.size() > 0 ) {
                IDataModel model = getModel();
                // One row is created for each surviving item. Because the indexes run from 0 to
                // size-1, rowKeys[index] puts each item at its sorted position; for items with
                // stored indexes 5 and 2, the second one lands in row 0.
                int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, permItems.size());
                int index;
                for (Map<String, String> permItem : permItems.values()) {
                    if (permItem == null || permItem.get(PERMITEM_INDEX) == null) {
                        continue;
                    }
                    // String.valueOf accepts the index whether it is held as a string or as a
                    // number.
                    index = Integer.parseInt(String.valueOf(permItem.get(PERMITEM_INDEX)));
                    model.setValue(NUMBER, permItem.get(NUMBER), rowKeys[index]);
                    model.setValue(KEY_LOWERCASE_NAME, permItem.get(KEY_LOWERCASE_NAME), rowKeys[index]);
                    // The id column takes the map's Id and the itemid column takes its ItemId;
                    // deletePermItem reads id, while closedCallBack and the lock checks read
                    // itemid.
                    model.setValue(KEY_LOWERCASE_ID, permItem.get(KEY_CAPITAL_ID), rowKeys[index]);
                    model.setValue(ITEM_ID, permItem.get(ITEM_ID_1), rowKeys[index]);
                }
            }
        }
    }

    /**
     * 维度选择字段
     */
    private void initPermissionDIM(){
        // Reads the context again rather than taking a parameter, so it can also be re-run from
        // propertyChanged after the control type changes.
        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, String>>> list = (List<List<Map<String, String>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        String controlType = (String)this.getModel().getValue("controltype");
        Map<String,List<String>> orgFieldMap=new HashMap<>();
        Map<String,List<Map<String, String>>> basedataFields=new HashMap<>();
        // The first item is treated as the root entity. Only fields that have no ParentId, or
        // whose ParentId equals the root's Id, can become dimension options.
        String baseId = list.get(0).get(0).get(KEY_CAPITAL_ID);
        String mainOrgId = list.get(0).get(0).get("MainOrg");
        // The loop also visits the single form-type map in the second list; it has no ParentId and
        // matches neither field type, so it adds nothing.
        for(List<Map<String, String>> li:list){
            for(Map<String, String> map:li){
                if(map.get("ParentId")!=null && !map.get("ParentId").equals(baseId))
                    continue;
                String fieldType= map.get(TYPE);
                // Basedata fields are grouped by the entity they reference, so that the non-org
                // branch can pick those that point at the control type's business object.
                if("BasedataField".equals(fieldType)){
                    String baseEntityId = map.get("BaseEntityId");
                    List<Map<String, String>> tempList = basedataFields.get(baseEntityId);
                    if(tempList==null){
                        tempList=new ArrayList<>();
                    }
                    tempList.add(map);
                    basedataFields.put(baseEntityId, tempList);
                }else if("OrgField".equals(fieldType) || "MainOrgField".equals(fieldType)){
                    List<String> tempList=new ArrayList<>();
                    tempList.add(map.get("Name"));
                    tempList.add(map.get("Key"));
                    orgFieldMap.put(map.get("Id"), tempList);
                }
            }
        }
            ComboEdit orgCombo = (ComboEdit)this.getControl(DIMENSIONFIELD);
            ComboEdit orgAssistCombo = (ComboEdit)this.getControl(DIMENSIONASSISTFIELD);
            List<ComboItem> comboItems = new ArrayList<>();
            // For DIM_ORG, every org field becomes an option in HashMap iteration order, so the
            // option order is not fixed.
            if("DIM_ORG".equals(controlType)){
                Iterator<Map.Entry<String, List<String>>> it = orgFieldMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<String>> en = it.next();
                    comboItems.add(new ComboItem(new LocaleString(en.getValue().get(0)), en.getKey()+","+en.getValue().get(1)));
                    //如果主业务组织字段存在默认为选中
                    if( StringUtils.isNotBlank(mainOrgId) && mainOrgId.equals(en.getKey())){
                        this.getView().getModel().setValue(DIMENSIONFIELD, en.getKey()+","+en.getValue().get(1));
                        this.getView().setEnable(false, DIMENSIONFIELD);
                    }
                }
            }else{
                // Other types resolve a chain: the perm_ctrltype row with this number, then its
                // bizobjectid's number, then that entity's metadata id. The options are the root
                // basedata fields that reference that id.
                this.getView().setEnable(true, DIMENSIONFIELD);
                QFilter[] filters = new QFilter[1];
                filters[0] = new QFilter(NUMBER, "=", controlType);
                DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache(CONTROLTYPEENTITY, "id, bizobjectid", filters);
                DynamicObject bizObject = ctrl == null ? null:(DynamicObject)ctrl.get("bizobjectid");
                String controlTypeNumber = bizObject == null? "" : (String)bizObject.get("number");

                // A missing control type row or business object gives a blank number, and both
                // combos end up with no options.
                if(StringUtils.isNotBlank(controlTypeNumber)){
                    String controlTypeId = MetadataDao.getIdByNumber(controlTypeNumber, MetaCategory.Entity);
                    if(StringUtils.isNotBlank(controlTypeId) && basedataFields.containsKey(controlTypeId)){
                        List<Map<String, String>> fields = basedataFields.get(controlTypeId);
                        for(Map<String, String> field : fields){
                            comboItems.add(new ComboItem(new LocaleString(field.get(KEY_CAPITAL_NAME)), controlTypeId + "," + field.get(KEY_CAPITAL_KEY)));
                        }
                    }
                }

            }
            // The cache entry is written only when there are options, so an empty result leaves
            // any earlier comboItems value in place.
            if (!comboItems.isEmpty()) {
                IPageCache pageCache = this.getView().getPageCache();
                pageCache.put("comboItems", SerializationUtils.toJsonString(comboItems));
            }
            // The main and assist dimension combos always share the same option list.
            orgCombo.setComboItems(comboItems);
            orgAssistCombo.setComboItems(comboItems);
    }

    /**
     * 控制类型字段
     */
    private void initControlType(){
        // Loads every perm_ctrltype row, because the filter is null, sorted by number descending;
        // each row becomes an option labelled by its name with its number as the value.
        ORM orm = ORM.create();
        DynamicObjectCollection cols = orm.query("perm_ctrltype", "id,number,name",null , "number desc");
        List<ComboItem> comboItems = new ArrayList<>();
        if(cols != null && !cols.isEmpty()){
            for(DynamicObject col : cols){
                String number=col.getString(NUMBER);
                String name= col.getString("name");
                comboItems.add(new ComboItem(new LocaleString(name), number));
            }
        }
        ComboEdit ctrlTypeCombo = (ComboEdit)this.getControl(CONTROLTYPEFIELD);
        ctrlTypeCombo.setComboItems(comboItems);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Reads the stored metadata of the root entity to learn how its PermissionItems property
        // is locked for extension.
        String entityId = this.getEntityMetadata().getRootEntity().getId();
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(),entityId, KEY_PERMISSION_ITEMS);
        // Under speciallock every editing control is disabled except the new button, so items can
        // still be added but existing settings cannot change.
        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, CONTROLFUN,FORBIDDATAPERM,ANONYMOUSUSERCONTROL, CONTROLTYPEFIELD, DIMENSIONFIELD, DIMENSIONASSISTFIELD, BTN_DEL, "advconbaritemap1", "advconbaritemap2");
            // 原实体已配置发布应用时锁定发布应用字段
            EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(), MetaCategory.Entity);
            if (oriEntityMetadata != null) {
                PermissionDimension dimension = oriEntityMetadata.getRootEntity().getPermissionDimension();
                if (dimension != null) {
                    String publishApps = dimension.getPublishApps();
                    if (StringUtils.isNotBlank(publishApps)) {
                        List<String> publishAppIds = SerializationUtils.fromJsonString(publishApps, List.class);
                        if (publishAppIds != null && !publishAppIds.isEmpty()) {
                            this.getView().setEnable(Boolean.FALSE, PUBLISHAPP);
                        }
                    }
                }
            }
        }
        // Every inherited permission item id is mapped to the same lock type, and entryRowClick
        // later looks rows up by their itemid in this map.
        Set<String> permissionItems = ExtensibleDao.getBasePropIds(this.getPageCache(), MetaCategory.Entity, entityId, entityMetadata.getParentId(), KEY_PERMISSION_ITEMS);
        Map<String, Object> map = new HashMap<>(permissionItems.size());
        for (String id : permissionItems) {
            map.put(id, lockType);
        }
        this.getPageCache().put("OriPermissionItemLockType_cache", SerializationUtils.toJsonString(map));

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row means no row is hit, and the button states are left as they are.
        int currentRow = evt.getRow();
        if (currentRow < 0) {
            return;
        } else {
            // Everything is enabled first, so the checks below only need to switch off what a
            // locked item forbids.
            this.getView().setEnable(Boolean.TRUE, BTN_NEW, BTN_DEL, "advconbaritemap1", "advconbaritemap2");
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if(entryEntity!=null){
            String cache = this.getPageCache().get("OriPermissionItemLockType_cache");
            // Without the lock cache no row counts as locked, and all buttons stay enabled.
            if (StringUtils.isBlank(cache)) {
                return;
            }
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            DynamicObject dyn = entryEntity.get(currentRow);
            // A row whose item maps to "speciallock" cannot be deleted, and neither toolbar item
            // is available for it.
            if ("speciallock".equals(mapping.get(dyn.get("itemid")))) {
                this.getView().setEnable(Boolean.FALSE, BTN_DEL, "advconbaritemap1", "advconbaritemap2");
            }
            // A locked item in the row above also disables advconbaritemap1. With rows [locked A,
            // B], clicking row 1 keeps delete on but turns advconbaritemap1 off.
            if (currentRow > 0) {
                String value = (String) getModel().getValue("itemid", currentRow - 1);
                String lockType = (String) mapping.get(value);
                if ("speciallock".equals(lockType)) {
                    this.getView().setEnable(Boolean.valueOf(false), "advconbaritemap1");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a row is moved up or down, the row click logic runs again for the selected row, so
        // the button states match its new neighbour.
        if("moveentryup".equals(e.getOperateKey())||"moveentrydown".equals(e.getOperateKey())){
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            this.entryRowClick(new RowClickEvent(this, currentRow));
        }
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Same refresh after a delete, but skipped when the grid has no selection left.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length==0){
            return;
        }
        int index = selectRows[0];
        this.entryRowClick(new RowClickEvent(this, index));
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Both dimension values depend on the control type, so a control type change blanks them
        // before their options are rebuilt.
        if(CONTROLTYPEFIELD.equals(e.getProperty().getName())){
            if(this.getModel().getValue(DIMENSIONFIELD) != null)
                this.getModel().setValue(DIMENSIONFIELD, "");
            if(this.getModel().getValue(DIMENSIONASSISTFIELD) != null)
                this.getModel().setValue(DIMENSIONASSISTFIELD, "");
        }
        // The options are rebuilt after every property change, not only after a change of control
        // type.
        initPermissionDIM();
    }

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before matching, and any other button key is ignored.
        Button btn = (Button) evt.getSource();
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                this.addPermItem();
                break;
            case BTN_DEL:
                this.deletePermItem();
                break;
        }
    }

    /**
     * 获取多选基础资料Id
     */
    private List<Object> getPublishAppIds(DynamicObjectCollection apps) {
        // Each row of a multi-select basedata collection points to a basedata object through a
        // BasedataProp. The first such property is found, and the primary key of every non-null
        // referenced object is collected.
        List<Object> pkIds = new ArrayList<>();
        IDataEntityProperty basedataProp = null;
        // 取多选基础资料中的基础资料属性
        for (IDataEntityProperty prop : apps.getDynamicObjectType().getProperties()){
            if (prop instanceof BasedataProp) {
                basedataProp = prop;
                break;
            }
        }
        // Without a BasedataProp the result is an empty list, which mergeModel serializes as an
        // empty JSON array.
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
     * 渲染关联发布应用字段
     */
    private void setPublishApps(String number){
        // The parameter holds a JSON array of app ids, written by mergeModel; ["a","b"] is set on
        // row 0 as the id string "a,b".
        if (StringUtils.isBlank(number)) {
            return;
        }
        List<String> publishAppIds = SerializationUtils.fromJsonString(number, List.class);
        if (publishAppIds == null || publishAppIds.isEmpty()) {
            return;
        }

        this.getModel().setItemValueByID(PUBLISHAPP, String.join(",", publishAppIds),0);
    }

    private void addPermItem() {
        // Opens the perm_permitem list as a modal without a title; the picked rows come back to
        // closedCallBack under the action id "add".
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(PERM_PERMITEM);
        parameter.setShowTitle(false); // 隐藏标题
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "add"));
        this.getView().showForm(parameter);
    }

    private void deletePermItem(){
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
        // Uses the grid's focus row; with no focus row the user is asked to select one first.
        int rowIndex = grid.getEntryState().getFocusRow();

        if(rowIndex >= 0){
            String id = (String)this.getModel().getValue(KEY_LOWERCASE_ID, rowIndex);
            // The row is deleted only when no operation of the entity references its id; otherwise
            // isPermItemRef has already shown a message.
            if(!isPermItemRef(id)){
                this.getModel().deleteEntryRow("entryentity", rowIndex);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作", "PermItemListEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }

    private boolean isPermItemRef(String id){
        // Scans the Operations of the first context item for operations whose PermissionItem has
        // an ItemId equal to the given id.
        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        if (context == null || context.isEmpty()) {
            return false;
        }
        List<Map<String, Object>> operations = (List<Map<String, Object>>)context.get(0).get(0).get("Operations");
        Set<String> opNamelist = new HashSet<>();
        if(operations != null && !operations.isEmpty()){
            for(Map<String, Object> op : operations){
                Map<String, Object> perm = (Map<String, Object>)op.get("PermissionItem");
                // The id null check means a row without an id never counts as referenced.
                if(perm != null && id !=null && id.equals(perm.get(ITEM_ID_1))){
                    opNamelist.add((String)op.get("Name"));
                }
            }

            if ( !opNamelist.isEmpty() ) {
                StringBuilder sb = new StringBuilder();
                for (String opName : opNamelist) {
                    // Names are collected in a set, so each appears once, in no fixed order. For
                    // Save and Submit the builder holds ,“Save”,“Submit” and substring(1) drops
                    // the leading comma.
                    sb.append(",").append("“").append(opName).append("”");
                }
                this.getView().showMessage(String.format(ResManager.loadKDString("所选权限被%s操作引用，删除失败。", "PermItemListEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]), sb.substring(1)));
                return true;
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A dialog closed without a selection returns null, and nothing happens.
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ( e.getActionId().equals("add") ){
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            // Item ids already in the grid are collected so that reselecting an existing item adds
            // no duplicate row.
            Set<String> itemIdSet = new HashSet<>(collection.size());
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if(entryentity != null){
                for(DynamicObject data : entryentity){
                    itemIdSet.add(data.getString("itemid"));
                }
            }
            List<String> primaryKeys = new ArrayList<>(collection.size());
            for (ListSelectedRow listSelectedRow : (ListSelectedRowCollection) returnData) {
                String primaryKeyValue = (String)listSelectedRow.getPrimaryKeyValue();
                if(!CollectionUtils.isEmpty(itemIdSet) && itemIdSet.contains(primaryKeyValue)){
                    continue;
                }
                primaryKeys.add((String) listSelectedRow.getPrimaryKeyValue());
            }
            if (CollectionUtils.isEmpty(primaryKeys)) {
                return;
            }
            // Items that the cache cannot find are absent from the returned map and get no row.
            Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(primaryKeys.toArray(),
                    EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
            int rowIndex;
            for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                String itemId = dynamicObject.get("id").toString();
                // New rows are appended in the order of the returned map; only number, name and
                // itemid are filled, and the id column stays empty.
                rowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue(NUMBER, dynamicObject.get(NUMBER), rowIndex);
                getModel().setValue(KEY_LOWERCASE_NAME, dynamicObject.get(KEY_LOWERCASE_NAME), rowIndex);
                getModel().setValue(ITEM_ID, itemId, rowIndex);
            }
        }
    }

    private Map<String, Map<String,String>> getPermItemsByIds(List<Map<String, String>> list){
        // Maps each ItemId to its stored map; a repeated ItemId keeps only its last map.
        Map<String, Map<String,String>> permItems = new HashMap<>(list.size());
        if(list.isEmpty()){
            return permItems;
        }
        //查保存的权限项详细信息
        List<String> ids = new ArrayList<>(list.size());
        for (Map<String, String> map : list) {
            String itemId = map.get(ITEM_ID_1);
            ids.add(itemId);
            permItems.put(itemId, map);
        }
        // Sorts the caller's list in place by its stored Index, so the renumbering below follows
        // the saved order. A missing Index becomes the string "null", which Integer.valueOf
        // rejects with a NumberFormatException.
        sortByFeild(list, PERMITEM_INDEX, "asc");
        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(),
                EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
        int index=0;
        for (Map<String, String> map : list) {
            String itemId = map.get(ITEM_ID_1);
            DynamicObject dynamicObject = loadFromCache.get(itemId);
            if (dynamicObject == null) {
                permItems.remove(itemId);
            } else if (permItems.get(itemId) == map){
                Map<String, String> permItemMap = permItems.get(itemId);
                map.put(KEY_LOWERCASE_NAME, dynamicObject.get(KEY_LOWERCASE_NAME).toString());
                map.put(NUMBER, dynamicObject.get(NUMBER).toString());
                // Overwrites the stored Index. For stored indexes 4, 7 and 9 with the middle item
                // missing, the two remaining items get 0 and 1.
                permItemMap.put(PERMITEM_INDEX, String.valueOf(index++));
            }
        }
        return permItems;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Toolbar items use the same lowercase routing as click.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                this.addPermItem();
                break;
            case BTN_DEL:
                this.deletePermItem();
                break;
        }
    }

    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta) {
        // Writes the form values into mainEntityContext and returns an empty map on success, or a
        // map holding "errors" when validation fails.
        Map<String, Object> result = new HashMap(16);
        //获取模型上下文
        List<Map<String, Object>> permissionItems = (List)mainEntityContext.get(KEY_PERMISSION_ITEMS);
        if (permissionItems == null) {
            permissionItems = new ArrayList<>(16);
            mainEntityContext.put(KEY_PERMISSION_ITEMS, permissionItems);
        }

        String dimFldKey = (String)subModel.getValue(DIMENSIONFIELD);
        String controlType = (String)subModel.getValue(CONTROLTYPEFIELD);
        //校验
        if (!"DIM_NULL".equalsIgnoreCase(controlType) && StringUtils.isBlank(dimFldKey)) {
            // Any control type other than DIM_NULL, including none at all, needs a main dimension
            // field.
            result.put("errors", ResManager.loadKDString("“权限控制主字段”不能为空。", "PermItemListEditPlugin_5", "bos-designer-plugin", new Object[0]));
            return result;
        }

        // The item list is cleared and rebuilt from the grid before the function permission check,
        // so the context already holds the new items even when that check fails.
        int count = subModel.getEntryRowCount(ENTRY_KEY);
        StringBuilder alias = new StringBuilder();
        int index = 0;
        permissionItems.clear();
        for(int i = 0; i < count; ++i) {
            Map<String, Object> item = new HashMap(16);
            item.put("_Type_", "PermissionItem");
            item.put(ITEM_ID_1, subModel.getValue(ITEM_ID, i));
            // Index is the grid row position, so reordering rows in the grid changes the saved
            // order; Id and ItemId both take the row's itemid.
            item.put(PERMITEM_INDEX, Integer.valueOf(i));
            item.put(KEY_CAPITAL_ID, subModel.getValue(ITEM_ID, i));
            String name = (String)subModel.getValue(KEY_LOWERCASE_NAME, i);
            permissionItems.add(item);
            if (!StringUtils.isBlank(name)) {
                if (index != 0) {
                    alias.append(";");
                }
                alias.append(name);
                ++index;
            }
        }


        // Turning on function permission control with an empty grid is rejected.
        if ((Boolean)subModel.getValue(CONTROLFUN) && count < 1) {
            result.put("errors", ResManager.loadKDString("“控制功能权限”已开启，请至少绑定一个权限项。", "PermItemListEditPlugin_6", "bos-designer-plugin", new Object[0]));
            return result;
        } else {
            Map<String, Object> permissionControl = (Map)mainEntityContext.get(PERMISSION_CONTROL);
            String permissionControlId = null;
            if (permissionControl == null) {
                permissionControl = new HashMap(16);
                // An existing PermissionControl keeps its Id; a new one gets a fresh short uuid.
                permissionControlId = Uuid8.generateShortUuid();
                mainEntityContext.put(PERMISSION_CONTROL, permissionControl);
            } else {
                permissionControlId = (String)permissionControl.get("Id");
            }

            // The map is cleared and rebuilt, so a flag that is now false is simply absent rather
            // than stored as false.
            permissionControl.clear();
            permissionControl.put("Id", permissionControlId);
            Boolean controlFun = (Boolean)subModel.getValue(CONTROLFUN);
            if (controlFun) {
                permissionControl.put("ControlFunction", Boolean.TRUE);
            }

            Boolean anonymousUserControl = (Boolean)subModel.getValue(ANONYMOUSUSERCONTROL);
            if (anonymousUserControl) {
                permissionControl.put("AnonymousUserControl", Boolean.TRUE);
            }

            Boolean forbidDataPerm = (Boolean)subModel.getValue(FORBIDDATAPERM);
            //因为模型是禁用数据权限，而界面勾选项是启用数据权限所以要取反
            if (forbidDataPerm) {
                permissionControl.put("ForbidDataPerm", Boolean.FALSE);
            } else {
                permissionControl.put("ForbidDataPerm", Boolean.TRUE);
            }

            permissionControl.put("Key", PERMISSION_CONTROL);
            permissionControl.put("Name", ResManager.loadKDString("控制功能权限", "PermItemListEditPlugin_1", "bos-designer-plugin", new Object[0]));
            Map<String, Object> permissionDimension = (Map)mainEntityContext.get(PERMISSION_DIMENSION);
            String permissionDimensionId = null;
            if (permissionDimension == null) {
                permissionDimension = new HashMap(16);
                permissionDimensionId = Uuid8.generateShortUuid();
                mainEntityContext.put(PERMISSION_DIMENSION, permissionDimension);
            } else {
                permissionDimensionId = (String)permissionDimension.get("Id");
            }

            permissionDimension.clear();
            permissionDimension.put("Id", permissionDimensionId);
            permissionDimension.put("Key", PERMISSION_DIMENSION);
            permissionDimension.put("Name", ResManager.loadKDString("维度控制", "PermItemListEditPlugin_0", "bos-designer-plugin", new Object[0]));
            // The dimension part repeats the Id handling above. It reads the control type,
            // dimension and publish app values from this plugin's own model.
            permissionDimension.put("DimensionControl", this.getModel().getValue(CONTROLTYPEFIELD));
            String dataDimension = (String)this.getModel().getValue(DIMENSIONFIELD);
            String dataAssistDimension = (String)this.getModel().getValue(DIMENSIONASSISTFIELD);
            DynamicObjectCollection publishApp = (DynamicObjectCollection)this.getModel().getValue(PUBLISHAPP);
            List<Object> publicAppNumbers = this.getPublishAppIds(publishApp);
            // Publish apps are stored as a JSON array of primary keys, the same form that
            // setPublishApps and afterBindData parse.
            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(publicAppNumbers));
            String[] field = null;
            if (StringUtils.isNotBlank(dataDimension)) {
                field = dataDimension.split(",");
            }

            // A value splits into entity id and field key only when it has exactly two parts;
            // "e1,org" gives "e1" and "org", and anything else stores two blank strings.
            if (field != null && field.length == 2) {
                permissionDimension.put("DataDimension", field[0]);
                permissionDimension.put("DataDimensionField", field[1]);
            } else {
                permissionDimension.put("DataDimension", "");
                permissionDimension.put("DataDimensionField", "");
            }

            String[] assistField = null;
            // Blank assist values are written first, so an unset or malformed assist field still
            // leaves both keys present.
            permissionDimension.put("DataAssistDimension", "");
            permissionDimension.put("DataAssistDimensionField", "");
            if (StringUtils.isNotBlank(dataAssistDimension)) {
                assistField = dataAssistDimension.split(",");
                if (assistField != null && assistField.length == 2) {
                    permissionDimension.put("DataAssistDimension", assistField[0]);
                    permissionDimension.put("DataAssistDimensionField", assistField[1]);
                }
            }

            return result;
        }
    }

    /**
     * 将子页面数据合并到设计器元数据中，校验失败时取消
     */
    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        // The merge goes ahead only when mergeModel reported no error; otherwise the event is
        // cancelled with the error text.
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = buildSetPropActionDatas(errBuild);

        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
            return;
        }
        // Applies the three property actions to the designer content held by the event.
        mergeFormMeta(e.getProDesignerContent(), propActions);
    }

    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        // Same validation as the merge, but a valid result is queued on the switch event instead
        // of being applied at once.
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = buildSetPropActionDatas(errBuild);

        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
        } else {
            e.addSetPropActionData(propActions);
        }
    }

    private List<Map<String, Object>> buildSetPropActionDatas(StringBuilder errBuild) {
        // A fresh, empty context is passed each time. mergeModel therefore finds no existing
        // PermissionControl or PermissionDimension and gives both a newly generated Id on every
        // call.
        Map<String, Object> mainEntityContext = new HashMap<>(10);
        List<Map<String, Object>> paras = new ArrayList<>(10);

        // On an error the list comes back empty and errBuild holds the message, and both callers
        // check errBuild.
        Map<String, Object> result = mergeModel(this.getModel(), mainEntityContext, new HashMap<>(3));
        if (result.get("errors") != null) {
            errBuild.append(result.get("errors"));
            return paras;
        }

        // All three actions target the root entity and set one property each: PermissionItems,
        // PermissionControl and PermissionDimension.
        String itemId = this.getEntityMetadata().getRootEntity().getId();
        Map<String, Object> permItemsdata = new HashMap<>(5);
        permItemsdata.put("itemId", itemId);
        permItemsdata.put(META_TYPE, "entitymeta");
        permItemsdata.put(PROPERTY_NAME, KEY_PERMISSION_ITEMS);
        permItemsdata.put(VALUE, mainEntityContext.get(KEY_PERMISSION_ITEMS));
        permItemsdata.put("designerMetaTypeId", "formmeta");
        paras.add(permItemsdata);

        Map<String, Object> permContrldata = new HashMap<>(5);
        permContrldata.put("itemId", itemId);
        permContrldata.put(META_TYPE, "entitymeta");
        permContrldata.put(PROPERTY_NAME, PERMISSION_CONTROL);
        permContrldata.put(VALUE, mainEntityContext.get(PERMISSION_CONTROL));
        permContrldata.put("designerMetaTypeId", "formmeta");
        paras.add(permContrldata);

        Map<String, Object> permDimdata = new HashMap<>(5);
        permDimdata.put("itemId", itemId);
        permDimdata.put(META_TYPE, "entitymeta");
        permDimdata.put(PROPERTY_NAME, PERMISSION_DIMENSION);
        permDimdata.put(VALUE, mainEntityContext.get(PERMISSION_DIMENSION));
        permDimdata.put("designerMetaTypeId", "formmeta");
        paras.add(permDimdata);
        return paras;
    }

    @Override
    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        // Reloads the sub-view's data through its form controller, then pushes the resulting
        // client actions through the main designer view.
        IFormView tabView = this.getSubView();
        IFormController formController = (IFormController) tabView.getService(IFormController.class);
        if (formController == null) {
            return;
        }
        // Stops early when the sub-view exposes no form controller.
        formController.loadData();
        e.getMainDesignView().sendFormAction(tabView);
        this.entityMetadataChanged();
    }

    @Override
    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
        super.fireTabReloadEvent(e);
    }

    private void sortByFeild(List<Map<String, String>> list, String feild, String sortTyp){
        if(!CollectionUtils.isEmpty(list)){
            // Compares values as integers, so "10" sorts after "9"; "desc" reverses the order and
            // any other type sorts ascending.
            list.sort((m1, m2) -> {
                if(StringUtils.equals(sortTyp, "desc")){
                    return Integer.valueOf(String.valueOf(m2.get(feild))).compareTo(Integer.valueOf(String.valueOf(m1.get(feild))));
                }
                return Integer.valueOf(String.valueOf(m1.get(feild))).compareTo(Integer.valueOf(String.valueOf(m2.get(feild))));
            });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e){
        if(PUBLISHAPP.equals(e.getProperty().getName())){
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // When the publish app list opens, it is limited to rows whose masterid equals a
            // single space.
            QFilter filter = new QFilter("masterid", "=" ," ");
            param.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * 主要是上下文的处理
     */
    private void getCustomParams() {
        // The first metadata item's class name selects the domain element type whose property list
        // is checked.
        EntityMetadata entityMetadata = this.getEntityMetadata();
        String elementType = (entityMetadata.getItems().get(0).getClass()).getSimpleName();
        String modelType = entityMetadata.getModelType();

        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property permission = null;

        for (Property prop : props) {
            if (KEY_PERMISSION_ITEMS.equals(prop.getPropertyName())) {
                permission = prop;
                break;
            }
        }
        // Fails when the element type has no PermissionItems property, before anything is written
        // to the page cache.
        if (permission == null) {
            throw new RuntimeException("未找到属性定义");
        }

        MetadataSerializer ser = new MetadataSerializer(modelType);
        DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
        // Writing inherit flags means inherited values appear in the serialized maps as well.
        binder.setLCId(LOCALE_ID);
        binder.setWriteInheritFlag(true);

        Map<String, Object> data = ser.serializeToMap(entityMetadata);
        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("Items");

        // Items are keyed by Id in a LinkedHashMap, which keeps their metadata order; a repeated
        // Id keeps its first position but the later map.
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
        for (Map<String, Object> it : items) {
            itemMaps.put((it.get(KEY_CAPITAL_ID)).toString(), it);
        }

        // Only the first item's PermissionItems is cached in value_cache, because
        // afterCreateNewData loads the grid from it.
        Map<String, Object> item = ser.serializeToMap(entityMetadata.getItems().get(0));
        Object value = item.get(KEY_PERMISSION_ITEMS);
        String valueStr = SerializationUtils.toJsonString(value);
        getPageCache().put("value_cache", valueStr);

        // context_cache holds two lists: all entity items, then a single map that names the form
        // type. Readers take context.get(0).get(0) as the root item.
        List<List<Map<String, Object>>> context = new ArrayList<>(2);
        List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
        List<Map<String, Object>> contextForm = new ArrayList<>(1);
        Map<String, Object> map = new LinkedHashMap<>(1);
        // BaseFormModel entities get BasedataFormAp, and every other model type gets BillFormAp.
        String apType = "BaseFormModel".equals(modelType) ? "BasedataFormAp" : "BillFormAp";
        map.put("_Type_", apType);
        contextForm.add(map);

        context.add(contextEntity);
        context.add(contextForm);

        String contextStr = SerializationUtils.toJsonString(context);
        getPageCache().put(KEY_CONTEXT_CACHE, contextStr);
    }
}
