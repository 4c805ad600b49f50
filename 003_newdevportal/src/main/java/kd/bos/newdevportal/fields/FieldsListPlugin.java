/*
 * Runs a list of standard field records of entity bos_devpn_field in two roles: a management list
 * and a picker opened from a form designer. As a management list, beforePackageData counts each
 * page row's entry rows in t_meta_fieldsentry into the shared mapCount map, and packageData then
 * reads it for the mapcount column. The "domapping" operation opens a modal chooser, and
 * closedCallBack saves the chosen fields as type "A" entry rows. As a picker, the "context" custom
 * parameter drives the filters in setFilter. The OK button then builds property maps that
 * closeAndReturn hands back to the parent designer.
 */
package kd.bos.newdevportal.fields;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.devportal.common.FieldsType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.list.ListView;
import kd.bos.newdevportal.domaindefine.BaseListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 标准字段列表插件
 */
public class FieldsListPlugin extends BaseListPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so that
     * all tip texts resolve from the same resource bundle.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Key of the OK button: registerListener, beforeClick and click all compare control keys
     * against it.
     */
    private static final String BTN_OK = "btnok";
    /** 映射字段个数统计，key:标准字段id,value:映射字段个数 */
    protected Map<Object, Integer> mapCount = new HashMap<>();

    /**
     * The OK button exists only on forms that contain a control with this key, so the listener is
     * attached only when getControl finds one.
     */
    @Override
    public void registerListener(EventObject e) {
        Button button = getControl(BTN_OK);
        if (button != null) {
            button.addClickListener(this);
        }
    }

    /**
     * Runs after the operation has finished, and only the "domapping" operation key leads on to
     * the mapping flow; every other key gets only the base behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("domapping".equals(evt.getOperateKey())) {
            doMapFields();
        }
    }

    /**
     * Cancels the default bill display and opens the same show parameter in a new tab instead. The
     * close callback carries this list's page id as its action id, so ShowCloseCallBack can find
     * this list again when the tab closes.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.setCancel(true);
        e.getParameter().setCloseCallBack(new CloseCallBack(ShowCloseCallBack.class.getName(), getView().getPageId()));
        showNewTabPage(e.getParameter());
    }

    /**
     * Static and registered by class name rather than by instance, so it keeps no reference to the
     * plugin. It depends on the action id being the page id of the list view that opened the tab.
     */
    public static class ShowCloseCallBack implements ICloseCallBack {

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // The action id was set to the list's page id in beforeShowBill or beforeShowTabForm,
            // so it is used here to look the list view up in the current session.
            String pageId = e.getActionId();
            IFormView view = SessionManager.getCurrent().getView(pageId);
            // Fires the list's own closedCallBack with the action "showbill", which makes the list
            // invoke its "refresh" operation.
            FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
            // 处理列表关闭事件
            service.fireClosedCallBack(new CloseCallBack(FieldsListPlugin.class.getName(), "showbill"), null);
            // The refresh happened on a view that is not the one being closed, so its pending
            // actions are sent through the closing form's view to reach the client.
            FormController controller = (FormController)e.getSource();
            controller.getView().sendFormAction(view);
        }
    }

    /**
     * "sync" needs at least one selected row. For each selected record that is approved (status
     * "C") with datastatus "b" or "c", it queries the mapping counts of all selected ids into
     * mapCount.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("sync".equals(itemKey)) {
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            if (listSelectedRows == null || listSelectedRows.isEmpty()) {
                getView().showTipNotification(
                    ResManager.loadKDString("至少选择一条记录。", "FieldsSelectF7Plugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            // Primary keys of the selected rows; loadFromCache returns a map keyed by these same
            // values, which the loop then looks up one by one.
            Object[] ids = listSelectedRows.getPrimaryKeyValues();
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
            Map<Object, DynamicObject> mapField = loadFromCache(ids, type);
            for (Object id : ids) {
                DynamicObject data = mapField.get(id);
                // 已经审核通过的字段
                if ("C".equals(data.getString("status"))
                    && ("b".equals(data.getString("datastatus")) || "c".equals(data.getString("datastatus")))) {
                    // 有映射字段
                    SqlBuilder sql = new SqlBuilder();
                    // Groups the entry table rows by fid. A field that has no entry rows gets no
                    // key in mapCount at all, rather than a zero.
                    sql.append("select fid,count(1) cnt from t_meta_fieldsentry ").appendIn(
                        " where fid", ids).append(" group by fid ");
                    DB.query(DBRoute.meta, sql, rs -> {
                        while (rs.next()) {
                            mapCount.put(rs.getObject("fid"), rs.getInt("cnt"));
                        }
                        return null;
                    });
                }
            }
        }
    }

    // 字段映射
    private void doMapFields() {
        // Mapping needs exactly one selected record that is approved (status "C") and has
        // datastatus "b" or "c". Only then does the modal chooser open, with action "fieldmap",
        // and closedCallBack hands its return data to saveFieldsMap.
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择一条记录。", "FieldsListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if (rows.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("一次只能选择一条数据。", "FieldsListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        ListSelectedRow listSelectedRow = rows.get(0);
        Object id = listSelectedRow.getPrimaryKeyValue();
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
        Map<Object, DynamicObject> mapField = loadFromCache(new Object[] {id}, type);
        DynamicObject data = mapField.get(id);
        // The status test comes first, so a record that fails both checks shows only the approval
        // message.
        if (!"C".equals(data.getString("status"))) {// 审核通过的才允许映射
            getView().showTipNotification(
                ResManager.loadKDString("仅支持映射已审核的标准字段。", "FieldsListPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if (!("b".equals(data.getString("datastatus")) || "c".equals(data.getString("datastatus")))) {
            // 字段状态须为试用或标准
            getView().showTipNotification(
                ResManager.loadKDString("标准字段状态为试用或标准时才可进行字段映射。", "FieldsListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devpn_fieldsf7");
        // The "fieldmap" action id is the key that closedCallBack matches to save the returned
        // selection and refresh the list.
        fsp.setCloseCallBack(new CloseCallBack(this, "fieldmap"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 传给F7，过滤同类型的字段
        fsp.setCustomParam("fieldtype", data.getString("fieldtype"));
        // Passes the standard field's primary key along with its fieldtype, so the chooser knows
        // which record the mapping is for.
        fsp.setCustomParam("fieldid", id);
        getView().showForm(fsp);
    }

    /**
     * The context custom parameter is a list. Element 0 is a JSON array whose first object holds
     * the entity "Key" and "Id", and element 1 is a JSON array whose first object holds "_Type_".
     * The picker filters apply only when the list has more than one element; ordering by
     * modifytime desc applies in every case.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<Map<String, Object>> context =
            (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("context");
        // 过滤字段类型
        if (context != null && context.size() > 1) {
            // Only the first object of element 1 is read; its "_Type_" is the designer component
            // type of the field being edited.
            JSONArray propObject = (JSONArray)context.get(1);
            String type = (String)((JSONObject)propObject.get(0)).get("_Type_");
            // The raw component type is cached in the page cache under fieldPropType.
            // FieldsType.FIELD_TYPE_MAPPER converts it to a fieldtype value, so a type with no
            // mapping filters on a null fieldtype.
            if (StringUtils.isNotBlank(type)) {
                // key:_Type_，字段组件类型
                getPageCache().put("fieldPropType", type);
                // 从映射map中获取标准字段的类型
                e.addCustomQFilter(new QFilter("fieldtype", "=", FieldsType.FIELD_TYPE_MAPPER.get(type)));
            }

            // 过滤当前实体引用的标准字段
            String entityNumber = (String)((JSONObject)((JSONArray)context.get(0)).get(0)).get("Key");
            // The entity number is wrapped in an array only because appendIn takes an array of
            // values.
            String[] entityNumbers = new String[] {entityNumber};
            // Applies the same approval rules that doMapFields enforces: datastatus "b" or "c" and
            // status "C".
            Set<String> dataStatusSet = new HashSet<>();
            dataStatusSet.add("b");
            dataStatusSet.add("c");
            e.addCustomQFilter(new QFilter("datastatus", "in", dataStatusSet));
            e.addCustomQFilter(new QFilter("status", "=", "C"));
            // Collects the ids of standard fields that this entity already references (rows with
            // ftype 'R'), so they can be excluded from the picker.
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid from t_meta_fieldsentry ").appendIn("where fentityid", entityNumbers)
                .append(" and ftype='R'");
            Set<Object> fieldsIds = DB.query(DBRoute.meta, sql, rs -> {
                Set<Object> fids = new HashSet<>(16);
                while (rs.next()) {
                    fids.add(rs.getObject("fid"));
                }
                return fids;
            });

            // 父视图PageCache中缓存的关联标准字段（如果有）也需要过滤,key:cacherefields
            String cacheRefFields = getView().getParentView().getPageCache().get("cacherefields");
            // The parent designer caches references that are not yet saved, as a JSON map keyed by
            // the field id as a string. Each key is parsed to a Long and added to the exclusion
            // set, so a non-numeric key would make Long.valueOf throw.
            if (StringUtils.isNotBlank(cacheRefFields)) {
                Map<String, Map<String, Object>> cacheRefFieldMap =
                    SerializationUtils.fromJsonString(cacheRefFields, Map.class);
                Set<String> fieldIdStr = cacheRefFieldMap.keySet();
                for (String fieldId : fieldIdStr) {
                    fieldsIds.add(Long.valueOf(fieldId));
                }
            }

            // 缓存被删除的引用字段 key:deleterefieldids
            String deleteRefFieldStr = getView().getParentView().getPageCache().get("deleterefieldids");
            // References that were deleted in the parent designer are taken back out of the
            // exclusion set, so those fields become selectable again before the designer is saved.
            if (StringUtils.isNotBlank(deleteRefFieldStr)) {
                Set<Object> deleteIdsCache = SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);

                if (!fieldsIds.isEmpty() && !deleteIdsCache.isEmpty()) {
                    for (Object id : deleteIdsCache) {
                        fieldsIds.remove(id);
                    }
                }
            }

            // The "not in" filter is added only when there is something to exclude, so no empty IN
            // list is ever built.
            if (fieldsIds.size() > 0) {
                e.addCustomQFilter(new QFilter("id", "not in", fieldsIds));
            }

            // "kingdee" is always allowed. The current ISV id is added only when it differs from
            // "kingdee" ignoring case, so the set holds one or two values.
            Set<String> isvs = new HashSet<>();
            isvs.add("kingdee");
            String currentIsv = ISVService.getISVInfo().getId();
            if (!"kingdee".equalsIgnoreCase(currentIsv)) {
                isvs.add(currentIsv);
            }
            e.addCustomQFilter(new QFilter("isv", "in", isvs));
        }
        // The order is set before super.setFilter, so the base class sees the final ordering and
        // filters.
        e.setOrderBy("modifytime desc");
        super.setFilter(e);
    }

    /**
     * Recomputes mapCount for the current page before packageData formats its rows. For example,
     * with page ids 101, 102 and 103 and two entry rows for 101 only, mapCount becomes {101: 2},
     * and the column then shows 2 for 101 and no value for the other two. An empty page returns
     * early and leaves the previous counts in place.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection rows = e.getPageData();
        if (rows.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        Object[] ids = new Object[rows.size()];
        int i = 0;
        for (DynamicObject row : rows) {
            ids[i++] = row.get("id");
        }
        sql.append("select fid,count(1) cnt from t_meta_fieldsentry ").appendIn(" where fid", ids)
            .append(" group by fid ");
        // Cleared just before the query, so counts from an earlier page or from a "sync" click
        // cannot show on rows of this page.
        mapCount.clear();
        DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                mapCount.put(rs.getObject("fid"), rs.getInt("cnt"));
            }
            return null;
        });
    }

    /**
     * A click on the mapcount column opens the mapping list modal for that row's primary key
     * instead of the default link handling. Its "mapcount" callback only refreshes this list.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("mapcount".equals(args.getFieldName())) {
            args.setCancel(true);
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("bos_devpn_fieldmap");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            Object id =
                ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            bsp.setPkId(id);
            bsp.setCloseCallBack(new CloseCallBack(this, "mapcount"));
            getView().showForm(bsp);
        }
    }

    /**
     * Tabs opened through the base class get the same session-based close callback as
     * beforeShowBill, so closing them also refreshes this list.
     */
    @Override
    protected void beforeShowTabForm(FormShowParameter formShowParameter) {
        formShowParameter.setCloseCallBack(new CloseCallBack(ShowCloseCallBack.class.getName(), getView().getPageId()));
    }

    /**
     * Only the mapcount column is overridden. Its value comes from mapCount as filled by
     * beforePackageData, and it is null for a field with no entry rows.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc desc = (ColumnDesc)e.getSource();
        if ("mapcount".equals(desc.getFieldKey())) {
            DynamicObject rowData = e.getRowData();
            e.setFormatValue(mapCount.get(rowData.get("id")));
        }
    }

    /**
     * Protected so that a subclass can replace how itemClick and doMapFields load records; here it
     * delegates straight to the cache-backed reader.
     */
    protected Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType dt) {// LCOV_EXCL_START
        return BusinessDataReader.loadFromCache(pkArray, dt);
    }// LCOV_EXCL_STOP

    /**
     * A null return on "fieldmap" means the chooser closed without a selection, so nothing is
     * saved or refreshed. A non-null return is saved before the refresh, so the new counts show at
     * once.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("fieldmap".equals(evt.getActionId())) {
            if (evt.getReturnData() == null) {
                return;
            }
            List<Map<String, Object>> list = (List<Map<String, Object>>)evt.getReturnData();
            saveFieldsMap(list);
            getView().invokeOperation("refresh");
        } else if ("mapcount".equals(evt.getActionId())) {
            getView().invokeOperation("refresh");
        }else if ("showbill".endsWith(evt.getActionId())){
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Reads the selected record fresh with loadSingle rather than from the cache, and appends one
     * entry row of type "A" per returned map. Each map must hold "entity" and "fieldnumber". The
     * record is saved whole, and the current selection must still be the row doMapFields checked.
     */
    private void saveFieldsMap(List<Map<String, Object>> listFields) {
        ListSelectedRow listSelectedRow = getSelectedRows().get(0);
        Object id = listSelectedRow.getPrimaryKeyValue();
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
        DynamicObject fieldData = BusinessDataReader.loadSingle(id, type);
        DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
        // New rows continue the sequence after the existing ones. For example, with 3 existing
        // rows and 2 chosen fields, the new rows get seq 3 and 4.
        int startSeq = entryRows.size();
        // All ids are generated in one batch sized to the return list, and the counter i walks
        // through them in step with the loop.
        long[] ids = ID.genLongIds(listFields.size());
        int i = 0;
        for (Map<String, Object> row : listFields) {
            MainEntityType entity = EntityMetadataCache.getDataEntityType((String)row.get("entity"));
            String fieldnumber = (String)row.get("fieldnumber");
            // The field number is looked up among all fields of the chosen entity, and the key and
            // caption are taken from the resolved property rather than from the map.
            IDataEntityProperty property = (IDataEntityProperty)entity.getAllFields().get(fieldnumber);
            DynamicObject newRow = entryRows.addNew();
            newRow.set("type", "A");
            newRow.set("fieldkey", property.getName()); // 字段标识
            newRow.set("entityid_id", row.get("entity")); // 实体标识
            newRow.set("fieldcaption", property.getDisplayName());
            newRow.set("seq", startSeq++);
            newRow.set("id", ids[i++]);
        }
        BusinessDataWriter.save(type, new DynamicObject[] {fieldData});
    }

    @Override
    public void click(EventObject evt) {
        // Calls closeAndReturn and then closes the picker.
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            closeAndReturn();
            getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // An empty operation key stops the OK button from running a bound operation, so only click
        // handles it.
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            btn.setOperationKey("");
        }
    }

    @SuppressWarnings("unchecked")
    private void closeAndReturn() {
        // Checks run in this order: a row is selected; the entity does not already reference this
        // standard field (ftype 'R'); the designer field with id itemId is not already mapped by
        // any standard field (ftype 'A'). The stored xml_tag of the chosen field then becomes
        // typed properties that are returned to the parent as maps built by generatePropMap.
        ListSelectedRowCollection listSelectedRows = ((ListView)getView()).getSelectedRows();
        if (listSelectedRows == null || listSelectedRows.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择标准字段。", "FieldsListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // Only the first selected row is used, even when several are selected.
        ListSelectedRow selectedRow = listSelectedRows.get(0);
        // 标准字段主键
        Object pkObj = selectedRow.getPrimaryKeyValue();
        if (pkObj == null) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 物理字段的id
        String itemId = (String)customParams.get("itemId");
        String fieldKey = "";// 字段key

        String entityId = "";// 实体id

        // Without context, entityId stays empty, so the checks in this block are skipped and the
        // method ends at the blank-entityId tip further down.
        List<Map<String, Object>> context =
            (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("context");
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bos_devpn_field");
        if (context != null && context.size() > 0) {
            JSONArray contextZero = (JSONArray)context.get(0);
            String entityNumber = (String)((JSONObject)contextZero.get(0)).get("Key");
            entityId = (String)((JSONObject)contextZero.get(0)).get("Id");
            // 当前实体已引用该标准字段时不能重复引用
            if (StringUtils.isNotBlank(entityNumber)) {
                SqlBuilder sql = new SqlBuilder();
                // Matches this entity and this standard field's key with ftype 'R'; any row found
                // means the entity already references it.
                sql.append("select fid from t_meta_fieldsentry ").appendIn("where fentityid", new String[] {entityNumber})
                    .append(" and fid = ?", new SqlParameter(": fid", -5, pkObj)).append(" and ftype='R'");
                Set<Object> fieldsIds = DB.query(DBRoute.meta, sql, rs -> {
                    Set<Object> fids = new HashSet<>(16);
                    while (rs.next()) {
                        fids.add(rs.getObject("fid"));
                    }
                    return fids;
                });
                if (fieldsIds.size() > 0) {
                    getView().showTipNotification(
                        ResManager.loadKDString("该单已引用标准字段，无法重复引用。", "FieldsListPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
                    return;
                }
            }
            // 根据itemId查找字段key
            for (int i = 0; i < contextZero.size(); i++) {
                // Scans every map element of context[0], including the first one that carries the
                // entity, for an "Id" equal to itemId ignoring case. The first match sets fieldKey
                // and caches it in the parent page cache as refEntityFieldKey.
                Object fieldEle = contextZero.get(i);
                if (fieldEle instanceof Map) {
                    Map<String, Object> fieldMap =
                        (Map<String, Object>)fieldEle;
                    if (itemId.equalsIgnoreCase((String)fieldMap.get("Id"))) {
                        fieldKey = (String)fieldMap.get("Key");
                        // 缓存 key:refEntityFieldKey
                        getView().getParentView().getPageCache().put("refEntityFieldKey", fieldKey);
                        break;
                    }
                }
            }
            // 当前字段已映射物理字段->映射了，不能被引用
            if (StringUtils.isNotBlank(fieldKey)) {
                // Looks for an ftype 'A' mapping of this entity's field key. If any is found, the
                // first standard field in the result set is loaded, and its number is named in a
                // tip shown on the parent view.
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid from t_meta_fieldsentry").appendIn("where fentityid", new String[] {entityNumber})
                    .append(" and ffieldkey = ?", new SqlParameter(":ffieldkey", Types.VARCHAR, fieldKey))
                    .append(" and ftype = 'A'");
                Set<Object> fieldsIds = DB.query(DBRoute.meta, sql, rs -> {
                    Set<Object> fids = new HashSet<>(16);
                    while (rs.next()) {
                        fids.add(rs.getObject("fid"));
                    }
                    return fids;
                });
                if (fieldsIds.size() > 0) {
                    DynamicObject dynamicObject =
                        BusinessDataReader.loadSingle(fieldsIds.iterator().next(), entityType);
                    String fieldName = (String)dynamicObject.get("number");
                    getView().getParentView().showTipNotification(String.format(ResManager.loadKDString(
                        "本单的%1$s字段已经被标准字段%2$s映射，请先解除映射再引用。", "FieldsListPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN), fieldKey,
                        fieldName));
                    return;
                }
            }
        }

        // 标准字段的DynamicObject
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkObj, entityType);
        // Number and name come from the list row, not the loaded record. They feed the Name, Key
        // and RefField values.
        String number = selectedRow.getNumber();// 字段编码
        String name = selectedRow.getName();// 字段名称
        // metaType from the custom parameters is used for most property maps. Name and Key instead
        // use "formmeta" for the old designer and "entitymeta" otherwise.
        String metaType = (String)customParams.get("metaType");
        String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
        boolean fromOldDesigner = false;// 来自老designer参数的字段key属性名称是formmeta
        if ("ide_formdesigner".equals(parentFormId)) {
            fromOldDesigner = true;
        }
        // Every element is a map from generatePropMap. Name comes first and RefField comes after
        // the type-specific properties.
        List<Map<String, Object>> returnList = new ArrayList<>(10);
        returnList.add(generatePropMap(itemId, fromOldDesigner ? "formmeta" : "entitymeta", "Name", name));// 名称

        // xml_tag holds the serialized field properties. FieldsType.FIELD_TYPE_FORM_MAPPER picks
        // the form type that is used to turn them into a DynamicObject.
        String xmlProps = (String)dynamicObject.get("xml_tag");
        String fieldType = (String)dynamicObject.get("fieldtype");
        // 根据fieldType获取对应的表单类型
        String formNum = (String)FieldsType.FIELD_TYPE_FORM_MAPPER.get(fieldType);
        // 根据formNum，将标准字段中xmlTag转换成具体类型的DynamicObject对象
        DynamicObject propObj = XmlSerializerUtil.toDynamicObject(EntityMetadataCache.getDataEntityType(formNum), xmlProps);

        // 根据属性类型公共部分赋值
        switch (fieldType) {
            // Only the listed properties are copied for each type. For example, DecimalProp
            // returns DataScope, Precision, Scale and MustInput, while BooleanProp and any
            // unlisted type add nothing here.
            case "TextProp":
            case "TextAreaProp":
            case "MuliLangTextProp":
                // 最小长度 MinLength
                returnList.add(generatePropMap(itemId, metaType, "MinLength", (Integer)propObj.get("minlength")));
                // 最大长度 MaxLength
                returnList.add(generatePropMap(itemId, metaType, "MaxLength", (Integer)propObj.get("maxlength")));
                // 是否必填 MustInput
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                break;
            case "LargeTextProp":
            case "DateProp":// 日期
            case "DateTimeProp":// 日期时间
            case "TimeProp":// 时间
                // 是否必填 MustInput
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                break;
            // Both combo types also return their option list through processItems.
            case "ComboProp": // 下拉
                // 必填
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                // 下拉项
                processItems(itemId, metaType, returnList, propObj.get("items"));
                break;
            case "MulComboProp":// 多选下拉框
                // 最大长度
                returnList.add(generatePropMap(itemId, metaType, "MaxLength", (Integer)propObj.get("maxlength")));
                // 必填
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                // 多选下拉项
                processItems(itemId, metaType, returnList, propObj.get("items"));
                break;
            case "IntegerProp":// 整数
            case "BigIntProp":// 大整数
                // 数据范围
                returnList.add(generatePropMap(itemId, metaType, "DataScope", (String)propObj.get("datascope")));
                // 是否必填
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                break;
            case "DecimalProp":
                // 数据范围
                returnList.add(generatePropMap(itemId, metaType, "DataScope", (String)propObj.get("datascope")));
                // 精度
                returnList.add(generatePropMap(itemId, metaType, "Precision", (Integer)propObj.get("precision")));
                // 小数位数
                returnList.add(generatePropMap(itemId, metaType, "Scale", (Integer)propObj.get("scale")));
                // 是否必填
                returnList.add(generatePropMap(itemId, metaType, "MustInput", (Boolean)propObj.get("mustinput")));
                break;
            case "BooleanProp":
            default:
                break;
        }
        // The physical field name is read from the converted properties and used for both RefField
        // and FieldName.
        String fieldName = (String)propObj.get("fieldname");
        // RefField
        Map<String, Object> refFieldValue = new HashMap<>();
        // RefField is serialized to a JSON string with Id, Name, Key and FieldName, so the parent
        // gets it as one property value.
        refFieldValue.put("Id", pkObj);
        refFieldValue.put("Name", name);
        refFieldValue.put("Key", number);
        refFieldValue.put("FieldName", fieldName);

        returnList
            .add(generatePropMap(itemId, metaType, "RefField", SerializationUtils.toJsonString(refFieldValue)));

        // All property maps so far are discarded when the entity id is blank, and only a tip is
        // shown on the parent.
        if (StringUtils.isBlank(entityId)) {
            getView().getParentView().showTipNotification(
                ResManager.loadKDString("实体ID不能为空。", "FieldsListPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // 实体未保存时读取不到元数据
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // devType为2时，继承字段既不返回FieldName也不返回Key；其他情况下继承字段只返回FieldName
        if (entityMetadata == null) {
            // When no metadata can be read for the entity, both FieldName and Key are returned.
            returnList.add(generatePropMap(itemId, metaType, "FieldName", fieldName));// 物理字段编码
            returnList.add(generatePropMap(itemId, fromOldDesigner ? "formmeta" : "entitymeta", "Key", number));
            getView().returnDataToParent(returnList);
            return;
        }
        // Decision: a field id absent from the metadata returns FieldName and Key. Otherwise, when
        // devType is not "2", FieldName is always returned and Key only for a field that is not
        // inherited. When devType is "2", an inherited field returns neither, and any other field
        // returns both.
        String devType = entityMetadata.getDevType();
        Field<?> field = entityMetadata.getFieldById(itemId);
        if (field == null) {
            // 字段可能刚新增，尚未保存，返回物理字段和key属性
            returnList.add(generatePropMap(itemId, metaType, "FieldName", fieldName));
            returnList.add(generatePropMap(itemId, fromOldDesigner ? "formmeta" : "entitymeta", "Key", number));
        } else if (!"2".equalsIgnoreCase(devType)) {
            returnList.add(generatePropMap(itemId, metaType, "FieldName", fieldName));
            // 是继承字段，不返回Key
            if (!field.isInherit()) {
                returnList.add(generatePropMap(itemId, fromOldDesigner ? "formmeta" : "entitymeta", "Key", number));
            }
        } else if (!field.isInherit()) {
            returnList.add(generatePropMap(itemId, metaType, "FieldName", fieldName));
            returnList.add(generatePropMap(itemId, fromOldDesigner ? "formmeta" : "entitymeta", "Key", number));
        }
        // The list goes back to the parent; closing the picker is left to click.
        getView().returnDataToParent(returnList);
    }

    /**
     * 处理字段item数据
     * @param itemId 物理字段ID
     * @param metaType 物理字段类型
     * @param returnList 返回值列表
     * @param listValue 物理字段下拉选项数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void processItems(String itemId, String metaType, List<Map<String, Object>> returnList, Object listValue) {
        // A null items value adds nothing. Otherwise the JSON string is parsed into maps and each
        // map is deserialized into a ComboItem. The list is wrapped in
        // ComboItemsEditPlugin.ComboJsonSerializer and serialized back, and its "Items" entry is
        // returned, or the ComboItem list when that key is absent.
        if (listValue != null) {
            List<Map<String, Object>> listItems = SerializationUtils.fromJsonString((String)listValue, List.class);
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(ComboItem.class));
            ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
            DcJsonSerializer serializer = new DcJsonSerializer(binder);
            List<ComboItem> itemList = new ArrayList<>(16);
            for (Map<String, Object> item : listItems) {
                itemList.add((ComboItem)serializer.deserializeFromMap(item, null));
            }
            ComboItemsEditPlugin.ComboJsonSerializer comboJson = new ComboItemsEditPlugin.ComboJsonSerializer();
            comboJson.setItems(itemList);
            DcJsonSerializer serializer1 = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
            Map<String, Object> mapCombo = serializer1.serializeToMap(comboJson, null);
            returnList.add(generatePropMap(itemId, metaType, "Items",
                mapCombo.containsKey("Items") ? mapCombo.get("Items") : itemList));
        }
    }

    /**
     * Every returned property uses this shape of four keys: itemId, metaType, propertyName and
     * value.
     */
    private Map<String, Object> generatePropMap(String itemId, String metaType, String propName, Object propValue) {
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("itemId", itemId);
        propMap.put("metaType", metaType);
        propMap.put("propertyName", propName);
        propMap.put("value", propValue);
        return propMap;
    }
}
