/*
 * Lists inheritable template entities for bill or base data models and opens a modal that creates
 * a business object from the chosen template. tabSelected maps the tab to a model type, stores it
 * in the page cache and refills the grid with a SQL query over the other applications in the same
 * cloud plus the current one. next reads that cached model type, so a tab selection must have been
 * handled before "next" is pressed. The close callback passes the created unit id and the form id,
 * renamed bizpageid, to the parent and closes.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 单据模板或者基础资料模板继承
 */
public class InheritBusinessTemplatePlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    private static final String ID = "id";
    private static final String ENTITY_ID = "entityid";
    private static final String DESC = "desc";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String BTN_NEXT = "next";
    private static final String BILL_TPL = "billtpl";//单据模板
    private static final String BASE_TPL = "basetpl";//基础资料模板
    private static final String TAB_AP = "tabap";//切换类型选择
    private static final String MODEL_TYPE = "modeltype";
    private static final String ENTRY_ENTITY = "entryentity";//实体设计单据体
    private static final String BIZ_APP_ID = "bizAppId";//自定义参数，业务应用id
    private static final String BIZ_UNIT_ID = "bizUnitId";//自定义参数，业务单元id

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_NEXT);
        Tab tab = this.getControl(TAB_AP);
        tab.addTabSelectListener(this);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 默认为单据模板
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Tab tab = this.getControl(TAB_AP);
        tab.activeTab(BILL_TPL);

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            this.next();
        }
    }

    /**
     * 业务模板
     */
    private void next() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);

        // Only the first selected row is used, even if several are selected.
        int[] rows = entryGrid.getEntryState().getSelectedRows();
        if (rows.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。",
                            "InheritBusinessTemplatePlugin_0", "bos-devportal-new-plugin"));
            return;
        }

        int row = rows[0];
        DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        String number = data.getString(NUMBER);

        // Set by tabSelected; null if no tab selection has been handled yet.
        String modelType = getPageCache().get(MODEL_TYPE);
        //从表单自定义参数获取
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_creobjbybustpl");
        parameter.setCustomParam("templateNumber", number);//模板编码
        parameter.setCustomParam("pageType", "pc");//页面类型
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);//业务应用id
        parameter.setCustomParam(BIZ_UNIT_ID, bizUnitId);
        parameter.setCustomParam(MODEL_TYPE, modelType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "inheritBusiness_callBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);

        // Any tab key other than billtpl maps to BaseFormModel.
        String modelType = BILL_TPL.equals(tabKey) ? "BillFormModel" : "BaseFormModel";
        getPageCache().put(MODEL_TYPE, modelType);
        Set<Map<String, Object>> businessTemplate = this.getBusinessTemplate(bizAppId, modelType);
        this.loadBusinessTemplateData(businessTemplate);
    }

    /**
     * 加载内置模板
     */
    private void loadBusinessTemplateData(Set<Map<String, Object>> businessTemplate) {
        IDataModel model = this.getModel();
        // Old rows are deleted before the refill, so an empty result leaves an empty grid.
        model.beginInit();
        model.deleteEntryData(ENTRY_ENTITY);

        if (businessTemplate.isEmpty()) {
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }

        // Exactly as many rows as templates are created, then filled by index in HashSet iteration
        // order, so grid order does not follow the query's order by fnumber. The model type
        // collected per template is not written to the grid.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, businessTemplate.size());

        Iterator<Map<String, Object>> iterator = businessTemplate.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            model.setValue(ID, next.get(ID), i);
            model.setValue(ENTITY_ID, next.get(ENTITY_ID), i);
            model.setValue(NAME, next.get(NAME), i);
            model.setValue(NUMBER, next.get(NUMBER), i);
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * @param bizAppId 业务appId
     * @param modelType 模板类型
     * @return Set<Map<String, Object>>
     */
    private Set<Map<String, Object>> getBusinessTemplate(String bizAppId, String modelType) {

        Set<Map<String, Object>> templateArray = new HashSet<>(16);

        // 取数据库
        // 1.根据 appId 获取metadata
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // 2.根据 appCloudId 获取cloudid
        StringBuilder rt = new StringBuilder();
        List<SqlParameter> paramList = new ArrayList<>(16);
        String bizCloudId = appMetadata.getBizCloudID();
        // 3.根据 cloudid 获取应用集合
        JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
        // One "?," placeholder is added per other application in the cloud, then a final "?" for
        // the current one; e.g. cloud apps A and B plus current C give "?,?,?" with parameters A,
        // B, C. Parameters are positional, so the in-list values must come before the four
        // condition values added after it.
        if (!bizAppObjects.isEmpty()) { // 4.拼接平台的内置模板查询应用集合
            for (Object bizAppObject : bizAppObjects) {
                JSONObject appInfo = (JSONObject) bizAppObject;
                String appId = (String) appInfo.get(ID);
                if (!bizAppId.equals(appId)) {
                    rt.append('?');
                    rt.append(',');
                    paramList.add(new SqlParameter(":fbizappid", 12, appId));
                }
            }
        }
        // 5.拼接应用本身
        rt.append('?');
        paramList.add(new SqlParameter(":fbizappid", 12, bizAppId));
        // 6.查询平台的内置模板
        paramList.add(new SqlParameter(":fistemplate", 1, "1"));
        // The model type is wrapped in %, so the like condition matches it anywhere in fmodeltype,
        // e.g. "%BillFormModel%".
        paramList.add(new SqlParameter(":fmdoeltype", 12, "%" + modelType + "%"));
        // Template names are read in the zh_CN locale only.
        paramList.add(new SqlParameter(":flocaleid", 12, "zh_CN"));
        // Excludes form design rows whose ftype is "2".
        paramList.add(new SqlParameter(":ftype", 1, "2"));
        SqlParameter[] params = paramList.toArray(new SqlParameter[0]);
        String selectSql = String.format("select a.fnumber,b.fname,a.fmodeltype,c.fisinherit,c.fid,c.fentityid "
                + "from t_meta_entitydesign a,t_meta_entitydesign_l b, t_meta_formdesign c "
                + "where a.fbizappid in (%s) and a.fistemplate=? and a.fmodeltype like ? and b.flocaleid=?"
                + " and c.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", rt);
        // The handler fills templateArray from the enclosing method, so the returned set is filled
        // whatever DB.query returns.
        DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<Set<Map<String, Object>>>() {

            @Override
            public Set<Map<String, Object>> handle(ResultSet rs)
                    throws KDException {
                try {
                    while (rs.next()) {
                        // Templates not marked inheritable are skipped. Because results go into a
                        // set of maps, rows with identical values collapse into one.
                        boolean isInherit = rs.getBoolean("fisinherit");
                        if (!isInherit) {
                            continue;
                        }
                        Map<String, Object> template = new HashMap<>(3);
                        template.put(NUMBER, rs.getString(1));
                        template.put(NAME, rs.getString(2));
                        template.put(MODEL_TYPE, rs.getString(3));
                        template.put(ID, rs.getString(5));
                        template.put(ENTITY_ID, rs.getString(6));
                        templateArray.add(template);
                    }
                } catch (SQLException e) {
                    // SQLException is rethrown as a KDException carrying the SQL error code and
                    // message.
                    throw new KDException(e, BosErrorCode.sQL,
                            new Object[]{String.format("error:%s", e.getMessage())});
                }
                return templateArray;
            }
        });

        return templateArray;
    }

    /**
     * 打开实体设计器
     *
     * @param evt 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        int rowIndex = evt.getRowIndex();
        // The clicked row's entity id, not its form id, opens the entity designer.
        String entityId = (String) this.getModel().getValue(ENTITY_ID, rowIndex);
        DevportalUtil.gotoEntityDesigner(getView(), entityId);
    }

    /**
     * 关闭回调
     *
     * @param event 关闭回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("inheritBusiness_callBack".equals(event.getActionId())) {

            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A null result, such as closing the modal without creating anything, leaves this form
            // open.
            if (returnData != null) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("bizunitid", returnData.get("bizunitid"));
                // The result's formid is passed on as bizpageid, the same key the
                // object-inheritance plugin returns to its parent.
                map.put("bizpageid", returnData.get("formid"));
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }
    
}
