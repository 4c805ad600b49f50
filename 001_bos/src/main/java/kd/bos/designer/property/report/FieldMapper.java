/*
 * Runs a dialog that lists the fields of a report data source in the dsfield grid and hands the
 * chosen field name back to the form that opened it. When new data is created, the context custom
 * parameter supplies the data source settings in one of two forms. A serialized QueryDataSource
 * lists only those select fields whose runtime property type matches the field being edited. An
 * older DataSource string lists the select fields of its enabled entries, without duplicates.
 * After binding, the row equal to the incoming value parameter is selected, and OK or a double
 * click returns the field name with the itemId, metaType and propertyName parameters, then closes
 * the view.
 */
package kd.bos.designer.property.report;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.util.StringUtils;

/**
 * 动态表单取选中字段标识
 */


public class FieldMapper extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Key of the entry grid and its entry; the other keys name its columns, and value is both an
     * incoming custom parameter and the key of the returned result.
     */
    private static final String DS_FIELD = "dsfield";
    private static final String FIELD_NAME = "fieldname";
    private static final String DATA_TYPE = "datatype";
    private static final String DISPLAY_NAME = "displayname";
    private static final String VALUE = "value";

    /**
     * Registers the row listener before any event fires, so double clicks on the grid reach
     * entryRowDoubleClick.
     */
    public void initialize() {
        super.initialize();
        EntryGrid dsentry = (EntryGrid) getControl(DS_FIELD);
        dsentry.addRowClickListener(this);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    /**
     * Any click key other than btnok, in practice btncancel, closes the dialog without returning
     * data.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid dsentry = (EntryGrid) getControl(DS_FIELD);
            int[] selectedRows = dsentry.getEntryState().getSelectedRows();
            // With no selected row, OK does nothing and the dialog stays open; with several
            // selected rows, only the first index is returned.
            if (selectedRows != null && selectedRows.length > 0) {
                returnData(selectedRows[0]);
            }
        } else {
            this.getView().close();
        }
    }

    public void entryRowDoubleClick(RowClickEvent e) {
        returnData(e.getRow());
    }

    /**
     * Left empty: a single click only selects a row, and returning data needs OK or a double
     * click.
     */
    public void entryRowClick(RowClickEvent e) {
    }

    /**
     * Builds the result from the chosen row's fieldname plus three custom parameters copied
     * unchanged, so the parent can tell which property of which item the value belongs to; closing
     * comes after returnDataToParent so the data is handed over first.
     */
    private void returnData(int rowIndex) {
        IDataModel model = this.getModel();
        String fieldName = (String) model.getValue(FIELD_NAME, rowIndex);
        Map<String, Object> para = new HashMap(6);
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, fieldName);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * The grid rows are filled here rather than on bind, so afterBindData can already find them
     * when it looks for the preselected row.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getDataSourceField();
    }

    public void afterBindData(EventObject e) {
        String selectedKey = null;
        // Without a value parameter, selectedKey stays null, equals never matches, and no row gets
        // focus.
        if (this.getView().getFormShowParameter().getCustomParams().get(VALUE) != null) {
            selectedKey = this.getView().getFormShowParameter().getCustomParams().get(VALUE).toString();
        }

        int rows = this.getModel().getEntryRowCount(DS_FIELD);

        // The loop does not stop at a match, so if several rows share the field name the last one
        // ends up focused.
        for(int i = 0; i < rows; ++i) {
            if (this.getModel().getValue(FIELD_NAME, i).equals(selectedKey)) {
                this.focusRow(i);
            }
        }

    }

    /**
     * Returns an empty runtime property of the same kind as the field being edited, used by
     * addField as a type filter. It returns null when the context has three or fewer lists or no
     * entity item has the key. The key comes from the first map of context[0], and the entity
     * metadata is built from context[1].
     */
    private Object getFieldProp(List<List<Map<String, Object>>> context) {
        if (context != null && context.size() > 2) {
            Object key = ((Map<String, Object>)context.get(0).get(0)).get("Key");
            EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata((List)context.get(1));
            List<EntityItem<?>> entityItems = entityMetadata.getItems();

            for (EntityItem item : entityItems) {
                if (key != null && key.equals(item.getKey())) {
                    try {
                        // Build the runtime property type matching the edited field's design type
                        Class<?> clazz = item.getClass();
                        // createDynamicProperty is looked up on EntityItem itself and made
                        // accessible, so the same Method object can be invoked on any item
                        // subclass.
                        Method method = EntityItem.class.getDeclaredMethod("createDynamicProperty");
                        method.setAccessible(true);
                        // A fresh instance is made from the item's class instead of using the item
                        // itself, so the property is built from default settings; this needs a
                        // public no-argument constructor.
                        Object obj = clazz.newInstance();
                        // The instanceof checks run in this order and the first match wins, so a
                        // class that passes several checks gets the property of the earliest one.
                        if (obj instanceof CurrencyField) {
                            return new CurrencyProp();
                        }

                        if (obj instanceof BillTypeField) {
                            return new BillTypeProp();
                        }

                        if (obj instanceof AssistantField) {
                            return new AssistantProp();
                        }

                        if (obj instanceof MaterielField) {
                            return new MaterielProp();
                        }

                        if (obj instanceof UnitField) {
                            return new UnitProp();
                        }

                        if (obj instanceof PriceField) {
                            return new PriceProp();
                        }

                        if (obj instanceof QtyField) {
                            return new QtyProp();
                        }

                        if (obj instanceof AmountField) {
                            return new AmountProp();
                        }

                        if (obj instanceof AdminDivisionField) {
                            return new AdminDivisionProp();
                        }

                        if (obj instanceof OrgField) {
                            return new OrgProp();
                        }

                        if (obj instanceof CityField) {
                            return new CityProp();
                        }

                        if (obj instanceof BasedataField) {
                            return new BasedataProp();
                        }

                        if (obj instanceof MulBasedataField) {
                            return new MulBasedataProp();
                        }

                        // Field kinds with no explicit mapping fall back to whatever
                        // createDynamicProperty builds for the fresh instance.
                        return method.invoke(obj);
                    } catch (Exception ex) {
                        // Any reflection or instantiation failure is rethrown as a system error,
                        // which stops the dialog from filling its grid.
                        throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * The layout of the context decides where the data source map is found. With more than three
     * lists, the map is the first element of context[2]; otherwise it is the first element of
     * context[0]. If that list is empty, the method returns without adding rows.
     */
    private void getDataSourceField() {
        Map<String, Object> ctx = null;
        List<List<Map<String, Object>>> context = this.getContext();
        if (context != null) {
            // fieldProp is only non-null for the longer context layout, since getFieldProp returns
            // null otherwise.
            Object fieldProp = this.getFieldProp(context);
            if (context != null && context.size() > 2) {
                if (context.get(2) != null && !((List)context.get(2)).isEmpty()) {
                    ctx = (Map)((List)context.get(2)).get(0);
                }
            } else if (context.get(0) != null && !((List)context.get(0)).isEmpty()) {
                ctx = (Map)((List)context.get(0)).get(0);
            }

            if (ctx == null) {
                return;
            }

            // A QueryDataSource entry takes precedence; only when it is absent is the older
            // DataSource string read.
            Object queryDataSourceJson = ((Map)ctx).get("QueryDataSource");
            if (queryDataSourceJson == null) {
                Object value = ((Map)ctx).get("DataSource");
                this.addOldField(value.toString());
            } else {
                QueryDataSource queryDataSource = this.deSerializeQueryDataSource(queryDataSourceJson.toString());
                // A data source without an id leaves the grid empty.
                if (queryDataSource != null && queryDataSource.getDataSourceId() != null) {
                    this.addField(queryDataSource.getDataSourceId(), fieldProp);
                }
            }

        }
    }

    /**
     * The serializer knows only the QueryDataSource type, so the JSON must describe that type at
     * its root.
     */
    private QueryDataSource deSerializeQueryDataSource(String jsonString) {
        List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (QueryDataSource)dcJsonSerializer.deserializeFromString(jsonString, null);
    }

    private List<IDataEntityType> getDataEntityType() {
        List<IDataEntityType> dataEntityTypes = new ArrayList();
        dataEntityTypes.add(OrmUtils.getDataEntityType(QueryDataSource.class));
        return dataEntityTypes;
    }

    /**
     * Hides the dsname column, since rows built here never set it, and lists every select field of
     * the enabled data source entries; entries that are disabled or have empty data are skipped.
     */
    private void addOldField(String oldDataSource) {
        this.getView().setVisible(false, new String[]{"dsname"});
        List<DynamicObject> fields = new ArrayList();
        Map<String, DynamicObject> fieldMap = new HashMap();
        if (oldDataSource == null) {
            return;
        }

        MainEntityType type = EntityMetadataCache.getDataEntityType("ide_dsedit");
        DynamicObject obj = DSEditHelper.toDynamicObject(oldDataSource, type);
        DynamicObjectCollection dsColl = obj.getDynamicObjectCollection("dsentry");

        for (DynamicObject ds : dsColl) {
            if (!ds.getBoolean("enable")) {
                continue;
            }

            String data = ds.getString("data");
            if (StringUtils.isEmpty(data)) {
                continue;
            }

            String dsType = ds.getString("dsType");
            // Each entry's dsType picks the entity used to parse its data string, so entries of
            // different types are read with different metadata.
            String entityId = DSTypeEdit.getEntityId(dsType);
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
            DynamicObject dsData = DSEditHelper.toDynamicObject(data, entity);
            DynamicObjectCollection fieldColl = dsData.getDynamicObjectCollection("selectentry");

            // A field name seen in an earlier entry is skipped, so the first occurrence wins. New
            // fields are inserted at their own index when the list is already that long, which
            // interleaves sources. Example: the first source gives a, b and the second gives c, d;
            // c goes to index 0 giving c, a, b, then d goes to index 1 giving c, d, a, b.
            for(int i = 0; i < fieldColl.size(); ++i) {
                DynamicObject field = (DynamicObject)fieldColl.get(i);
                String fieldName = field.getString("fieldname");
                if (!fieldMap.containsKey(fieldName)) {
                    if (i < fields.size()) {
                        fields.add(i, field);
                    } else {
                        fields.add(field);
                    }

                    fieldMap.put(fieldName, field);
                }
            }
        }

        this.createFieldEntry(fields);
    }

    /**
     * Lists the root select fields of the query entity whose property type is the same class as,
     * or a subclass of, the edited field's property. The data type column is hidden because these
     * rows do not fill it.
     */
    private void addField(String dataSourceId, Object fieldProp) {
        this.getView().setVisible(false, new String[]{DATA_TYPE});
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(dataSourceId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        MetadataReader reader = new MetadataReader(false);
        // The design metadata is read for the same id, because the select fields and join entities
        // of the query live on its root QueryEntity.
        EntityMetadata entityMetadata = (EntityMetadata)reader.readMeta(dataSourceId, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
        QueryEntity rootEntiry = (QueryEntity)entityMetadata.getRootEntity();
        List<QuerySelectField> mainSelectFields = rootEntiry.getSelectFields();
        IDataModel model = this.getModel();

        for (QuerySelectField querySelectField : mainSelectFields) {
            String fieldName = querySelectField.getAlias();
            FilterField filterField = FilterField.create((MainEntityType)dataEntityType, fieldName);
            // Fields whose latest parent, source field property or first reference property is a
            // multi-basedata property are left out; fields that FilterField cannot resolve are
            // still considered.
            if (filterField == null || !(filterField.getLatestParent() instanceof MulBasedataProp) && !(filterField.getSrcFieldProp() instanceof MulBasedataProp) && !(filterField.getRefProp1() instanceof MulBasedataProp)) {
                IDataEntityProperty selectFieldProp = this.getFieldProperty(querySelectField, properties, rootEntiry);
                // When fieldProp is null, no field counts as the same type, so no row is created.
                boolean isSameType = fieldProp != null && selectFieldProp != null && fieldProp.getClass().isAssignableFrom(selectFieldProp.getClass());
                if (isSameType) {
                    int rowIndex = model.createNewEntryRow(DS_FIELD);
                    model.setValue(FIELD_NAME, querySelectField.getAlias(), rowIndex);
                    model.setValue(DISPLAY_NAME, querySelectField.getDisplayName(), rowIndex);
                    model.setValue("dsname", dataEntityType.getDisplayName(), rowIndex);
                }
            }
        }

    }

    /**
     * Resolves a select field alias to its runtime property. It first looks up the whole alias on
     * the root type. A dotted alias is then split at the first dot into an entity alias and the
     * remainder, and an alias without a dot yields null.
     */
    public IDataEntityProperty getFieldProperty(QuerySelectField querySelectField, DataEntityPropertyCollection properties, QueryEntity rootEntiry) {
        String fieldName = querySelectField.getAlias();
        IDataEntityProperty selectFieldProp = (IDataEntityProperty)properties.get(fieldName);
        if (selectFieldProp != null) {
            return selectFieldProp;
        } else {
            String entityAlias = "";
            // 46 is the character code of '.', matching the substring call on the next line.
            if (fieldName.indexOf(46) != -1) {
                entityAlias = fieldName.substring(0, fieldName.indexOf("."));
            }

            boolean hasAlias = false;
            String entityName = null;
            if (entityAlias != null && !"".equals(entityAlias)) {
                for (JoinEntity joinEntity : rootEntiry.getJoinEntitys()) {
                    if (entityAlias.equals(joinEntity.getAlias())) {
                        hasAlias = true;
                        entityName = joinEntity.getEntityName();
                        break;
                    }
                }

                // For a join alias, the remainder is looked up on the joined entity. Example:
                // alias j1.entry.qty becomes entry.qty; if entry is an EntryProp, qty is read from
                // its row type, otherwise entry is taken as basedata and qty is read from the
                // referenced entity.
                if (hasAlias) {
                    fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
                    String[] fields = fieldName.split("\\.");
                    // Only the first two segments are used: deeper paths after an entry keep the
                    // rest as one dotted key, and a basedata path ignores segments past the
                    // second.
                    if (fields.length == 1) {
                        return EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
                    } else {
                        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(fields[0]);
                        if (property instanceof EntryProp) {
                            EntryProp prop = (EntryProp)property;
                            IDataEntityType entyrType = prop.getDynamicCollectionItemPropertyType();
                            DataEntityPropertyCollection entryProperties = entyrType.getProperties();
                            fieldName = fieldName.substring(fieldName.indexOf(".") + 1);
                            return (IDataEntityProperty)entryProperties.get(fieldName);
                        } else {
                            BasedataProp baseDataProp = (BasedataProp)property;
                            String entityId = baseDataProp.getBaseEntityId();
                            return EntityMetadataCache.getDataEntityType(entityId).getProperty(fields[1]);
                        }
                    }
                } else if (properties.get(entityAlias) instanceof EntryProp) {
                    EntryProp prop = (EntryProp)properties.get(entityAlias);
                    IDataEntityType entyrType = prop.getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection entryProperties = entyrType.getProperties();
                    fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
                    return (IDataEntityProperty)entryProperties.get(fieldName);
                } else {
                    fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
                    BasedataProp entityProp = (BasedataProp)properties.get(entityAlias);
                    return entityProp.getDynamicComplexPropertyType().getProperty(fieldName);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Appends one grid row per field in list order, copying the name, display name and data type
     * columns.
     */
    private void createFieldEntry(List<DynamicObject> fields) {
        IDataModel model = this.getModel();

        for (DynamicObject f : fields) {
            int rowIndex = model.createNewEntryRow(DS_FIELD);
            model.setValue(FIELD_NAME, f.get(FIELD_NAME), rowIndex);
            model.setValue(DISPLAY_NAME, f.get(DISPLAY_NAME), rowIndex);
            model.setValue(DATA_TYPE, f.get(DATA_TYPE), rowIndex);
        }

    }

    /**
     * Returns null when the context list is empty or its first inner list is empty, so callers
     * only need a null check before indexing context[0].
     */
    private List<List<Map<String, Object>>> getContext() {
        List<List<Map<String, Object>>> context = (List)this.getView().getFormShowParameter().getCustomParam("context");
        return context.isEmpty()?null:(((List)context.get(0)).isEmpty()?null:context);
    }

    /**
     * Selects row i and also makes it the focused row, which the grid needs to show the
     * preselected field.
     */
    private void focusRow(int i) {
        EntryGrid grid = (EntryGrid) getControl(DS_FIELD);
        grid.selectRows(new int[]{i}, i);
    }
}
