/*
 * Backs a designer page that lists form metadata in the "formlist" entry grid and routes its
 * toolbar buttons to actions. afterCreateNewData and refresh load the grid rows from the metadata
 * database through getData. click sends each button key to a private action, and many of those
 * open a modal or new-window form with a CloseCallBack whose action id closedCallBack later
 * matches to finish the work: open a designer, delete, reset a parent or retry an SVN check-in
 * after login. Export, data export and check-in read the selected rows through getMulSelector,
 * require them to share one subsystem, resolve its library address with checkAddress, then hand
 * each form to MetadataUtil or a data-set operater. Single-row actions read the focused row
 * through getCurrentSelector.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.designer.baserecordset.AbstractDataSetOperater;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataExtends;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.SessionManager;

/**
 * Acts as both the click listener for every toolbar button and the row-click listener of the form
 * grid; both are registered in initialize.
 */
public class FormListPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    /**
     * Form id of the mobile preview page that previewMobList always opens, whichever form is
     * selected.
     */
    public static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";
    public final static String FORM_LIST = "formlist";
    /**
     * The PARAM_* keys serve both as field keys of the "formlist" entry and as keys of the row
     * maps that getData builds and getCurrentSelector returns.
     */
    public final static String PARAM_ID= "id";
    public final static String PARAM_NUMBER= "number";
    public final static String PARAM_NAME= "name";
    public final static String PARAM_MODEL_TYPE= "modelType";

    /**
     * Entry field key for the entity id; getCurrentSelector copies it under "entityId" with a
     * capital I, and getMulSelector under this lower-case key, so the right key depends on which
     * selector produced the map.
     */
    public final static String PARAM_ENTITY_ID= "entityid";
    public final static String PARAM_SUBSYSTEM = "subsystem";
    public final static String PARAM_SYBSYSID = "subsysid";
    public final static String PARAM_INHERIT_PATH = "inheritpath";
    public final static String PARAM_MOB= "Mob";
    public final static String PARAM_ISPC= "isPC";
    /**
     * Action ids handed to CloseCallBack; closedCallBack compares the returned action id against
     * them to decide which follow-up to run.
     */
    public final static String NEW_FORM_CALLBACK = "newformcallback";
    public final static String NEW_LAYOUT_CALLBACK = "newlayoutcallback";
    public final static String SET_ADDRESS_CALLBACK = "setaddresscallback";
    public final static String LOGIN_CALLBACK = "logincallback";
    public final static String MESSAGE = "message";
    /**
     * Key for the subsystem number, used in the maps from getCurrentSelector and showNewDesigner
     * and as a custom parameter of the dialogs.
     */
    private static final String SUB_FNUMBER = "subFnumber";
    /**
     * Key under which getMulSelector stores the model type and under which the designer and the
     * form selector receive it; it differs from PARAM_MODEL_TYPE ("modelType") used by
     * getCurrentSelector.
     */
    private static final String MODE_TYPE = "modeltype";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String FORM_LIST_PLUGIN_3 = "FormListPlugin_3";
    /**
     * Key for the form number in getMulSelector maps; the value comes from the entry field
     * PARAM_NUMBER.
     */
    private static final String FNUMBER = "fNumber";//表单标识
    /**
     * Target key of the main tab container that unit test pages and list previews open into.
     */
    private static final String TAB_AP = "tabap";


    /**
     * Runs once when the page is built; listeners must be in place before any button click or row
     * double-click can reach this plugin.
     */
    @Override
    public void initialize() {
        // Keys registered here reach click only if they also have a case in its switch; click
        // lowercases each key before matching.
        this.addClickListeners("btnnewform", "btnnewsubsystem","btnopen", "btnaddplaylout", "btnaddprinttemplate", "btndel", "btnexp", "btnimp", "btnlist"
                , "btnrefresh", "btnmoblist","btnsvn","btntest","btnmodel","btnexpdata","btnimpdata","btncheckindata","btnunittest","btnutrelease","btnresetparent");

        // The grid control shares the key FORM_LIST with the entry whose rows getData fills.
        AbstractGrid grid = this.getView().getControl("formlist");
        grid.addRowClickListener(this);
    }


    /**
     * Fills the grid as soon as the page's data model is created, so the list is populated on
     * first display.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        getData();
    }

    /**
     * Reloads the list for the refresh button; getData's setValue calls run between beginInit and
     * endInit, and the cache is updated before init ends, so keep that order.
     */
    private  void refresh(){
        this.getModel().beginInit();
        this.getData();
        this.getModel().updateCache();
        this.getModel().endInit();
    }

    /**
     * Reads every form with a name row in the locale bound below, builds one map per form, then
     * writes the maps into the "formlist" entry in query order.
     */
    private void getData(){
        // The single "?" in the query takes this zh_CN value, so only name rows in that locale are
        // read; forms without one are dropped by the inner join.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FLOCALEID", Types.VARCHAR, "zh_CN")};
        final List<Map<String, Object>> formList;
        //这里要注意sql语句，inner join
        final String sql = "select a.FID, b.FNumber,a.FNAME, b.FMODELTYPE,b.FEntityId,b.FInheritPath from T_META_FORMDESIGN_L a inner join T_META_FORMDESIGN b on a.FID = b.FID where a.FLOCALEID = ? ";
        // The anonymous handler copies each row into a plain map while the ResultSet is open,
        // since the rows are needed after DB.query returns.
        try {
            formList = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<Map<String, Object>>>() {
                public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                    //从rs里备份数据
                    List<Map<String, Object>> list = new ArrayList<>(10);
                    // Columns are read by position: 1 FID, 2 FNumber, 3 FNAME, 4 FMODELTYPE, 5
                    // FEntityId, 6 FInheritPath, matching the select list order.
                    while(rs.next()) {
                        Map<String, Object> map = new HashMap<>(16);
                        map.put(FormListPlugin.PARAM_ID, rs.getString(1));
                        map.put(FormListPlugin.PARAM_NUMBER, rs.getString(2));
                        map.put(FormListPlugin.PARAM_NAME, rs.getString(3));
                        //用于储存modelType
                        String modelType = rs.getString(4);
                        map.put(FormListPlugin.PARAM_MODEL_TYPE, modelType);
                        map.put(FormListPlugin.PARAM_ENTITY_ID, rs.getString(5));
                        // Subsystem and subsystem id are not read from the database; every row
                        // gets an empty subsystem and the integer 1.
                        map.put(FormListPlugin.PARAM_SUBSYSTEM, "");
                        map.put(FormListPlugin.PARAM_SYBSYSID, 1);
                        map.put(FormListPlugin.PARAM_INHERIT_PATH, rs.getString(6));
                        // The PC flag is false when the model type starts with "Mob":
                        // "MobileListModel" gives false, "BillFormModel" gives true.
                        if (modelType.startsWith(FormListPlugin.PARAM_MOB)) {
                            map.put(FormListPlugin.PARAM_ISPC, false);
                        } else {
                            map.put(FormListPlugin.PARAM_ISPC, true);
                        }
                        list.add(map);
                    }
                    return list;
                }
            });
        } catch (Exception e) {
            // Any failure, including one thrown by the handler, becomes a KDException with the SQL
            // error code and a message carrying the SQL text, so formList is always assigned after
            // the try.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e,BosErrorCode.sQL, new Object[] {msg});
        }
        // An empty result leaves the entry untouched.
        if(!formList.isEmpty()){
            //填充表单数据
            IDataModel model = this.getModel();
            // Rows are added only for the surplus: a query of 5 forms against an entry of 2 rows
            // creates 3 rows and then writes all 5 into rows 0 to 4. If the entry already holds 5
            // or more rows, nothing is written.
            final int count = model.getEntryRowCount(FormListPlugin.FORM_LIST);
            if(formList.size() - count>0) {
                //这里对model进程实体创建
                model.batchCreateNewEntryRow(FormListPlugin.FORM_LIST, formList.size() - count);
                // The row index starts at 0, so existing rows are overwritten first in query order
                // before the new ones are filled.
                int i = 0;
                for (Map<String, Object> form : formList) {
                    model.setValue(FormListPlugin.PARAM_ID, form.get(FormListPlugin.PARAM_ID), i);
                    model.setValue(FormListPlugin.PARAM_NUMBER, form.get(FormListPlugin.PARAM_NUMBER), i);
                    model.setValue(FormListPlugin.PARAM_NAME, form.get(FormListPlugin.PARAM_NAME), i);
                    model.setValue(FormListPlugin.PARAM_MODEL_TYPE, form.get(FormListPlugin.PARAM_MODEL_TYPE), i);
                    model.setValue(FormListPlugin.PARAM_ENTITY_ID, form.get(FormListPlugin.PARAM_ENTITY_ID), i);
                    model.setValue(FormListPlugin.PARAM_SYBSYSID, form.get(FormListPlugin.PARAM_SYBSYSID), i);
                    model.setValue(FormListPlugin.PARAM_SUBSYSTEM, form.get(FormListPlugin.PARAM_SUBSYSTEM), i);
                    model.setValue(FormListPlugin.PARAM_INHERIT_PATH, form.get(FormListPlugin.PARAM_INHERIT_PATH), i);
                    i++;
                }
            }
        }

    }

    /**
     * Completes the dialogs opened by this plugin; each branch keys on the action id given to the
     * CloseCallBack, and a null return usually means the dialog was cancelled.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The new-form and new-layout dialogs, and both import dialogs, which reuse
        // NEW_FORM_CALLBACK, all return a parameter map that is passed to showNewDesigner.
        if(NEW_FORM_CALLBACK.equals(e.getActionId())){
            if(e.getReturnData() !=null) {
                Map<String,Object> param = (Map<String,Object>) e.getReturnData();
                this.showNewDesigner(param);
            }

        } else if(NEW_LAYOUT_CALLBACK.equals(e.getActionId())){
            if(e.getReturnData() !=null) {
                Map<String,Object> param = (Map<String,Object>) e.getReturnData();
                this.showNewDesigner(param);
            }
        }else if(SET_ADDRESS_CALLBACK.equals(e.getActionId())){
            //选择导出路径
            if(e.getReturnData() !=null) {
                // The chosen library path is kept in the current session under "libaddress".
                String libAddress = (String) e.getReturnData();
                SessionManager.getCurrent().put("libaddress",libAddress);
            }

        } else if(LOGIN_CALLBACK.equals(e.getActionId())){
            //登录框提交后，重新执行签入
            if(e.getReturnData() !=null) {
                // Only the presence of return data is checked; the whole check-in is rerun with
                // the rows selected at that moment.
                listSVNForm();
            }

        }else if("delForm".equals(e.getActionId()) && "ok".equals(e.getReturnData())){
            // The row to delete is the one focused when the confirm dialog closes, read again here
            // rather than passed through the dialog.
            Map<String, String> sel = this.getCurrentSelector();
            MetadataUtil metadataUtil = new MetadataUtil();
            Map<String, Object> result = metadataUtil.delFormMetadata(sel.get(FormListPlugin.PARAM_ID));
            // The grid row is removed only when the metadata delete reports success; the returned
            // message is shown either way.
            if((boolean)result.get("success")){
                this.getModel().deleteEntryRow(FormListPlugin.FORM_LIST, this.getModel().getEntryCurrentRowIndex(FormListPlugin.FORM_LIST));
            }
            this.getView().showTipNotification(result.get("message").toString());
        } else if ("resetparentback".equals(e.getActionId())) {
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            if (ret != null) {
                this.resetParent((String) ret.get("id"));
            }
        }
    }

    /**
     * Opens the form designer in a new window for an existing form, passing identity values as
     * custom parameters and the model type and domain model version as client parameters.
     */
    private void showDesigner(String id,String number,String modelType,String subSysId,String subFnumber){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", number);
        parameter.setCustomParam("subsysid", subSysId);
        parameter.setCustomParam("subFnumber", subFnumber);
        parameter.setClientParam(FormListPlugin.MODE_TYPE, modelType);
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the designer in a new window for a form that a dialog has just produced; the whole
     * returned map goes along as "newParam", and its subsystem number and model type are also
     * copied out.
     */
    private void showNewDesigner(Map<String, Object> param){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("newParam", param);
        parameter.setCustomParam(FormListPlugin.SUB_FNUMBER, param.get(FormListPlugin.SUB_FNUMBER));
        parameter.setClientParam(FormListPlugin.MODE_TYPE, param.get(FormListPlugin.PARAM_MODEL_TYPE));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches a toolbar button to its action by key.
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Lowercasing with Locale.ENGLISH keeps the match independent of the server's default
        // locale, so a key like "btnNewForm" still reaches its case.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)){
            case "btnnewform":
                newForm();
                break;
            case "btnaddprinttemplate":
                addNewPrintTemplate();
                break;
            case "btnopen":
                openForm();
                break;
            case "btnimp":
                impForm();
                break;
            case "btnexp":
                expForm();
                break;
            case "btndel":
                delForm();
                break;
            case "btnlist":
                listForm();
                break;
            case "btnmoblist":
                previewMobList();
                break;
            case "btnrefresh":
                refresh();
                break;
            case "btnsvn":
                listSVNForm();
                break;
            case "btnmodel":
                listDomainModelType();
                break;
            case "btntest":
                photos();
                break;
            case "btnexpdata":
                expFormData();
                break;
            case "btnimpdata":
                impFormData();
                break;
            case "btncheckindata":
                checkInFormData();
                break;
            case "btnunittest":
                unitTest();
                break;
            case "btnutrelease":
                unitTestRelease();
                break;
            case "btnresetparent":
                resetParent();
                break;
        }
    }

    /**
     * Exports the data records of the selected base data or bill forms to the subsystem's library
     * path, one operater per form.
     */
    private void expFormData(){
        //获取选中的单据，基础资料或单据，可以是1个或多个
        List<Map<String, String>> sel = this.getMulSelector();
        if(sel !=null && !sel.isEmpty()){
            //如果不是基础资料或单据，不让导出数据
            for (Map<String, String> map: sel) {
                // Type check runs over all rows before anything is written, so one row that is not
                // BaseFormModel or BillFormModel (case ignored) cancels the whole export.
                if(!map.get(FormListPlugin.MODE_TYPE).equalsIgnoreCase("BaseFormModel")&&
                        !map.get(FormListPlugin.MODE_TYPE).equalsIgnoreCase("BillFormModel")){
                    this.getView().showTipNotification(ResManager.loadKDString("只支持导出基础资料或单据的数据",
                            "FormListPlugin_1", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
            // Collecting subsystems in a set allows duplicates: three rows from the same subsystem
            // give a set of size 1 and pass.
            HashSet<String> subSystemList = new HashSet<>();
            for (Map<String, String> map: sel) {
                subSystemList.add(map.get(FormListPlugin.PARAM_SUBSYSTEM));
            }
            if(subSystemList.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("同时导出的不能是多个子系统。",
                        "FormListPlugin_2", BOS_DESIGNER_PLUGIN));
                return;
            }
            // The set holds exactly one element here, because the selection is non-empty and
            // larger sets returned above.
            String subFNumber = subSystemList.iterator().next();
            LibAddress libAddress = this.checkAddress(subFNumber);
            if (libAddress == null) {
                this.getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。",
                        "FormListPlugin_8", BOS_DESIGNER_PLUGIN));
                return;
            } else if (StringUtils.isEmpty(libAddress.getLibAddress())) {
                this.getView().showTipNotification(ResManager.loadKDString("导出路径设置不正确，请检查",
                        "FormListPlugin_3", BOS_DESIGNER_PLUGIN));
                return;
            }
            List<String> messageList=new ArrayList<>(10);
            // The loop stops at the first form that reports an error, so later forms are not
            // exported. With three forms where the second fails, the messages are the first form's
            // file list and the second's error.
            for(Map<String, String> map: sel){
                IDataSetOperater dbOperator = new AbstractDataSetOperater(map.get(FNUMBER));
                //导出基础资料或单据数据。
                Map<String, Object> retMap =  dbOperator.expBaseData(libAddress.getLibAddress());
                // the operater answers the files written ("flist") and, when it fails, "error"
                messageList.add(retMap.get("error") != null ? retMap.get("error").toString() : StringUtils.join(((List<String>) retMap.get("flist")).toArray(new String[0]), "\r\n"));
                if(retMap.get("error") != null){
                    break;
                }
            }

            // All per-form messages are shown in one tip, one per line.
            this.getView().showTipNotification(StringUtils.join(messageList.toArray(new String[0]), "\r\n"));

        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有选择要导出数据的表单",
                    "FormListPlugin_0", BOS_DESIGNER_PLUGIN));
        }

    }

    /**
     * Reuses the metadata import dialog with a flag telling it to import base data; its result
     * returns through NEW_FORM_CALLBACK, like impForm.
     */
    private void impFormData(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_impmeta");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, FormListPlugin.NEW_FORM_CALLBACK);
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("isCallBaseDataImpAndExp", true);
        this.getView().showForm(parameter);

    }

    /**
     * Commits the data of the selected base data or bill forms to SVN after the same type,
     * single-subsystem and address checks as expFormData.
     */
    private void checkInFormData(){
        //获取选中的单据，基础资料或单据，可以是1个或多个
        List<Map<String, String>> sel = this.getMulSelector();
        if(sel !=null && !sel.isEmpty()){
            //如果不是基础资料或单据，不让签入数据
            for (Map<String, String> map: sel) {
                if(!map.get(FormListPlugin.MODE_TYPE).equalsIgnoreCase("BaseFormModel")&&
                        !map.get(FormListPlugin.MODE_TYPE).equalsIgnoreCase("BillFormModel")){
                    this.getView().showTipNotification(ResManager.loadKDString("只支持签入基础资料或单据的数据",
                            "FormListPlugin_5", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
            HashSet<String> subSystemList = new HashSet<>();
            for (Map<String, String> map: sel) {
                subSystemList.add(map.get(FormListPlugin.PARAM_SUBSYSTEM));
            }
            if(subSystemList.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("同时签入数据的表单不能是多个子系统。",
                        "FormListPlugin_6", BOS_DESIGNER_PLUGIN));
                return;
            }
            String subFNumber = subSystemList.iterator().next();
            LibAddress libAddress = this.checkAddress(subFNumber);
            if (libAddress == null) {
                this.getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。",
                        "FormListPlugin_8", BOS_DESIGNER_PLUGIN));
                return;
            } else if (StringUtils.isEmpty(libAddress.getLibAddress())) {
                this.getView().showTipNotification(ResManager.loadKDString("导出路径设置不正确，请检查",
                        "FormListPlugin_3", BOS_DESIGNER_PLUGIN));
                return;
            }
            // One message per form: its error, its notification or a success line naming its
            // number.
            List<String> messageList=new ArrayList<>(10);
            for(Map<String, String> map: sel){
                String number = (String) map.get(FNUMBER);
                IDataSetOperater dbOperator = new AbstractDataSetOperater(number);
                //签入基础资料或单据数据。
                Map<String, Object> retMap =  dbOperator.commitBaseDataToSvn();
                // the operater answers "error" when it fails, else nothing or a "notification" (no changes)
                messageList.add(retMap.get("error") != null ? retMap.get("error").toString() : retMap.get("notification") != null ? retMap.get("notification").toString()
                        : String.format(ResManager.loadKDString("%s签入成功。", "FormListPlugin_14", BOS_DESIGNER_PLUGIN), number));
                // A retcode of "-2" (the operater gives none) would mean the SVN user is not logged in: the login dialog opens,
                // and when it closes with data, the LOGIN_CALLBACK branch reruns listSVNForm, not this method.
                if("-2".equals(retMap.get("retcode"))){
                    //未登录svn
                    this.showLoginForm(retMap.get("subsystem").toString());
                    return;
                }
            }

            // Reached only when no form asked for login; all messages are shown together, one per
            // line.
            this.getView().showTipNotification(StringUtils.join(messageList.toArray(new String[0]), "\r\n"));

        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有选择要签入数据的表单",
                    "FormListPlugin_4", BOS_DESIGNER_PLUGIN));
        }

    }


    /**
     * Opens the unit test page as a new tab inside the main tab container.
     */
    private void unitTest(){
        // 单元测试
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "ide_unit_test");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey(FormListPlugin.TAB_AP);
        this.getView().showForm(showParameter);
    }
    /**
     * Opens the standard list page ("bos_list") over the unit test detail form, in the main tab
     * container.
     */
    private void unitTestRelease(){
        // 单元发布
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ide_unit_test_detail");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey(FormListPlugin.TAB_AP);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the domain model type page as a modal dialog, with no callback.
     */
    private void listDomainModelType(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_domainmodeltype");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Resolves the library address of a subsystem. Returns it only when the subsystem exists and
     * its address is non-empty; otherwise returns null.
     */
    private LibAddress checkAddress(String subFNumber) {
        LibAddress libAddress = MetadataUtil.getLibAddress(subFNumber);
        // err is true only when the subsystem was found but has an empty address; a subsystem that
        // is not found skips this block and returns null at the end.
        boolean err = libAddress != null && StringUtils.isEmpty(libAddress.getLibAddress());
        if(err){
            //选择库路径的界面已停用，直接提示错误
            boolean ide_svn_choselibIsDeprecated = true;
            // The flag is set true just above, so an empty address always ends here with an error
            // notification and null, and the caller then adds its own "subsystem does not exist"
            // tip.
            if(ide_svn_choselibIsDeprecated){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("checkAddress %s 失败，getLibAddress 为空","FormListPlugin_7", BOS_DESIGNER_PLUGIN), subFNumber));
                return null;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ide_svn_choselib");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(FormListPlugin.SUB_FNUMBER, subFNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, SET_ADDRESS_CALLBACK));
            this.getView().showForm(parameter);
            //先返回null，让用户再执行签入
            return null;
        }
        return libAddress;
    }

    /**
     * Opens the SVN login dialog for a subsystem; when it closes with data, closedCallBack reruns
     * listSVNForm.
     */
    private void showLoginForm(String subFNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_svn_login");
        parameter.setCustomParam("subsystem", subFNumber);
        parameter.setCloseCallBack(new CloseCallBack(this, LOGIN_CALLBACK));
        this.getView().showForm(parameter);
    }
    /**
     * Checks the selected forms' metadata into SVN: authorize, check out the files, export each
     * form, gather the export paths, then commit them in one batch.
     */
    private void listSVNForm(){
        //获取选中的form
        List<Map<String, String>> sel = this.getMulSelector();
        if(sel !=null && !sel.isEmpty()){
            //签入的form是否在同一个子系统
            HashSet<String> subSystemList = new HashSet<>();
            for (Map<String, String> map: sel) {
                subSystemList.add(map.get(FormListPlugin.PARAM_SUBSYSTEM));
            }
            // All selected forms must belong to one subsystem, because login, check-out and commit
            // all run against a single subsystem.
            if(subSystemList.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("同时签入的元数据不能是多个子系统。",
                        "FormListPlugin_10", BOS_DESIGNER_PLUGIN));
                return;
            }
            String subFNumber = subSystemList.iterator().next();

            LibAddress libAddress = this.checkAddress(subFNumber);
            if (libAddress == null) {
                this.getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。",
                        "FormListPlugin_8", BOS_DESIGNER_PLUGIN));
                return;
            }

            // The same operationInfo collects authorization and check-out results; it is later
            // replaced by each export's result.
            MetadataUtil metadataUtil = new MetadataUtil();
            //登录后的文件进行签出、修改、保存、签入
            OperationInfo operationInfo = new OperationInfo();
            //先校验登录是否成功
            boolean flag = metadataUtil.authorize(subFNumber, operationInfo);
            // A failed login opens the login dialog when the message is empty or equals the
            // localized "wrong user name or password" text; any other message is only shown.
            // Because the comparison uses the loaded resource text, the wording must stay in step
            // with what MetadataUtil reports.
            if(!flag){
                if(operationInfo.getErrorMessageString().equals(ResManager.loadKDString("用户名密码错误","FormListPlugin_11", BOS_DESIGNER_PLUGIN))
                        || StringUtils.isEmpty(operationInfo.getErrorMessageString())){
                    showLoginForm(subFNumber);
                }else{
                    this.getView().showTipNotification(operationInfo.getErrorMessageString());
                }
                return;
            }
            List<String> fileList = new ArrayList<>(10);
            //SVN 锁定元数据文件
            List<String> numberList = new ArrayList<>(10);
            for(Map<String, String> map: sel){
                String fNumber = map.get(FormListPlugin.FNUMBER);
                numberList.add(fNumber);
            }
            // All selected form numbers are checked out in one call before any export, so the
            // export below writes into files already locked.
            metadataUtil.checkOutFiles(subFNumber,libAddress, numberList.toArray(new String[0]), operationInfo);
            for(Map<String, String> map: sel){
                String fNumber = (String) map.get(FormListPlugin.FNUMBER);
                String fid = (String) map.get("fid");
                //将元数据导出到配置文件（json，part）中
                operationInfo = metadataUtil.expMetadata(fid, libAddress);
                if(operationInfo != null && !operationInfo.getErrorMessage().isEmpty()){
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("签入失败，失败原因如下:\r\n{0}", "FormListPlugin_12", BOS_DESIGNER_PLUGIN), operationInfo.getErrorMessageString()));
                    return;
                }
                //收集需要提交到svn的文件路径
                List<String> thisFileList = metadataUtil.getExePath(fNumber, libAddress);
                // Paths from every form are gathered into one list so the commit below is a single
                // batch.
                fileList.addAll(thisFileList);
            }
            // An empty path list means no local files were produced, which is reported as a
            // failure.
            if(!fileList.isEmpty()){
                operationInfo=metadataUtil.commitToSVN(fileList, subFNumber, libAddress);
                if(!operationInfo.getErrorMessage().isEmpty()){
                    // An authentication message from the commit opens the login dialog, and the
                    // check-in restarts from the beginning after login.
                    if(operationInfo.getErrorMessageString().contains("Authentication required for ")){
                        showLoginForm(subFNumber);
                        return;
                    }
                    //批量提交失败，显示错误原因
                    String errMsg = "";
                    // With no committed paths only the reason is shown; otherwise the files that
                    // were committed are listed before the reason.
                    if(operationInfo.getFilePath().isEmpty()){
                        errMsg = MessageFormat.format(ResManager.loadKDString("签入失败，失败原因如下:\r\n{0}", "FormListPlugin_12", BOS_DESIGNER_PLUGIN), operationInfo.getErrorMessageString());
                    }else{
                        errMsg = MessageFormat.format(ResManager.loadKDString("签入失败\r\n签入成功有文件有：\r\n{0}\r\n失败原因如下:\r\n{1}", "FormListPlugin_13", BOS_DESIGNER_PLUGIN),operationInfo.getFilePathString(), operationInfo.getErrorMessageString());
                    }
                    this.getView().showErrorNotification(errMsg);
                }else{
                    // The success message names all form numbers joined by commas, for example
                    // "a,b".
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s签入成功。", "FormListPlugin_14", BOS_DESIGNER_PLUGIN), String.join(",", numberList.toArray(new String[]{}))));
                }

            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("签入失败，没有需要签入的本地文件。", "FormListPlugin_15", BOS_DESIGNER_PLUGIN));
            }

        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有选择签入的元数据。",
                    "FormListPlugin_9", BOS_DESIGNER_PLUGIN));
        }

    }

    /**
     * Sends the focused row's map to the new print template dialog as "selectRow"; the dialog's
     * returned map opens a designer through NEW_LAYOUT_CALLBACK.
     */
    private void addNewPrintTemplate(){
        Map<String, String> sel = this.getCurrentSelector();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_newprinttemplate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, NEW_LAYOUT_CALLBACK);
        parameter.setCustomParam("selectRow", sel);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the metadata import dialog; an imported form opens in the designer through
     * NEW_FORM_CALLBACK.
     */
    private void impForm(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_impmeta");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, NEW_FORM_CALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }


    /**
     * Exports the selected forms' metadata to the subsystem's library path.
     */
    private void expForm(){
        List<Map<String, String>> sel = this.getMulSelector();
        if(sel == null || sel.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有选择要导出的元数据。",
                    "FormListPlugin_17", BOS_DESIGNER_PLUGIN));
            return;
        }
        //如果不同子系统，不让导出
        HashSet<String> subSystemList = new HashSet<>();
        for (Map<String, String> map: sel) {
            subSystemList.add(map.get(FormListPlugin.PARAM_SUBSYSTEM));
        }
        if(subSystemList.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("同时导出的元数据不能是多个子系统。",
                    "FormListPlugin_16", BOS_DESIGNER_PLUGIN));
            return;
        }
        String subFNumber = subSystemList.iterator().next();

        LibAddress libAddress = this.checkAddress(subFNumber);
        if (libAddress == null) {
            this.getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。",
                    "FormListPlugin_8", BOS_DESIGNER_PLUGIN));
            return;
        } else if (StringUtils.isEmpty(libAddress.getLibAddress())) {
            this.getView().showTipNotification(ResManager.loadKDString("导出路径设置不正确，请检查",
                    FORM_LIST_PLUGIN_3, BOS_DESIGNER_PLUGIN));
            return;
        }
        // Unlike listSVNForm, export does not stop at a failing form: every form is tried and all
        // file paths and errors are gathered.
        MetadataUtil metadataUtil = new MetadataUtil();
        if(sel !=null && !sel.isEmpty()){
            //批量导出方法
            List<String> fileList = new ArrayList<>();
            List<String> messageList = new ArrayList<>();
            for (Map<String, String> map : sel) {
                String fid = (String) map.get("fid");
                OperationInfo operationInfo=metadataUtil.expMetadata(fid, libAddress);
                // A null result adds neither files nor errors.
                if(operationInfo != null) {
                    messageList.addAll(operationInfo.getErrorMessage());
                    fileList.addAll(operationInfo.getFilePath());
                }
            }
            String filePathString = StringUtils.join(fileList.toArray(new String[0]), "\r\n");
            String errorMessageString = StringUtils.join(messageList.toArray(new String[0]), "\r\n");
            // Success requires no error from any form. Two forms where one fails show the error
            // notification, listing the files of both and the one error.
            if(messageList.isEmpty()) {
                this.getView().showSuccessNotification(MessageFormat.format(ResManager.loadKDString("导出成功,导出文件列表：\r\n{0}", "FormListPlugin_18", BOS_DESIGNER_PLUGIN), filePathString));
            } else {
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("导出失败，导出成功有文件有：\r\n{0},失败原因如下:\r\n{1}", "FormListPlugin_19", BOS_DESIGNER_PLUGIN), filePathString, errorMessageString));
            }

        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有选择要导出的元数据。",
                    "FormListPlugin_17", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * Asks for confirmation before deleting the focused form; the delete itself happens in
     * closedCallBack only when the dialog returns "ok".
     */
    private void delForm(){
        Map<String, String> sel = this.getCurrentSelector();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_confirmdlg");
        parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定要删除%s吗？",
                "FormListPlugin_25", BOS_DESIGNER_PLUGIN), sel.get(FormListPlugin.PARAM_NAME)));
        parameter.setCloseCallBack(new CloseCallBack(this, "delForm"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the runtime list of the focused form: a client URL for mobile lists, otherwise a list
     * page bound to the form's entity.
     */
    private void listForm(){
        //预览的时候检测下
        Map<String, String> sel = this.getCurrentSelector();
        // Widget and dynamic forms have no list, so preview stops here. Without a focused row the
        // model type is null and a message is shown instead.
        if(sel.get(FormListPlugin.PARAM_MODEL_TYPE) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要预览的表单。",
                    "FormListPlugin_26", BOS_DESIGNER_PLUGIN));
            return;
        }
        if(sel.get(FormListPlugin.PARAM_MODEL_TYPE).equalsIgnoreCase("WidgetFormModel")
                ||sel.get(FormListPlugin.PARAM_MODEL_TYPE).equalsIgnoreCase("DynamicFormModel") ){
            this.getView().showTipNotification(ResManager.loadKDString("动态表单不存在列表。",
                    "FormListPlugin_22", BOS_DESIGNER_PLUGIN));
            return;
        }
        String id = sel.get(FormListPlugin.PARAM_ID);
        String entityId = sel.get("entityId");
        String modelType = sel.get(FormListPlugin.PARAM_MODEL_TYPE);
        // Number and entity number are looked up from the stored ids rather than taken from the
        // row.
        String number = DesignerData.getNumberById(id);
        String entityNumber = DesignerData.getEntityNumberById(entityId);
        // This comparison is exact and case-sensitive, while the widget and dynamic checks above
        // ignore case.
        if("MobileListModel".equals(modelType)){
            //手机列表
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            //移动端列表地址：#/dform?formId=xxx
            String mobileListURL= "#/dform?formId="+number;
            // The client navigates to the hash URL; a form number "abc" gives
            // "#/dform?formId=abc".
            proxy.addAction("openUrl", mobileListURL);

        }else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityNumber);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey(FormListPlugin.TAB_AP);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Opens the mobile preview page in a new window for the focused form's number.
     */
    private void previewMobList(){
        String tempNumber;
        //预览的时候检测下
        Map<String, String> sel = this.getCurrentSelector();
        // The literal comes first, so a null model type, as with no focused row, compares false
        // instead of throwing.
        if("WidgetFormModel".equalsIgnoreCase(sel.get(FormListPlugin.PARAM_MODEL_TYPE))
                ||("DynamicFormModel".equalsIgnoreCase(sel.get(FormListPlugin.PARAM_MODEL_TYPE))) ){
            this.getView().showTipNotification(ResManager.loadKDString("动态表单不存在列表。",
                    "FormListPlugin_22", BOS_DESIGNER_PLUGIN));
            return;
        }
        String id = sel.get(FormListPlugin.PARAM_ID);
        tempNumber = DesignerData.getNumberById(id);
        Map<String, Object> para = new HashMap<>();
        // The preview page is always bos_mobilepreview. The selected form's number and the
        // "MobileListModel" type go along as custom parameters.
        String number = BOS_MOBILEPREVIEW;
        para.put("formId", number);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam(FormListPlugin.PARAM_NUMBER, tempNumber);
        showParameter.setCustomParam(FormListPlugin.PARAM_MODEL_TYPE, "MobileListModel");
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setClientParam("preview", "true");
        this.getView().showForm(showParameter);
    }

    /**
     * Only shows an information message; no designer is opened from this list. Double-clicking a
     * row leads here too.
     */
    private void openForm(){
        this.getView().showMessage(ResManager.loadKDString("因分库分表必须指定应用，此处打开后保存元数据可能不正确，修改元数据请进入开发者平台打开。",
                "FormListPlugin_23", BOS_DESIGNER_PLUGIN), MessageTypes.Default,new ConfirmCallBackListener());

    }

    /**
     * 取选择器上当前选中行的数据
     */
    private Map<String, String> getCurrentSelector() {
        // Reads the focused row into a map; with no focused row the map is empty, and every get on
        // it returns null.
        Map<String, String> sel = new HashMap<>();
        AbstractGrid grid = this.getView().getControl(FormListPlugin.FORM_LIST);
        // The focus row is the one the cursor is on, which can differ from the checked rows that
        // getMulSelector reads.
        int row = grid.getEntryState().getFocusRow();
        if (row >= 0) {
            sel.put(FormListPlugin.PARAM_ID, (String) this.getModel().getValue(FormListPlugin.PARAM_ID, row));
            sel.put(FormListPlugin.PARAM_MODEL_TYPE, (String) this.getModel().getValue(FormListPlugin.PARAM_MODEL_TYPE, row));
            sel.put("entityId", (String) this.getModel().getValue(FormListPlugin.PARAM_ENTITY_ID, row));
            sel.put(FormListPlugin.PARAM_NUMBER, (String) this.getModel().getValue(FormListPlugin.PARAM_NUMBER, row));
            sel.put(FormListPlugin.PARAM_NAME, (String) this.getModel().getValue(FormListPlugin.PARAM_NAME, row));
            sel.put(FormListPlugin.PARAM_SYBSYSID, (String) this.getModel().getValue(FormListPlugin.PARAM_SYBSYSID, row));
            // The subsystem is stored under SUB_FNUMBER here, whereas getMulSelector stores it
            // under PARAM_SUBSYSTEM.
            sel.put(FormListPlugin.SUB_FNUMBER, (String) this.getModel().getValue(FormListPlugin.PARAM_SUBSYSTEM, row));

        }
        return sel;
    }


    /**
     * Builds one map per checked row, in the order the grid returns them; no checked rows give an
     * empty list, never null.
     */
    private List<Map<String, String>> getMulSelector() {
        AbstractGrid grid = this.getView().getControl(FormListPlugin.FORM_LIST);
        int[] row = grid.getEntryState().getSelectedRows();
        List<Map<String, String>> list = new ArrayList<>(10);
        for(int i=0;i<row.length;i++){
            Map<String, String> sel = new HashMap<>();
            sel.put("fid", (String) this.getModel().getValue(FormListPlugin.PARAM_ID, row[i]));
            sel.put(FormListPlugin.MODE_TYPE, (String) this.getModel().getValue(FormListPlugin.PARAM_MODEL_TYPE, row[i]));
            sel.put(FormListPlugin.PARAM_ENTITY_ID, (String) this.getModel().getValue(FormListPlugin.PARAM_ENTITY_ID, row[i]));
            sel.put(FormListPlugin.FNUMBER, (String) this.getModel().getValue(FormListPlugin.PARAM_NUMBER, row[i]));
            // A null subsystem is replaced with "Bos", so rows without one all count as the same
            // subsystem in the single-subsystem checks.
            sel.put(FormListPlugin.PARAM_SUBSYSTEM, (String) this.getModel().getValue(FormListPlugin.PARAM_SUBSYSTEM, row[i])==null?"Bos":(String) this.getModel().getValue(FormListPlugin.PARAM_SUBSYSTEM, row[i]));
            list.add(sel);
        }
        return  list;
    }

    /**
     * Opens the new form dialog; the form it creates opens in the designer through
     * NEW_FORM_CALLBACK.
     */
    private void newForm(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_newform");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, NEW_FORM_CALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }


    /**
     * Double-clicking a row behaves like the open button.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        this.openForm();
    }

    /**
     * Asks the client to run its "photos" action, passing this page's id so the client can target
     * this page.
     */
    private void photos(){
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> arg = new HashMap<String, Object>();
        arg.put("pageId", this.getView().getPageId());
        proxy.addAction("photos", arg);

    }


    /**
     * First step of reassigning the focused form's parent: opens a form selector limited to the
     * same model type. Nothing happens when no row is focused.
     */
    private void resetParent() {
        Map<String, String> sel = this.getCurrentSelector();
        String modelType = sel.get(FormListPlugin.PARAM_MODEL_TYPE);
        if (modelType != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_formselector");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(FormListPlugin.MODE_TYPE, modelType);
            CloseCallBack closeCallBack = new CloseCallBack(this, "resetparentback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Second step, run from closedCallBack: applies the chosen parent id to the form focused at
     * that time.
     */
    private void resetParent(String newParentId) {
        // The focus is read again here, so moving it while the selector is open changes which form
        // is updated.
        Map<String, String> sel = this.getCurrentSelector();
        String id = sel.get(FormListPlugin.PARAM_ID);
        MetadataExtends.resetParent(id,newParentId);
        this.getView().showTipNotification(ResManager.loadKDString("重新指定父表单成功",
                "FormListPlugin_24", BOS_DESIGNER_PLUGIN));
    }

}
