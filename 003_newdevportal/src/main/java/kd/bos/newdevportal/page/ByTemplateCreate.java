/*
 * Lets the user pick a template from which to create a new page or business object. When the form
 * is created, the cloud is worked out from the app passed in, stored in the page cache and shown
 * in the cloud combo. The page category listbox is then filled, and template rows are loaded into
 * the entry grid with a metadata SQL query. Listbox clicks and cloud changes reload the grid using
 * the model type and cloud kept in the page cache. "Next" opens a modal form for the selected
 * template, and its close callback passes the created ids back to the parent.
 */
package kd.bos.newdevportal.page;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * The listbox and hyperlink listener roles only take effect after registerListener attaches this
 * instance to the controls.
 */
public class ByTemplateCreate extends AbstractFormPlugin implements ListboxClickListener, HyperLinkClickListener {

    //template entry field
    private static final String ID = "id";
    /**
     * Keys shared by entry grid fields and the template maps built in getTemplate, so one key
     * reads from a map and writes to a row.
     */
    private static final String ENTITY_ID = "entityid";
    private static final String DESC = "desc";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * Serves both as the page cache key for the current cloud id and as the key of the cloud combo
     * field.
     */
    private static final String CLOUD = "cloud";

    //form
    private static final String BTN_NEXT = "next";
    /**
     * Used as the entry field key, the template map key and the custom parameter handed to the
     * next form.
     */
    private static final String MODEL_TYPE = "modeltype";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BIZ_APP_ID = "app";
    private static final String BIZ_UNIT_ID = "fungroup";
    private static final String MODELNUMBER = "modelnumber";
    private static final String MODELNAME = "modelname";

    //local variable
    private static final String MODEL_TYPE_CACHE = "modelTypeCache";
    /**
     * Template map key holding the cloud's ismodel flag; only the value "1" makes loadTemplate
     * copy the model number and name into the row.
     */
    private static final String IS_MODEL = "ismodel";

    //customer page type
    private static final String PC_OR_MOBILE = "pcOrMobile";
    /**
     * Custom parameter whose value "0" to "3" selects the branch taken in initNewPage.
     */
    private static final String PAGE_TYPE = "pageType";
    private static final String BASE_DATA = "basedata";
    private static final String BILL = "bill";
    private static final String LOG_MODEL = "logmodel";
    private static final String DYNAMIC_FORM = "dynamicform";
    private static final String CARD = "card";

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void registerListener(final EventObject e) {
        // Only the "next" button is registered for clicks, so click() sees no other button.
        this.addClickListeners(BTN_NEXT);
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        String bizCloudId = null;
        // With no app parameter the cloud stays null, and the user must pick one from the combo
        // before any template is listed.
        String appId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
        if (StringUtils.isNotBlank(appId)) {
            DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(appId);
            bizCloudId = bizCloud.getString("id");
        }
        // Must be cached before initNewPage, because every loadTemplate path there reads the cloud
        // back from the page cache.
        this.getPageCache().put(CLOUD, bizCloudId);

        this.initNewPage();
        this.initCloudComboField(bizCloudId);
    }

    private void initNewPage() {
        String parameter = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
        String terminalType = (String) this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
        // "0" builds the base data / bill listbox, "1" builds the page listbox for the terminal,
        // and "2" and "3" load report and parameter templates directly; any other value leaves the
        // grid empty.
        switch (parameter.toLowerCase(Locale.ENGLISH)) {
            case "0":
                this.initBusinessObjListBox();
                break;
            case "1":
                this.initPageListBox(terminalType);
                break;
            case "2":
                this.loadTemplate("ReportFormModel", this.getPageCache().get("cloud"));
                break;
            case "3":
                this.loadTemplate("ParameterFormModel", this.getPageCache().get("cloud"));
                break;
            default:
        }
    }

