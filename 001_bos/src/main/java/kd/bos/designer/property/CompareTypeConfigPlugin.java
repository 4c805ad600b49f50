/*
 * Edits a list of compare-type rules, where each entry row pairs a compare type chosen from
 * basedata with a comma-joined list of field ids, and hands the result back to the form that
 * opened it. afterCreateNewData rebuilds the rows from the serialized config in the "value" custom
 * parameter. The "field" button opens a modal picker, and its return data is written back into the
 * row recorded in the callback id. Choosing a new compare type blanks that row's fields, and "ok"
 * serializes the filled rows, returns them with the caller's itemId and metaType, and closes the
 * view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.CompareTypeConfig;
import kd.bos.filter.CompareTypeField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CompareTypeConfigPlugin extends AbstractFormPlugin {
    private static final String FIELD = "field";
    private static final String COMPARE_TYPE = "comparetype";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"ok", "close", "field"});
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(COMPARE_TYPE);
        // Before the compare type F7 list opens, it is limited to records whose app.fbasedataid
        // equals the bizappid custom parameter passed by the caller.
        basedataEdit.addBeforeF7SelectListener(event -> {
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("app.fbasedataid", "=", this.getView().getFormShowParameter().getCustomParam("bizappid")));
            });
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change of compare type blanks the field list of the entry's current row, so field ids
        // picked for the old type are not kept with the new one.
        if (COMPARE_TYPE.equals(e.getProperty().getName())) {
            int entrySelRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            this.getModel().setValue(FIELD,"",entrySelRow);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParam(VALUE);
        if (value != null) {
            List<IDataEntityType> dataEntityTypes = this.getDataEntityTypes();
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
            CompareTypeConfig compareTypeConfig = (CompareTypeConfig) dcJsonSerializer.deserializeFromString(value.toString(), null);
            IDataModel model = this.getModel();
            // Rows that hold no data are dropped before the saved rows are appended, so empty
            // default rows do not sit in front of the restored ones.
            model.clearNoDataRow();
            // Each saved CompareTypeField gets one row: the compare type is set by its id, and the
            // field column gets the stored comma-joined field names.
            for (CompareTypeField compareTypeField :compareTypeConfig.getCompareTypeFields() ) {
                int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);
                model.setItemValueByID(COMPARE_TYPE, compareTypeField.getId(), rowIndex);
                model.setValue(FIELD, compareTypeField.getFieldNames(), rowIndex);
            }
        }
    }

    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {

            case "ok":
                this.save();
                break;
            case "close":
                this.getView().close();
                break;

            case "field":
                int entrySelRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ide_batchsetfilter");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("context", this.getView().getFormShowParameter().getCustomParam("context"));
                showParameter.setCustomParam("schemefilter", this.getView().getFormShowParameter().getCustomParam("schemefilter"));
                showParameter.setCustomParam("formid", "bos_comparetypeconfig");
                // The picker is told a field type only when the row already has a compare type
                // whose field is set. Otherwise it gets just the context, the scheme filter, the
                // form id and the current field list.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(COMPARE_TYPE, entrySelRow);
                if (dynamicObject != null) {
                    DynamicObject fieldObject = (DynamicObject) dynamicObject.get(FIELD);
                    if (fieldObject != null) {
                        String number = fieldObject.get("number").toString();
                        // drop the trailing five characters of the field number to get the field type
                        if (number.length() > 5) {
                            // A number "DateField", for example, becomes "date". A number of five
                            // characters or fewer is passed whole, only lowercased.
                            showParameter.setCustomParam("fieldtype", number.toLowerCase().substring(0, number.length() - 5));
                        } else {
                            showParameter.setCustomParam("fieldtype", number.toLowerCase());
                        }
                    }
                }
                showParameter.setCustomParam("fields", this.getModel().getValue(FIELD, entrySelRow));
                showParameter.setCaption(ResManager.loadKDString("适用字段", "CompareTypeConfigPlugin_0", "bos-designer-plugin", new Object[0]));
                // the row index travels in the action id after the '&'
                showParameter.setCloseCallBack(new CloseCallBack(this, "ide_batchsetfilter&" + entrySelRow));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e){
        // Nothing is done when the picker returns no data or when the callback id is not the
        // picker's.
        if (e.getReturnData()==null ||!e.getActionId().startsWith("ide_batchsetfilter")){
            return;
        }
        // The row index is the text after '&' in the action id, so "ide_batchsetfilter&3" writes
        // to row 3.
        int rowKey=Integer.parseInt(e.getActionId().split("&")[1]);
        Map<String,Object> map=(Map)e.getReturnData() ;
        // The return data must hold a "value" list of maps, each carrying an "Id". Those ids are
        // joined with commas, so ids a and b give "a,b".
        List<Map<String,Object>> valueMapList =(List<Map<String, Object>>)  map.get("value");
        List<String> fields=new ArrayList<>(10);
        for(Map<String,Object> valueMap:valueMapList){
            fields.add(valueMap.get("Id").toString());
        }
        this.getModel().setValue("field",String.join(",",fields),rowKey);
    }

    private void save() {
        List<DynamicObject> listCloseField = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "CompareTypeConfig");
        CompareTypeConfig compareTypeConfig = new CompareTypeConfig();
        for (DynamicObject map : listCloseField) {
            // Rows with no compare type (id 0) or with a blank field list are left out of the
            // saved config.
            if (!map.get("comparetype_id").equals(0L) && StringUtils.isNotBlank(map.get(FIELD).toString())) {
                CompareTypeField compareTypeField = new CompareTypeField(map.get("comparetype_id").toString(), map.get(FIELD).toString());
                compareTypeConfig.addCompareTypeField(compareTypeField);
            }
        }
        List<IDataEntityType> dataEntityTypes = this.getDataEntityTypes();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        // The config goes back as a serialized map under "value", next to the fixed propertyName
        // "CompareTypeConfig".
        para.put(VALUE, dcJsonSerializer.serializeToMap(compareTypeConfig, null));
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Both the config class and its field class are registered so that DcJsonSerializer can map
     * the nested CompareTypeField list. Loading and saving both build this same list.
     */
    private List<IDataEntityType> getDataEntityTypes() {
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(CompareTypeConfig.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(CompareTypeField.class));
        return dataEntityTypes;
    }
}
