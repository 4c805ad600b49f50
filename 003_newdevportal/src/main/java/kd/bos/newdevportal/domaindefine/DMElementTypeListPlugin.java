/*
 * Fills an entry grid with the element types of a domain model type named in the form's custom
 * parameters, and opens an element editor for the selected row. afterCreateNewData builds each
 * candidate row with getMatchRow, skips hidden categories and rows that fail the search, and
 * copies the rest into consecutive grid rows. Rows that have an enabled bos_devp_element record
 * are marked through "extend", and unused rows are cleared at the end. The modifyelement operation
 * finds the selected row's element type again, serializes it to XML and passes it to a modal
 * bos_devp_element form.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DMElementTypeListPlugin extends AbstractFormPlugin {

    private static final String MODELTYPE = "modeltype";
    private static final String CATEGORY = "category";
    private static final String NUMBER = "number";
    private static final String APPLYNUMBER = "applynumber";
    private static final String BOS_DEVP_ELEMENT = "bos_devp_element";
    private static final String MODIFYELEMENT = "modifyelement";
    private static final String ENTRYENTITY = "entryentity";
    private static final String CATEGORYNUMBER = "categorynumber";

    /**
     * 初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        Object showInvisible = this.getView().getFormShowParameter().getCustomParam("showinvisible");

        String search = (String) this.getView().getFormShowParameter().getCustomParam("search");
        List<?> searchList = null;
        if(search != null){
            // "search" is JSON for a list of maps. getMatchRow reads each map's "fieldName" and
            // "value" entries as string lists.
            searchList = SerializationUtils.fromJsonString(search, List.class);
        }

        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modelType, true);
        this.getElementCount(domainModelType);
        // One row is created for every element type in every category, hidden ones included. Rows
        // left unfilled are removed by clearNoDataRow at the end.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, this.getElementCount(domainModelType));

        // A record counts when its applynumber contains "," plus the model type, or when its
        // modeltype equals it and its ISV is the current one. Only enabled records count. For
        // example, applynumber ",A,X" counts for model type "X".
        QFilter qFilter = new QFilter(APPLYNUMBER, "like", "%," + modelType + "%");
        qFilter.or(new QFilter(MODELTYPE, "=", modelType)
                .and(new QFilter("ISV", "=", ISVService.getISVInfo().getId())));
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter[] filter1 = {qFilter,qFilterEnable};
        //查询已经建立的元素扩展
        DynamicObjectCollection rs = QueryServiceHelper.query(BOS_DEVP_ELEMENT,"category,number,issys", filter1);
        Map<String,DynamicObject> mapNewElement = new HashMap<>(16);
        for (DynamicObject row : rs) {
            // The key "categoryId|elementId" has the same shape as the one built from the metadata
            // below, so the two can be matched.
            String key = row.getString(CATEGORY) + "|" + row.getString(NUMBER);
            mapNewElement.put(key, row);
        }

        int rowIndex = 0;
        for (Category category : domainModelType.getCategories()) {
            //是否显示不可见的分类
            if (!Boolean.TRUE.equals(showInvisible) && !category.isVisible()) {
                continue;
            }
            for (ElementType elementType : category.getElementTypes()) {
                final String key = category.getId() + "|" + elementType.getId();
                DynamicObject row = this.getMatchRow(category, elementType, (List<Map<String, Object>>) searchList);

                if (row == null) {
                    continue;
                }
                // In extend mode, an element that already has a record is listed only when that
                // record's issys is "true". Elements with no record are always listed.
                if(Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isextend"))){
                    if(mapNewElement.containsKey(key)){
                        //已有扩展记录时，只保留系统元素
                        if(!"true".equalsIgnoreCase(mapNewElement.get(key).getString("issys"))){
                            continue;
                        }
                    }
                }
                // rowIndex advances only for copied rows, so filled rows are packed from index 0
                // with no gaps.
                copyRow(rowIndex, row);

                if(mapNewElement.containsKey(key)){
                    // A system record sets "extend" to "2" and any other record sets "1". Rows
                    // with no record keep the "0" set in getMatchRow.
                    this.getModel().setValue("extend", getExtendValue(mapNewElement.get(key).getString("issys")), rowIndex);
                }

                rowIndex++;
            }
        }

        this.getModel().clearNoDataRow();

    }

    private String getExtendValue(String issys){
        // parseBoolean gives false for null and for any text except "true" in any case, so those
        // cases return "1".
        return Boolean.parseBoolean(issys)?"2":"1";
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // Only when selectmode is Boolean.TRUE does the grid's metadata get its selection checkbox
        // turned on.
        if(Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("selectmode"))){

            Map<String, Object> map = new HashMap<>(16);
            map.put("selchexkbox", true);
            this.getView().updateControlMetadata(ENTRYENTITY, map);

        }

    }

    private void copyRow(int rowIndex, DynamicObject row) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            // id and seq are not copied, so each grid row keeps its own identity and position.
            if ("id".equals(property.getName()) || "seq".equals(property.getName())) {
                continue;
            }
            getModel().setValue(property.getName(), property.getValueFast(row), rowIndex);
        }
        // A missing name is shown as "-".
        if (row.getString("name") == null) {
            getModel().setValue("name", "-", rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (MODIFYELEMENT.equals(args.getOperateKey())) {
            doShowElementType();
        }
    }

    private <T> String toXml(T t) {
        ArrayList<IDataEntityType> dts = new ArrayList<>();
        DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(true, dts));
        return ser.serializeToString(t, null);
    }

    private void doShowElementType() {
        BillShowParameter parameter = new BillShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        // The element is taken from the grid's current row.
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String elementNumber = (String) this.getModel().getValue(NUMBER, currentRow);
        String categoryNumber = (String) this.getModel().getValue(CATEGORYNUMBER, currentRow);
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modelType, true);
        ElementType type = null;
        for (Category category : domainModelType.getCategories()) {
            for (ElementType elementType : category.getElementTypes()) {
                // Category ids are compared with isEqual, so a blank id in both places counts as a
                // match. Element ids must be equal exactly.
                if (isEqual(categoryNumber,category.getId()) && elementNumber.equals(elementType.getId())) {
                    type = elementType;
                    break;
                }
            }
        }
        // If no element type matches the row, an error tip is shown and nothing opens.
        if (type == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("元模型异常，请重新打开页面。", "DMElementTypeListPlugin_0", "bos-devportal-new-plugin"));
            return;
        }
        String xml = this.toXml(type);
        // The form opens only when serialization produced text.
        if (!StringUtils.isBlank(xml)) {
            parameter.setCustomParam("xml", xml);
            parameter.setCustomParam(CATEGORYNUMBER, categoryNumber);
            parameter.setCustomParam(MODELTYPE, modelType);
            parameter.setFormId(BOS_DEVP_ELEMENT);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Two blank values count as equal, for example null and "". Otherwise t.equals(s) decides.
     */
    private boolean isEqual(String t,String s) {
        if(StringUtils.isBlank(t) && StringUtils.isBlank(s)){
            return true;
        }
        return t.equals(s);
    }

    /**
     * The count is the sum over all categories, for example 3 and 2 element types give 5.
     */
    private int getElementCount(DomainModelType domainModelType) {
        int row = 0;
        for (Category category : domainModelType.getCategories()) {
            row += category.getElementTypes().size();
        }
        return row;
    }

    /**
     * Builds a detached row with the grid's row type and fills in the category, element and name,
     * with "extend" set to "0". Without a search list every row is returned. With one, a single
     * matching search entry is enough, and null means the row is skipped.
     */
    private DynamicObject getMatchRow(Category category, ElementType elementType, List<Map<String, Object>> searchList) {
        DynamicObject row = new DynamicObject(this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType());
        row.set(CATEGORY, category.getName());
        row.set(CATEGORYNUMBER, category.getId());
        row.set(NUMBER, elementType.getId());
        row.set("name", elementType.getName());
        row.set("extend", "0");
        if (searchList == null) {
            return row;
        }
        for (Map<String, Object> searchField : searchList) {
            if (this.isMatch(row, (List<String>) searchField.get("fieldName"), (List<String>) searchField.get("value"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * A row matches when any listed field contains any listed value, case-sensitively. For
     * example, the field "name" with the value "order" matches the name "Sales order". Fields
     * whose value is null never match.
     */
    private boolean isMatch(DynamicObject row, List<String> filterFields, List<String> filterValues) {
        for (String field : filterFields) {
            for (String value : filterValues) {
                if (row.getString(field) != null && row.getString(field).contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