    /**
     * Records the model type in the cache before querying, so a later cloud change reloads the
     * same kind even if this load finds nothing.
     */
    private void loadTemplate(final String pageType, final String bizCloudId) {
        this.getPageCache().put(MODEL_TYPE_CACHE, pageType);
        IDataModel model = getModel();
        model.beginInit();
        // Clearing first makes a switch of type or cloud replace the rows, and an empty result
        // leaves an empty grid rather than stale rows.
        model.deleteEntryData(ENTRY_ENTITY);
        Set<Map<String, Object>> template = getTemplate(pageType, bizCloudId);
        if (template == null || template.isEmpty()) {
            model.endInit();
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }
        // Rows are filled in the HashSet's iteration order, which need not match the query's order
        // by number.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, template.size());
        Iterator<Map<String, Object>> iterator = template.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            model.setValue(ID, next.get("id"), i);
            model.setValue(ENTITY_ID, next.get("entityid"), i);
            model.setValue(NAME, next.get("name"), i);
            model.setValue(NUMBER, next.get("number"), i);
            model.setValue(MODEL_TYPE, next.get(MODEL_TYPE), i);
            // When the cloud is not flagged as a model ("1"), modelnumber and modelname stay blank
            // in that row.
            if ("1".equals(next.get(IS_MODEL))) {
                model.setValue(MODELNUMBER, next.get(MODELNUMBER), i);
                model.setValue(MODELNAME, next.get(MODELNAME), i);
            }
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Returns the ids of apps whose cloud (t1.fid) has an entry in t_meta_bizcloudentry referring
     * to the given cloud, as a mutable list that getTemplate then extends.
     */
    private List<Object> getModelAppIdByCloudId(final String cloudid) {
        String sql = "select t3.fid from t_meta_bizcloudentry t1 inner join"
                + " t_meta_bizapp t3 on t3.fbizcloudid  = t1.fid"
                + " inner join t_meta_bizcloud t2 on t1.frefcloudid  = t2.fid"
                + " where t2.fid =? ";
        // Binds the cloud id to the single ? placeholder.
        SqlParameter[] sqlParameters = {new SqlParameter(":ID", Types.VARCHAR, cloudid)};
        return DB.query(DBRoute.meta, sql, sqlParameters, rs -> {
            List<Object> list = new ArrayList<>(16);
            while (rs.next()) {
                list.add(rs.getString("FID"));
            }
            return list;
        });
    }

    /**
     * Returns null when the cloud is blank or no app is found, and loadTemplate treats that like
     * an empty set.
     */
    private Set<Map<String, Object>> getTemplate(final String modelType, final String cloudId) {
        if (StringUtils.isBlank(cloudId)) {
            return null;
        }
        //根据云获取应用信息
        List<Object> appIdList = this.getModelAppIdByCloudId(cloudId);
        // Adds the cloud's own apps to those of the clouds that refer to it, so templates from
        // both are searched.
        Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id, name", new QFilter[]{new QFilter("bizcloud", "=", cloudId)});
        for (DynamicObject appInfo : appMap.values()) {
            appIdList.add(appInfo.get(ID));
        }
        if (appIdList.isEmpty()) {
            return null;
        }
        // Filled inside the result handler; the value DB.query returns is ignored because this
        // same set is returned.
        final Set<Map<String, Object>> templateArray = new HashSet<>(16);
        SqlBuilder sql = new SqlBuilder();
        // The handler reads number, name, model type, form id and entity id by position (1, 2, 3,
        // 5, 6), so reordering these columns would swap values.
        sql.append(" select a.fnumber,b.fname,a.fmodeltype,c.fisinherit,c.fid,c.fentityid"
                + ",cloud.fnumber as modelnumber,cloud_l.fname as modelname,cloud.fismodel as ismodel");
        sql.append(" from t_meta_entitydesign a ");
        // Names are always taken from zh_CN rows, and designs without a zh_CN name row are dropped
        // by the inner join.
        sql.append(" inner join t_meta_entitydesign_l b on a.fnumber=b.fnumber and b.flocaleid=? ", new Object[]{new SqlParameter(":flocaleid", Types.VARCHAR, "zh_CN")});
        sql.append(" inner join t_meta_formdesign c  on a.fnumber = c.fnumber  ");
        // Left joins keep templates whose app or cloud has no row; the model number, name and flag
        // then come back null.
        sql.append(" left join t_meta_bizapp app on a.fbizappid = app.fid ");
        sql.append(" left join t_meta_bizcloud cloud on app.fbizcloudid = cloud.fid ");
        sql.append(" left join t_meta_bizcloud_l cloud_l on app.fbizcloudid = cloud_l.fid and cloud_l.flocaleid=? ", new Object[]{new SqlParameter(":flocaleid", Types.VARCHAR, "zh_CN")});
        // Limits the search to the collected app ids; duplicates in the list only repeat values in
        // the IN clause.
        sql.appendIn(" where a.fbizappid ", appIdList);
        sql.append(" and a.fistemplate=? ", new Object[]{new SqlParameter(":fistemplate", Types.CHAR, "1")});
        // Prefix match, e.g. "BillFormModel" becomes "BillFormModel%", matching that type and any
        // type whose name starts with it.
        sql.append(" and a.fmodeltype like ? ", new Object[]{new SqlParameter(":fmdoeltype", Types.VARCHAR, modelType + "%")});
        // Excludes form designs whose type is "2".
        sql.append(" and c.ftype!=? ", new Object[]{new SqlParameter(":ftype", Types.CHAR, "2")});
        sql.append(" order by a.fnumber asc");

        DB.query(DBRoute.meta, sql, new ResultSetHandler<Set<Map<String, Object>>>() {
            @Override
            public Set<Map<String, Object>> handle(ResultSet rs) throws KDException {
                try {
                    while (rs.next()) {
                        // Only designs marked as inheritable become templates; all others are
                        // skipped.
                        boolean isInherit = rs.getBoolean("fisinherit");
                        if (!isInherit) {
                            continue;
                        }
                        // Maps are compared by content in the HashSet, so two rows with identical
                        // values collapse into one template.
                        Map<String, Object> template = new HashMap<String, Object>(3);
                        template.put(NUMBER, rs.getString(1));
                        template.put(NAME, rs.getString(2));
                        template.put(MODEL_TYPE, rs.getString(3));
                        template.put(ID, rs.getString(5));
                        template.put(ENTITY_ID, rs.getString(6));
                        template.put(MODELNUMBER, rs.getString("modelnumber"));
                        template.put(MODELNAME, rs.getString("modelname"));
                        template.put(IS_MODEL, rs.getString("ismodel"));
                        templateArray.add(template);
                    }

                } catch (SQLException e) {
                    // Wraps the JDBC failure as a KDException with the SQL error code and the
                    // driver message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("error:%s", e.getMessage())});
                }
                return templateArray;
            }
        });
        return templateArray;
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();
        String cloudId = this.getPageCache().get(CLOUD);
        switch (itemId) {
            case DYNAMIC_FORM:
                this.loadTemplate("DynamicFormModel", cloudId);
                break;
            case CARD:
                this.loadTemplate("WidgetFormModel", cloudId);
                break;
            case BASE_DATA:
                this.loadTemplate("BaseFormModel", cloudId);
                break;
            case BILL:
                this.loadTemplate("BillFormModel", cloudId);
                break;
            case LOG_MODEL:
                this.loadTemplate("LogBillFormModel", cloudId);
                break;
            default:
        }

    }

    private void initPageListBox(final String terminalType) {
        // Only "pc" gets the dynamic form / card listbox, with dynamic form loaded first; any
        // other value, null included, loads mobile templates with no listbox items.
        if ("pc".equals(terminalType)) {
            Listbox listbox = this.getView().getControl("listboxap");
            List<ListboxItem> listboxItems = new ArrayList<ListboxItem>();
            ListboxItem node = new ListboxItem();
            node.setId(DYNAMIC_FORM);
            node.setContent(ResManager.loadKDString("动态表单", "ByTemplateCreate_0", BOS_DEVPORTAL_NEW_PLUGIN));
            listboxItems.add(node);

            node = new ListboxItem();
            node.setId(CARD);
            node.setContent(ResManager.loadKDString("卡片", "ByTemplateCreate_1", BOS_DEVPORTAL_NEW_PLUGIN));
            listboxItems.add(node);
            listbox.addItems(listboxItems);
            this.loadTemplate("DynamicFormModel", this.getPageCache().get("cloud"));
        } else {
            this.loadTemplate("MobileFormModel", this.getPageCache().get("cloud"));
        }

    }

    /**
     * The default load of BaseFormModel matches the first item shown, base data.
     */
    private void initBusinessObjListBox() {
        Listbox listbox = this.getView().getControl("listboxap");
        List<ListboxItem> listboxItems = new ArrayList<>();
        ListboxItem node = new ListboxItem();
        node.setId(BASE_DATA);
        node.setContent(ResManager.loadKDString("基础资料", "ByTemplateCreate_2", BOS_DEVPORTAL_NEW_PLUGIN));
        listboxItems.add(node);

        node = new ListboxItem();
        node.setId(BILL);
        node.setContent(ResManager.loadKDString("单据", "ByTemplateCreate_3", BOS_DEVPORTAL_NEW_PLUGIN));
        listboxItems.add(node);
        listbox.addItems(listboxItems);
        this.loadTemplate("BaseFormModel", this.getPageCache().get("cloud"));
    }

    /**
     * The designer is opened with the raw pageType parameter ("0" to "3") and the entity id of the
     * clicked row.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String entityId = (String) this.getModel().getValue(ENTITY_ID, rowIndex);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
        GotoDesignerUtils.gotoDesigner(pageType, this.getView(), entityId);
    }

    @Override
    public void click(final EventObject evt) {
        // Assumes the click source is a Button, which holds for the only registered key.
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            this.next();
        }
    }

    private void next() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Only the first selected row is used; with none selected a tip is shown and no form
        // opens.
        int[] rows = entryGrid.getEntryState().getSelectedRows();
        if (rows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ByTemplateCreate_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        int row = rows[0];
        DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        String number = data.getString(NUMBER);
        String modelType = data.getString(MODEL_TYPE);
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID);
        // Defaults to "pc" when the terminal parameter is blank, so the next form always receives
        // a terminal type.
        String pageType = "pc";
        String terminalType = (String) this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
        if (StringUtils.isNotBlank(terminalType)) {
            pageType = terminalType;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_creobjbybustpl");
        parameter.setCustomParam("templateNumber", number);
        parameter.setCustomParam(PC_OR_MOBILE, pageType);
        parameter.setCustomParam("cloudId", this.getPageCache().get(CLOUD));
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(BIZ_UNIT_ID, bizUnitId);
        parameter.setCustomParam(MODEL_TYPE, modelType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The result of the modal form comes back through closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "inheritBusiness_callBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A null result closes this form as well, while a Map result is trimmed to three ids and
        // returned to the parent first; any other type leaves this form open.
        Object data = event.getReturnData();
        if (data == null) {
            this.getView().close();
        } else if (data instanceof Map) {
            Map<String, Object> returnData = (Map) data;
            final Map<String, Object> map = new HashMap<>(2);
            map.put("bizUnitId", returnData.get("bizUnitId"));
            map.put("bizPageId", returnData.get("bizPageId"));
            map.put("bizAppId", returnData.get("bizAppId"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private void initCloudComboField(final String bizCloudId) {
        // A cloud fixed by the app gets a single combo item, is preselected and is disabled, so it
        // cannot be changed.
        if (StringUtils.isNotBlank(bizCloudId)) {
            DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud",
                    "id, name", new QFilter[]{new QFilter(ID, "=", bizCloudId)});
            String cloudName = cloud.getString("name");
            ComboEdit cloudCombo = this.getControl(CLOUD);
            List<ComboItem> comboList = new ArrayList<>(1);
            comboList.add(new ComboItem(new LocaleString(cloudName), bizCloudId));
            cloudCombo.setComboItems(comboList);
            this.getModel().setValue(CLOUD, bizCloudId);
            this.getView().setEnable(Boolean.FALSE, new String[]{CLOUD});
        } else {
            // With no fixed cloud, every cloud is offered, sorted by sequence, and nothing is
            // preselected.
            final Map<Object, DynamicObject> cloudsMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                    "id,name,number,sequence", null, "sequence asc");
            // When the loaded map counts as blank, no combo items are set at all.
            if (StringUtils.isBlank(cloudsMap)) {
                return;
            }
            List<ComboItem> comboList = new ArrayList<ComboItem>(cloudsMap.size());
            for (final DynamicObject clouds : cloudsMap.values()) {
                comboList.add(new ComboItem(new LocaleString(clouds.getString("name")), clouds.getString(ID)));
            }
            ComboEdit cloudCombo = this.getControl(CLOUD);
            cloudCombo.setComboItems(comboList);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // On a cloud change the cached cloud is replaced, and the grid reloads with the model type
        // last used by loadTemplate.
        if (CLOUD.equals(e.getProperty().getName())) {
            String modelType = this.getPageCache().get(MODEL_TYPE_CACHE);
            String cloudId = (String) this.getModel().getValue(CLOUD);
            this.getPageCache().put(CLOUD, cloudId);
            this.loadTemplate(modelType, cloudId);
        }
    }
}
