/*
 * Lists a set of form layouts in an entry grid and opens the chosen one in a designer.
 * afterCreateNewData reads a JSON list of layout ids and the focused form id from the show
 * parameters. initLayoutEntryEntity then queries those layouts' metadata rows, with names in the
 * current language. refreshEntryGrid writes them into the grid, links child rows to parent rows
 * and preselects the focused one. The gotolayout button sends the first selected row to the older
 * form designer or to GotoDesignerUtils, depending on the row's isdefaultmob value, and then
 * closes the dialog.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class LayoutSelectPlugin extends AbstractFormPlugin{
    private static final String ID = "id";
    private static final String PID = "pid";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String TERMINAL = "terminal";
    private static final String FORMID = "formid";
    private static final String NUMBER = "number";
    private static final String ISV = "isv";
    private static final String DEVTYPE = "devtype";
    private static final String BTN_GOTO_LAYOUT = "gotolayout";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String MASTERID = "masterid";
    private static final String IS_DEFAULT_MOB = "isdefaultmob";

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    @Override
    public void registerListener(final EventObject e) {
        this.addClickListeners(new String[]{BTN_GOTO_LAYOUT});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String focusId = (String)this.getView().getFormShowParameter().getCustomParam("formId");//点击哪个继承按钮则记录哪个表单
        Object layoutIds = this.getView().getFormShowParameter().getCustomParam("layoutIds");
        List<String> layoutIdList = new ArrayList(10);
        // A blank or missing layoutIds leaves the list empty; otherwise the list is parsed from a
        // JSON array string.
        if(StringUtils.isNotBlank(layoutIds))
            layoutIdList = (List<String>) SerializationUtils.fromJsonString((String)layoutIds,List.class);
        initLayoutEntryEntity(layoutIdList,focusId);
    }

    private void initLayoutEntryEntity(List<String> layoutIdList,String focusId){
        SqlBuilder builder = new SqlBuilder();

        // Columns are read later by position: 1 number, 2 model type, 5 id, 6 type, 8 isv, 9
        // localized name, 10 parent id, 11 master id. The left join keeps layouts that have no
        // name row for the current language, and their name comes back blank.
        builder.append("select t1.fnumber,t1.fmodeltype,t1.fmodifierid,t1.fmodifydate,t1.fid," +
                "t1.ftype,t1.fbizappid,t1.fisv,t2.fname,t1.fparentid,t1.fmasterid,t1.fentityid " +
                "from t_meta_formdesign t1 " +
                "left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where "
                ,new SqlParameter(":flocaleid", 12, Lang.get().toString()));

        // The where clause is completed by an IN over the requested ids, so rows come back only
        // for ids in layoutIdList.
        builder.appendIn("t1.fid",layoutIdList.toArray());

        Set<Integer> emptyFormNames = new HashSet<Integer>(10);
        // Each result row becomes a map of display values. The type is fixed by getLayoutType, the
        // terminal is derived from the model type, a blank name becomes "", and isdefaultmob is
        // "false" for every row built here.
        List<Map<String,Object>> list = DB.query(DBRoute.meta,builder,rs->{
            List<Map<String,Object>> resultList = new ArrayList<>(10);
            int index = 0;
            while(rs.next()){
                Map<String,Object> map = new HashMap<>(20);
                map.put(NUMBER,rs.getString(1));
                map.put(TYPE,getLayoutType(rs.getString(2)));
                map.put(TERMINAL,getTerminalByModelType(rs.getString(2)));
                map.put(FORMID,rs.getString(5));
                map.put(DEVTYPE,rs.getString(6));
                map.put(ISV,rs.getString(8));
                String name = rs.getString(9);
                if(StringUtils.isBlank(name)){
                    name = "";
                    emptyFormNames.add(index);
                }
                index++;
                map.put(NAME,name);
                map.put(PID,rs.getString(10));
                map.put(MASTERID,rs.getString(11));
                map.put(IS_DEFAULT_MOB,"false");
                resultList.add(map);
            }
            return resultList;
        });
        refreshEntryGrid(list,focusId);
    }

    private void refreshEntryGrid(List<Map<String,Object>> formList,String focusId){
        // Existing rows are cleared first so that repeated calls do not append. selectRow stays -1
        // when no row's form id equals focusId.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        int selectRow = -1;
        if(!formList.isEmpty()){
            Map<String,Integer> formIdIndex = new HashMap<>(formList.size());
            // Rows are created in one batch and filled by index, so grid row i matches formList
            // entry i.
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY,formList.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for(int i=0;i<formList.size();i++){
                Map val = formList.get(i);
                DynamicObject row = entryEntity.get(i);
                row.set(FORMID,val.get(FORMID));
                row.set(NUMBER,val.get(NUMBER));
                row.set(NAME,val.get(NAME));
                row.set(TYPE,val.get(TYPE));
                row.set(TERMINAL,val.get(TERMINAL));
                row.set(ISV,val.get(ISV));
                row.set(DEVTYPE,val.get(DEVTYPE));
                row.set(IS_DEFAULT_MOB,val.get(IS_DEFAULT_MOB));
                if(StringUtils.equals(String.valueOf(val.get(FORMID)),focusId))
                    selectRow = i;
                formIdIndex.put(val.get(FORMID).toString(),i);
            }
            // This second pass runs after every row exists. A row with a non-blank pid and
            // masterid, whose masterid matches another listed row's form id, gets that row's entry
            // id as its pid. Example: row 0 has formid 10 and row 1 has masterid 10 and a
            // non-blank pid, so row 1's pid becomes row 0's entry id. A masterid that is not in
            // the list leaves row 1 without a parent.
            for(int i=0;i<formList.size();i++){
                Map<String,Object> val = formList.get(i);
                String pid = val.get(PID).toString();
                String masterId = val.get(MASTERID).toString();
                if(StringUtils.isNotBlank(pid) && StringUtils.isNotBlank(masterId)){
                    Integer parentId = formIdIndex.get(masterId);
                    if(StringUtils.isNotBlank(parentId)){
                        DynamicObject row = entryEntity.get(parentId);
                        if(row != null){
                            Long parentRowNum = row.getLong(ID);
                            DynamicObject childRow = entryEntity.get(i);
                            childRow.set(PID,parentRowNum);
                        }
                    }
                }
            }
        }
        // The row to select is also stored as the context variable firstSelectRow before it is
        // selected in the grid.
        this.getView().updateView(ENTRY_ENTITY);
        this.getModel().putContextVariable("firstSelectRow",selectRow);
        ((EntryGrid) getControl(ENTRY_ENTITY)).selectRows(selectRow,true);
    }

    /**
     * Returns "2" whatever model type is passed in.
     */
    private String getLayoutType(String type){
        return "2";
    }

    /**
     * An empty model type gives an empty terminal. The four mobile model types give "1", and every
     * other type gives "0".
     */
    private String getTerminalByModelType(String modelType){
        String terminal = "";
        if(modelType.isEmpty())
            return terminal;
        if("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType) || "MobileListModel".equals(modelType))
            terminal = "1";
        else
            terminal = "0";
        return terminal;
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The source is cast to Button, so clicks reaching here are expected to come from buttons;
        // only gotolayout is handled.
        String key = ((Button)evt.getSource()).getKey();
        if (BTN_GOTO_LAYOUT.equals(key)) {
            gotoLayout();
        }
    }

    private void gotoLayout(){
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
        // Only the first selected row is used. With no row selected, a tip is shown and the dialog
        // stays open.
        int rows[] = entryGrid.getEntryState().getSelectedRows();
        if(rows.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","LayoutSelectPlugin_0",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            return;
        }
        int row = rows[0];
        DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY,row);
        String formId = (String)data.get(FORMID);
        String isDefaultMob = (String)data.get(IS_DEFAULT_MOB);
        // "true" opens the older form designer and "false" opens the page designer via
        // GotoDesignerUtils. Any other value opens nothing, but the dialog still closes.
        if("true".equals(isDefaultMob)) {
            this.gotoOldPageDesigner(getView(),formId,"bos_devn_appdetail");
        } else if("false".equals(isDefaultMob)) {
            GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), getView(),formId);
        }

        this.getView().close();
    }

    private void gotoOldPageDesigner(IFormView view, String id, String pageNumber) {
        // The given permission item is required on the given page number before any lookup.
        // Without it, a message is shown and nothing opens.
        boolean isHasPermisson = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        if (!isHasPermisson) {
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。","LayoutSelectPlugin_2",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            return;
        }
        QFilter qFormId = new QFilter("form", "=", id);
        // The app id comes from the form's business unit relation. A form not attached to any unit
        // has no row, so a tip naming pageNumber is shown instead.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {//左树应用未挂载表单获取应用失败
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为“%s”。","LayoutSelectPlugin_1",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), pageNumber));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");
        // Number and model type come from the cached form metadata. Model type and the domain
        // model version are sent as client params and the rest as custom params. The designer
        // opens in a new window with its form list button hidden.
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.setCustomParam("hideFormListButton", "yes");
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }
}
