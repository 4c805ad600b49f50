/*
 * Backs a modal dialog that pairs each field control in a report's filter panels with a compare
 * type, a query data source and a field of that data source. afterCreateNewData reads the
 * "context" custom parameter (item 0 is form metadata, item 1 is entity metadata, item 2 lists
 * data source descriptors) and fills dataSourceList and controlKeylist. It then creates one entry
 * row per eligible control, filled from the saved configuration passed as "value" or from
 * defaults. Clicking any of the three caption fields opens the ide_rpt_combo picker modally, and
 * closedCallBack writes the chosen id and caption back to the row that was current when the picker
 * opened. The OK button serializes every row into a ReportFilterFieldConfig and returns it to the
 * parent form.
 */
package kd.bos.designer.query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/*
* 过滤字段设置插件
* */
public class FilterFieldConfigPlugin extends AbstractFormPlugin {

    /**
     * Keys of the entry entity and its row fields; each *name field holds the caption the user
     * sees and clicks, and its partner holds the stored id or key.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_CONTROL_KEY = "fieldcontrolkey";
    private static final String FIELD_CONTROL_KEY_NAME = "fieldcontrolkeyname";
    private static final String COMPARE_TYPE_ID = "comparetypeid";
    private static final String DATASOURCE_ID = "datasourceid";
    private static final String FILTER_FIELD = "filterfield";
    private static final String COMPARE_TYPE_NAME = "comparetypename";
    private static final String DATASOURCE_NAME = "datasourcename";
    private static final String FILTER_FIELD_NAME = "filterfieldname";
    private static final String BTN_OK = "btnok";
    private static final String CONTEXT = "context";
    /**
     * Custom parameter keys shared with the picker form in both directions: sent when it opens and
     * read back from the map it returns on close.
     */
    private static final String ROW_INDEX = "rowIndex";
    private static final String SELECT_ID = "selectId";
    private static final String SELECT_VALUE = "selectValue";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String IDE_RPT_COMBO = "ide_rpt_combo";
    private static final String COMBO_ITEMS = "comboItems";

    /**
     * One item per query data source found in context item 2, with id and value set to the data
     * source id and caption set to its entity display name; the first item is the default for new
     * rows.
     */
    private List<ComboItem> dataSourceList = new ArrayList<>();
    /**
     * Field controls found up to three levels below the report filter panels, with id set to the
     * control key and caption to the control name; their order decides the order of entry rows.
     */
    private List<ComboItem> controlKeylist = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        // Only these four controls raise click; click lowercases the clicked key, so the lowercase
        // constants must match the registered keys.
        this.addClickListeners(BTN_OK, COMPARE_TYPE_NAME, DATASOURCE_NAME, FILTER_FIELD_NAME);
    }

    // 需求过滤字段名称 比较类型 数据源 数据源字段
    @Override
    public void click(EventObject evt) {
        final Control c = (Control) evt.getSource();
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale, so the
        // comparison with the constants stays stable.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_OK:
                // 返回配置数据给父页面并关闭
                this.returnData();
                break;
            case COMPARE_TYPE_NAME:
                this.showCompareTypeForm(evt);
                break;
            case DATASOURCE_NAME:
                this.showDataSourceForm(evt);
                break;
            case FILTER_FIELD_NAME:
                this.showDataSourceFieldForm(evt);
                break;
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A data source change clears the row's data source field, so any code that sets both must
        // set the data source name first and the field afterwards.
        ChangeData[] changeData = e.getChangeSet();
        String controlKey = e.getProperty().getName();
        boolean hasChangeData = changeData != null && changeData.length > 0;

        IDataModel model = this.getModel();
        if (DATASOURCE_NAME.equals(controlKey) && hasChangeData) {
            // Only the first change entry's row is cleared, which covers single-row edits and the
            // single-row setValue calls in this plugin.
            int rowIndex = changeData[0].getRowIndex();
            // 数据源改变同时，数据源字段清空
            model.setValue(FILTER_FIELD, null, rowIndex);
            model.setValue(FILTER_FIELD_NAME, null, rowIndex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // "value" is the saved configuration in serialized form; it is null the first time the
        // dialog is opened for a property.
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        List<List<Map<String, Object>>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        // With fewer than three context parts nothing is built and the entry stays empty.
        if(context == null || context.size() < 3) {
            return;
        }

        List<Map<String, Object>> list = context.get(2);
        // 需求初始化 数据源选择下拉 预置默认
        this.initDataSourceCombo(list);

        // Without any data source no rows are created at all, so dataSourceList is non-empty in
        // the rest of this method.
        if (dataSourceList.isEmpty()) {
            return;
        }

        // Item 0 of the context is the report's form metadata and item 1 its entity metadata; both
        // are rebuilt from their raw lists here.
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(context.get(0));
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context.get(1));
        // 初始化过滤面板下的字段控件
        this.initfilterFieldControls(formMetadata);

        IDataModel model = this.getModel();

        // 初始化过程 无已保存配置
        if (value == null) {
            // 无单据体数据时候，初始化过滤字段配置所有保存的字段
            for (int i = 0; i < controlKeylist.size(); i++) {
                ComboItem item = controlKeylist.get(i);
                String key = item.getId();

                if (entityMetadata.getFieldByKey(key) instanceof RadioField) {
                    continue;
                }
                // Builds a fresh property object from the field's class; it is null when the key
                // has no entity item, and then no check below matches, so a row is still created.
                // Its compare type and data source field stay empty, because
                // initDefaultCompareType and initDefaultDataSourceField both do nothing for null.
                Object fieldProp = this.getFieldProp(key, entityMetadata);
                if (fieldProp instanceof FlexProp) {
                    // 弹性域字段跳过
                    continue;
                }

                // 遇到多选基础资料字段时，直接结束初始化
                if (fieldProp instanceof MulBasedataProp) {
                    return;
                }

                // 创建一行单据体行
                int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);
                // Caption and key are written first, so even a row whose defaults cannot be
                // resolved still names its control.
                model.setValue(FIELD_CONTROL_KEY_NAME, item.getCaption(), rowIndex);
                model.setValue(FIELD_CONTROL_KEY, key, rowIndex);

                // 初始化比较类型-默认
                this.initDefaultCompareType(key, rowIndex, fieldProp);

                // 单据体新建行中数据源取第一个，数据源字段取其中第一个匹配的属性
                if (dataSourceList != null && dataSourceList.size() > 0) {
                    // The data source name is set before initDefaultDataSourceField fills the
                    // field, so the clear done by propertyChanged cannot erase the default field.
                    model.setValue(DATASOURCE_NAME, dataSourceList.get(0).getCaption(), rowIndex);
                    model.setValue(DATASOURCE_ID, dataSourceList.get(0).getId(), rowIndex);
                    this.initDefaultDataSourceField(dataSourceList.get(0).getId(), rowIndex, key, entityMetadata);
                }
            }
        } else {
            // 已有保存的配置数据
            // 反序列化报表过滤字段配置
            ReportFilterFieldConfig reportFilterFieldConfig = deSerializeReportFilterFieldConfig(value.toString());
            // Same per-control walk as the branch above, but each row first tries to restore its
            // saved settings and falls back to the defaults.
            for (int i = 0; i < controlKeylist.size(); i++) {
                ComboItem item = controlKeylist.get(i);
                String key = item.getId();

                if (entityMetadata.getFieldByKey(key) instanceof RadioField) {
                    continue;
                }
                Object fieldProp = this.getFieldProp(key, entityMetadata);
                if (fieldProp instanceof FlexProp) {
                    // 弹性域字段跳过
                    continue;
                }

                // 遇到多选基础资料字段时，直接结束初始化
                if (fieldProp instanceof MulBasedataProp) {
                    return;
                }

                // 创建一行单据体行
                int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);
                model.setValue(FIELD_CONTROL_KEY_NAME, item.getCaption(), rowIndex);
                model.setValue(FIELD_CONTROL_KEY, key, rowIndex);

                // 配置中没有或已失效的控件需要设置默认值
                boolean isNewControlKey = true;
                // The first saved entry with the same key decides: the break runs whether or not
                // it proved valid, so later entries with that key are ignored. For example, a
                // saved "org" entry whose compare type has left its group fails isExsit,
                // isNewControlKey stays true, and the row gets defaults.
                for (int j = 0; j < reportFilterFieldConfig.getReportFilterFields().size(); j++) {
                    ReportFilterField reportFilterField = reportFilterFieldConfig.getReportFilterFields().get(j);
                    if (!key.equals(reportFilterField.getKey())) {
                        continue;
                    }
                    // 校验已保存配置是否仍有效
                    boolean isExsit = this.isExsit(reportFilterField, key, entityMetadata);
                    // All six values are restored together; the data source name is set before the
                    // field, so propertyChanged clears the field before the saved field is
                    // written.
                    if (isExsit) {
                        model.setValue(COMPARE_TYPE_ID, reportFilterField.getCompareTypeId(), rowIndex);
                        model.setValue(COMPARE_TYPE_NAME, reportFilterField.getCompareTypeCaption(), rowIndex);
                        model.setValue(DATASOURCE_ID, reportFilterField.getDataSourceId(), rowIndex);
                        model.setValue(DATASOURCE_NAME, reportFilterField.getDataSourceCaption(), rowIndex);
                        model.setValue(FILTER_FIELD, reportFilterField.getFieldName(), rowIndex);
                        model.setValue(FILTER_FIELD_NAME, reportFilterField.getFieldCaption(), rowIndex);

                        isNewControlKey = false;
                    }
                    break;
                }

                // 新增的控件 配置中没有
                if (isNewControlKey) {
                    // 初始化比较类型-默认
                    this.initDefaultCompareType(key, rowIndex, fieldProp);

                    // 单据体新建行中数据源取第一个，数据源字段取其中第一个匹配的属性
                    if (dataSourceList != null && dataSourceList.size() > 0) {
                        model.setValue(DATASOURCE_NAME, dataSourceList.get(0).getCaption(), rowIndex);
                        model.setValue(DATASOURCE_ID, dataSourceList.get(0).getId(), rowIndex);
                        this.initDefaultDataSourceField(dataSourceList.get(0).getId(), rowIndex, key, entityMetadata);
                    }
                }
            }
        }
    }


    /**
     * Returns true only if the saved entry passes three checks in order: its compare type is in
     * the group of the field's property, its data source is still in dataSourceList, and its field
     * name still exists in that data source. The first failed check returns false.
     */
    private boolean isExsit(ReportFilterField reportFilterField, String key, EntityMetadata entityMetadata) {
        List<List<Map<String, Object>>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context == null || context.size() < 3) {
            return false;
        }

        // 验证比较类型的有效性
        long count = 0;
        // The compare type check is skipped when the property is not an IFieldHandle, including
        // when the key has no entity item and the property is null.
        Object fieldProp = this.getFieldProp(key, entityMetadata);
        if (fieldProp instanceof IFieldHandle) {
            String compareGroupId = ((IFieldHandle) fieldProp).getCompareGroupID();
            List<CompareType> compareTypes = FilterMetadata.get().getCompareTypes(compareGroupId);
            count = compareTypes.stream().filter(c -> c.getId().equals(reportFilterField.getCompareTypeId())).count();
            if (count == 0) {
                return false;
            }
        }

        // 验证数据源的有效性
        count = dataSourceList.stream().filter(s -> s.getId().equals(reportFilterField.getDataSourceId())).count();
        // Checking membership in dataSourceList first means the cache lookup below only runs for a
        // data source the report still offers.
        if (count == 0) {
            return false;
        }

        // 验证数据源字段的有效性
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(reportFilterField.getDataSourceId());
        // Entry properties are flattened by addProperty, so fields inside entries can be matched
        // too.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<IDataEntityProperty> allProperties = new ArrayList<>();
        for (IDataEntityProperty dtProp : properties) {
            this.addProperty(dtProp, allProperties);
        }
        for (IDataEntityProperty dtProp : allProperties) {
            String filedName = dtProp.getName();
            // Fields inside an entry are named "<entry name>.<property name>", using only the
            // immediate parent's name; loadDataSourceField and initDefaultDataSourceField write
            // the same form, so all three must stay in step. For example, property qty in an entry
            // named e1 must match the saved name "e1.qty".
            if (dtProp.getParent() instanceof EntryType) {
                filedName = dtProp.getParent().getName() + "." + dtProp.getName();
            }
            if (filedName.equals(reportFilterField.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the picker closed without a choice, and the row is left as it
        // was.
        if (closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
            // The row index is the one this plugin passed in ROW_INDEX when opening the picker, so
            // the update goes to the row that was current at that time, even if the selection has
            // moved since.
            int rowIndex = (Integer) map.get(ROW_INDEX);
            IDataModel model = this.getModel();
            // 比较类型回调
            if (closedCallBackEvent.getActionId().equalsIgnoreCase("comparetypecloseback")) {
                // The action ids checked here must equal the ids given to CloseCallBack in the
                // three show*Form methods.
                model.setValue(COMPARE_TYPE_ID, map.get(SELECT_ID), rowIndex);
                model.setValue(COMPARE_TYPE_NAME, map.get(SELECT_VALUE), rowIndex);
            } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("datasourcecloseback")) {
                // 数据源回调
                model.setValue(DATASOURCE_ID, map.get(SELECT_ID), rowIndex);
                // Setting the data source name makes propertyChanged clear the row's data source
                // field, so a field picked for the previous data source is not kept.
                model.setValue(DATASOURCE_NAME, map.get(SELECT_VALUE), rowIndex);
            } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("datasourcefieldcloseback")) {
                // 数据源字段回调
                model.setValue(FILTER_FIELD, map.get(SELECT_ID), rowIndex);
                model.setValue(FILTER_FIELD_NAME, map.get(SELECT_VALUE), rowIndex);
            }
        }
    }

    /**
     * Builds the list of candidate fields live from the row's selected data source; only
     * properties whose class is the control's property class or a subclass of it are offered.
     */
    private void showDataSourceFieldForm(EventObject evt) {
        List<List<Map<String, Object>>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context == null || context.size() < 3) {
            return;
        }

        // Item 1 of the context holds the raw entity metadata that getFieldProp turns into the
        // control's property.
        List<Map<String, Object>> list = context.get(1);

        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object controlKeyValue = this.getModel().getValue(FIELD_CONTROL_KEY, rowIndex);

        // 数据源字段的下拉框内容从数据源中实时拉取，而不是从页面缓存中取
        Object dataSourceId = this.getModel().getValue(DATASOURCE_ID, rowIndex);

        // An empty or blank data source id shows a tip and opens no picker, because the candidate
        // fields cannot be listed without it.
        if (dataSourceId == null || "".equals(dataSourceId.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "FilterFieldConfigPlugin_0", BOS_DESIGNER_PLUGIN));
            return;
        }

        Object filterFieldId = this.getModel().getValue(FILTER_FIELD, rowIndex);
        Object filterFieldName = this.getModel().getValue(FILTER_FIELD_NAME, rowIndex);

        TextEdit edit = (TextEdit) evt.getSource();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_RPT_COMBO);
        // "type" carries the clicked control's key, which the picker receives along with the
        // current id and caption to preselect.
        parameter.setCustomParam("type", edit.getKey());
        parameter.setCustomParam(SELECT_ID, filterFieldId);
        parameter.setCustomParam(SELECT_VALUE, filterFieldName);
        parameter.setCustomParam(ROW_INDEX, rowIndex);
        parameter.setCaption(ResManager.loadKDString("数据源字段选择", "FilterFieldConfigPlugin_1", BOS_DESIGNER_PLUGIN));

        // The control key is always set when a row is created, so toString is called on a non-null
        // value for rows built by this plugin.
        Object fieldProp = this.getFieldProp(controlKeyValue.toString(), list);

        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(dataSourceId.toString());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        List<ComboItem> dataSourceFieldList = new ArrayList<>();
        List<IDataEntityProperty> allProperties = new ArrayList<>();
        for (IDataEntityProperty dtProp : properties) {
            this.addProperty(dtProp, allProperties);
        }
        for (IDataEntityProperty dtProp : allProperties) {
            this.loadDataSourceField(fieldProp, dtProp, dataSourceFieldList);
        }

        // When no property matches, no COMBO_ITEMS parameter is sent at all, rather than an empty
        // list.
        if (!dataSourceFieldList.isEmpty()) {
            parameter.setCustomParam(COMBO_ITEMS, SerializationUtils.serializeToBase64(dataSourceFieldList));
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "datasourcefieldcloseback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void loadDataSourceField(Object fieldProp, IDataEntityProperty dtProp, List<ComboItem> dataSourceFieldList) {
        // isAssignableFrom accepts a property whose class equals the control's property class or
        // extends it, so a BasedataProp control also accepts properties of any BasedataProp
        // subclass; a null property offers nothing.
        if (fieldProp != null && (fieldProp.getClass().isAssignableFrom(dtProp.getClass()))) {
            ComboItem item = new ComboItem();
            item.setCaption(dtProp.getDisplayName());
            String filedName = dtProp.getName();
            if (dtProp.getParent() instanceof EntryType) {
                filedName = dtProp.getParent().getName() + "." + dtProp.getName();
            }
            item.setId(filedName);
            dataSourceFieldList.add(item);
        }
    }

    /**
     * Unlike the other two pickers, this one needs no context: its items come from the page cache
     * written by initDataSourceCombo.
     */
    private void showDataSourceForm(EventObject evt) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object dataSourceId = this.getModel().getValue(DATASOURCE_ID, rowIndex);
        Object dataSourceName = this.getModel().getValue(DATASOURCE_NAME, rowIndex);

        TextEdit edit = (TextEdit) evt.getSource();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_RPT_COMBO);
        parameter.setCustomParam("type", edit.getKey());
        parameter.setCustomParam(SELECT_ID, dataSourceId);
        parameter.setCustomParam(SELECT_VALUE, dataSourceName);
        parameter.setCustomParam(ROW_INDEX, rowIndex);
        parameter.setCaption(ResManager.loadKDString("数据源选择", "FilterFieldConfigPlugin_2", BOS_DESIGNER_PLUGIN));
        // This reads the Base64 string cached under "dataSourceList"; if initDataSourceCombo never
        // ran, the value is null and the picker gets no items.
        parameter.setCustomParam(COMBO_ITEMS, this.getPageCache().get("dataSourceList"));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "datasourcecloseback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void showCompareTypeForm(EventObject evt) {
        List<List<Map<String, Object>>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context == null || context.size() < 3) {
            return;
        }

        // Item 1 of the context holds the raw entity metadata used to resolve the row's control
        // into a property.
        List<Map<String, Object>> list = context.get(1);

        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object controlKeyValue = this.getModel().getValue(FIELD_CONTROL_KEY, rowIndex);
        Object compareTypeId = this.getModel().getValue(COMPARE_TYPE_ID, rowIndex);
        Object compareTypeName = this.getModel().getValue(COMPARE_TYPE_NAME, rowIndex);

        TextEdit edit = (TextEdit) evt.getSource();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_RPT_COMBO);
        parameter.setCustomParam("type", edit.getKey());
        parameter.setCustomParam(SELECT_ID, compareTypeId);
        parameter.setCustomParam(SELECT_VALUE, compareTypeName);
        parameter.setCustomParam(ROW_INDEX, rowIndex);
        parameter.setCaption(ResManager.loadKDString("比较符选择", "FilterFieldConfigPlugin_3", BOS_DESIGNER_PLUGIN));

        // Only an IFieldHandle property carries a compare group, so any other property, or a null
        // one, opens the picker without items.
        Object fieldProp = this.getFieldProp(controlKeyValue.toString(), list);
        if (fieldProp instanceof IFieldHandle) {
            String compareGroupId = ((IFieldHandle) fieldProp).getCompareGroupID();
            List<CompareType> compareTypeList = FilterMetadata.get().getCompareTypes(compareGroupId);
            parameter.setCustomParam(COMBO_ITEMS, SerializationUtils.serializeToBase64(compareTypeList));
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "comparetypecloseback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Turns every entry row, in row order, into one ReportFilterField and returns the whole
     * configuration to the parent; rows are not checked, so empty values are returned as they are.
     */
    private void returnData() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(ENTRY_ENTITY);

        Map<String, Object> para = new HashMap<>();
        // itemId, metaType and propertyName are passed back unchanged from the show parameters, so
        // the parent can tell which property the value belongs to.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));

        ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();
        List<ReportFilterField> reportFilterFields = new ArrayList<>(rowCount);

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String fieldKey = (String) model.getValue(FIELD_CONTROL_KEY, rowIndex);
            String filterField = (String) model.getValue(FILTER_FIELD, rowIndex);
            String compareTypeId = (String) model.getValue(COMPARE_TYPE_ID, rowIndex);
            String dataSourceId = (String) model.getValue(DATASOURCE_ID, rowIndex);
            String keyCaption = (String) model.getValue(FIELD_CONTROL_KEY_NAME, rowIndex);
            String fieldCaption = (String) model.getValue(FILTER_FIELD_NAME, rowIndex);
            String compareTypeCaption = (String) model.getValue(COMPARE_TYPE_NAME, rowIndex);
            String dataSourceCaption = (String) model.getValue(DATASOURCE_NAME, rowIndex);

            ReportFilterField reportFilterField = new ReportFilterField();
            reportFilterField.setDataSourceId(dataSourceId);
            reportFilterField.setFieldName(filterField);
            reportFilterField.setKey(fieldKey);
            reportFilterField.setCompareTypeId(compareTypeId);

            reportFilterField.setKeyCaption(keyCaption);
            reportFilterField.setFieldCaption(fieldCaption);
            reportFilterField.setDataSourceCaption(dataSourceCaption);
            reportFilterField.setCompareTypeCaption(compareTypeCaption);

            reportFilterFields.add(reportFilterField);
        }

        reportFilterFieldConfig.setReportFilterFields(reportFilterFields);

        // The value is returned as the serializer's map form, built with the same registered types
        // that deSerializeReportFilterFieldConfig uses.
        para.put("value", this.serializeReportFilterFieldConfig(reportFilterFieldConfig));

        // The return data must be set before the view is closed so that the parent's close
        // callback receives it.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Registers the types the DcJsonSerializer must know to handle a ReportFilterFieldConfig, its
     * ReportFilterField items and QueryDataSource; the same list is used for every serialize and
     * deserialize call in this plugin.
     */
    private List<IDataEntityType> getDataEntityType() {
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(ReportFilterField.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ReportFilterFieldConfig.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(QueryDataSource.class));
        return dataEntityTypes;
    }

    private Map<String, Object> serializeReportFilterFieldConfig(ReportFilterFieldConfig reportFilterFieldConfig) {
        List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return dcJsonSerializer.serializeToMap(reportFilterFieldConfig, null);
    }

    private ReportFilterFieldConfig deSerializeReportFilterFieldConfig(String jsonString) {
        List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (ReportFilterFieldConfig) dcJsonSerializer.deserializeFromString(jsonString, null);
    }

    /**
     * Collects field controls in up to three passes over the flat list of form items, following
     * parent ids. The first pass looks at direct children of the panels keyed
     * "reportcommfilterpanelap" or "reportmorefilterpanelap", the second at children of the
     * containers found in the first pass, and the third at the next level. Fields are appended
     * pass by pass: a field in a container inside a panel comes after every field placed directly
     * in a panel. Fields nested deeper than three levels are never collected.
     */
    private void initfilterFieldControls(FormMetadata formMetadata) {
        List<ControlAp<?>> controlAps = formMetadata.getItems();

        List<String> ids = new ArrayList<>();
        for (ControlAp<?> control : controlAps) {
            if (StringUtils.equals("reportcommfilterpanelap", control.getKey()) ||
                    StringUtils.equals("reportmorefilterpanelap", control.getKey())) {
                ids.add(control.getId());
            }
        }

        // With neither filter panel present, controlKeylist stays empty and afterCreateNewData
        // creates no rows.
        if (ids.isEmpty()) {
            return;
        }

        List<String> firstIds = new ArrayList<>();
        for (int i = 0; i < controlAps.size(); i++) {
            ControlAp<?> control = controlAps.get(i);
            if (ids.isEmpty() || !ids.contains(control.getParentId())) {
                continue;
            }

            // Non-field children become the parents searched in the next pass; fields are recorded
            // with their key and display name.
            if (control instanceof FieldAp) {
                ComboItem item = new ComboItem();
                item.setId(control.getKey());
                item.setCaption(control.getName());
                controlKeylist.add(item);
            } else {
                firstIds.add(control.getId());
            }
        }

        if (firstIds.isEmpty()) {
            return;
        }

        List<String> secondIds = new ArrayList<>();
        for (int i = 0; i < controlAps.size(); i++) {
            ControlAp<?> control = controlAps.get(i);
            if (firstIds.isEmpty() || !firstIds.contains(control.getParentId())) {
                continue;
            }

            if (control instanceof FieldAp) {
                ComboItem item = new ComboItem();
                item.setId(control.getKey());
                item.setCaption(control.getName());
                controlKeylist.add(item);
            } else {
                secondIds.add(control.getId());
            }
        }

        if (secondIds.isEmpty()) {
            return;
        }

        // The last pass records only fields; containers found here are not searched further.
        for (int i = 0; i < controlAps.size(); i++) {
            ControlAp<?> control = controlAps.get(i);
            if (secondIds.isEmpty() || !secondIds.contains(control.getParentId()) || !(control instanceof FieldAp)) {
                continue;
            }

            ComboItem item = new ComboItem();
            item.setId(control.getKey());
            item.setCaption(control.getName());
            controlKeylist.add(item);
        }
    }

    /**
     * Sets the row's compare type to the field property's default compare type within its compare
     * group; when the property is not an IFieldHandle, or the group has no such type, the row's
     * compare type stays empty.
     */
    private void initDefaultCompareType(String key, int rowIndex, Object fieldProp) {
        IDataModel model = this.getModel();

        String defaultCompareTypeId = "";
        String compareGroupId = "";
        if (fieldProp instanceof IFieldHandle) {
            defaultCompareTypeId = ((IFieldHandle) fieldProp).getDefaultCompareTypeId();
            compareGroupId = ((IFieldHandle) fieldProp).getCompareGroupID();

            // The name is written before the id, and both come from the CompareType object found
            // in FilterMetadata.
            CompareType compareType = FilterMetadata.get().getCompareType(compareGroupId, defaultCompareTypeId);
            if (compareType != null) {
                model.setValue(COMPARE_TYPE_NAME, compareType.getName(), rowIndex);
                model.setValue(COMPARE_TYPE_ID, compareType.getId(), rowIndex);
            }
        }
    }

    /**
     * Each descriptor map carries its data source as a serialized QueryDataSource under
     * "QueryDataSource"; maps without one, or whose data source has a null id, are skipped.
     */
    private void initDataSourceCombo(List<Map<String, Object>> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = list.get(i);
                if (map != null && map.get("QueryDataSource") != null) {
                    QueryDataSource queryDataSource = this.deSerializeQueryDataSource(map.get("QueryDataSource").toString());
                    if (queryDataSource != null && queryDataSource.getDataSourceId() != null) {
                        String dataSourceId = queryDataSource.getDataSourceId();

                        // 构造下拉项
                        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(dataSourceId);
                        // The caption is the display name of the data source's entity type from
                        // EntityMetadataCache.
                        ComboItem comboItem = new ComboItem();
                        comboItem.setId(dataSourceId);
                        comboItem.setValue(dataSourceId);
                        comboItem.setCaption(dataEntityType.getDisplayName());

                        // 封装到list
                        dataSourceList.add(comboItem);
                    }
                }
            }

            // The list is cached as Base64 whenever the input list is non-null, even when it is
            // empty, because showDataSourceForm reads its items from this cache entry.
            this.getPageCache().put("dataSourceList", SerializationUtils.serializeToBase64(dataSourceList));
        }
    }

    private QueryDataSource deSerializeQueryDataSource(String jsonString) {
        List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (QueryDataSource) dcJsonSerializer.deserializeFromString(jsonString, null);
    }

    /**
     * Picks the first flattened property of the data source that fits the control and writes its
     * name and caption to the row; if none fits, the row's field stays empty. For the eleven types
     * accepted by isKnownFieldType the property's class must equal the control's property class
     * exactly; for any other type a subclass is accepted too. So a QtyProp control never takes a
     * property of a QtyProp subclass, while a BasedataProp control takes the first BasedataProp or
     * subclass it meets.
     */
    private void initDefaultDataSourceField(String dataSourceId, int rowIndex, String key, EntityMetadata entityMetadata) {
        // 获得对应数据实体属性
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(dataSourceId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        List<IDataEntityProperty> allProperties = new ArrayList<>();
        for (IDataEntityProperty dtProp : properties) {
            this.addProperty(dtProp, allProperties);
        }

        for (IDataEntityProperty prop : allProperties) {
            if (prop == null) {
                continue;
            }
            IDataModel model = this.getModel();
            // A null property, for a key with no entity item, matches nothing, so the loop ends
            // without setting a field.
            Object fieldProp = this.getFieldProp(key, entityMetadata);

            // 已知字段类型要求属性类型完全一致
            if (fieldProp != null && isKnownFieldType(fieldProp)) {
                if (!fieldProp.getClass().equals(prop.getClass())) {
                    continue;
                }
                // Fields inside an entry get the "<entry name>.<property name>" form, the same
                // form that isExsit compares and that the field picker offers.
                String filedName = prop.getName();
                if (prop.getParent() instanceof EntryType) {
                    filedName = prop.getParent().getName() + "." + prop.getName();
                }
                // The return stops at the first match, so property order in the data source
                // decides which field becomes the default.
                model.setValue(FILTER_FIELD, filedName, rowIndex);
                model.setValue(FILTER_FIELD_NAME, prop.getDisplayName(), rowIndex);
                return;
            }

            // 其他字段类型按继承关系匹配
            if (fieldProp == null || !fieldProp.getClass().isAssignableFrom(prop.getClass())) {
                continue;
            }
            String filedName = prop.getName();
            if (prop.getParent() instanceof EntryType) {
                filedName = prop.getParent().getName() + "." + prop.getName();
            }
            model.setValue(FILTER_FIELD, filedName, rowIndex);
            model.setValue(FILTER_FIELD_NAME, prop.getDisplayName(), rowIndex);
            return;
        }
    }

    /**
     * The eleven property types that initDefaultDataSourceField matches by exact class; they are
     * the types getFieldProp maps directly, apart from ItemClassProp, BasedataProp and
     * MulBasedataProp.
     */
    private boolean isKnownFieldType(Object fieldProp) {
        if (fieldProp instanceof CurrencyProp) {
            return true;
        }
        if (fieldProp instanceof BillTypeProp) {
            return true;
        }
        if (fieldProp instanceof AssistantProp) {
            return true;
        }
        if (fieldProp instanceof MaterielProp) {
            return true;
        }
        if (fieldProp instanceof UnitProp) {
            return true;
        }
        if (fieldProp instanceof PriceProp) {
            return true;
        }
        if (fieldProp instanceof QtyProp) {
            return true;
        }
        if (fieldProp instanceof AmountProp) {
            return true;
        }
        if (fieldProp instanceof AdminDivisionProp) {
            return true;
        }
        if (fieldProp instanceof OrgProp) {
            return true;
        }
        if (fieldProp instanceof CityProp) {
            return true;
        }
        return false;
    }

    /**
     * Flattens properties recursively: an entry property is replaced by the properties of its row
     * type, nested entries included, and the entry property itself is never added.
     */
    private void addProperty(IDataEntityProperty dtProp, List<IDataEntityProperty> allProperties) {
        if (dtProp instanceof EntryProp) {
            EntryProp prop = (EntryProp) dtProp;
            IDataEntityType entryType = prop.getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entryProperties = entryType.getProperties();
            for (IDataEntityProperty entryProp : entryProperties) {
                this.addProperty(entryProp, allProperties);
            }
        } else {
            allProperties.add(dtProp);
        }
    }

    /**
     * Rebuilds EntityMetadata from the raw list on each call; a null list gives null.
     */
    private Object getFieldProp(String key, List<Map<String, Object>> list) {
        if (list != null) {
            EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(list);
            return this.getFieldProp(key, entityMetadata);
        }
        return null;
    }

    /**
     * Finds the first entity item with the given key and returns a new property object for its
     * class; returns null when the metadata or key is null or no item has that key.
     */
    private Object getFieldProp(String key, EntityMetadata entityMetadata) {
        if (entityMetadata != null) {
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            for (EntityItem<?> item : entityItems) {
                if (key == null || !StringUtils.equals(key, item.getKey())) {
                    continue;
                }
                try {
                    // Only the item's class is used: a new instance is made with its no-argument
                    // constructor, so the returned property does not carry the configured item's
                    // settings.
                    Class<? extends EntityItem> clazz  = item.getClass();
                    // The method is looked up on EntityItem itself, and setAccessible lets it be
                    // invoked whatever its declared access.
                    Method method = EntityItem.class.getDeclaredMethod("createDynamicProperty");
                    method.setAccessible(true);

                    // The checks run in order, so a class that matches several of them gets the
                    // property of the first matching check; for example, BasedataField is tested
                    // only after the more specific types above it.
                    Object obj = clazz.newInstance();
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
                    if (obj instanceof ItemClassField) {
                        return new ItemClassProp();
                    }
                    if (obj instanceof BasedataField) {
                        return new BasedataProp();
                    }
                    if (obj instanceof MulBasedataField) {
                        return new MulBasedataProp();
                    }

                    // For any other item type the property comes from createDynamicProperty;
                    // invoking a Method taken from EntityItem still runs the item class's own
                    // override if it has one.
                    return method.invoke(obj);
                } catch (Exception e) {
                    // Any reflection or construction failure, such as a class without an
                    // accessible no-argument constructor, is rethrown as a KDException with the
                    // system error code.
                    throw new KDException(e, BosErrorCode.systemError);
                }
            }
        }
        return null;
    }
}
