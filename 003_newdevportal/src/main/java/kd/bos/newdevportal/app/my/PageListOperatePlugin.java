/*
 * Drives the page list of one application in the developer portal: it decides which toolbar items
 * show for the selected row, dispatches toolbar clicks, button clicks and operation-column
 * actions, and reacts when the resulting dialogs close. Most actions follow the same two-step
 * path. An action stores the ids it needs in the page cache and opens a modal form or confirm box
 * with a callback id. Later, closedCallBack or confirmCallBack routes on that id to a handler that
 * reads the cache back, does the work and re-renders the tree grid. Git work is handed to
 * GitPagePluginProxy and SVN work to SvnOperationUtil, and in a production environment the guard
 * in click and itemClick rejects any key listed in editOp.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.PageType;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitPagePluginProxy;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.bean.EntityFormInfo;
import kd.bos.newdevportal.page.BizObjectLayoutPageUtils;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * Registers itself as the row-click listener of the tree grid, so entryRowClick runs on every row
 * selection and re-evaluates toolbar visibility for that row.
 */
public class PageListOperatePlugin extends AppPageListPlugin implements RowClickEventListener {

    /**
     * Used by saveMetadataToRepository and writeLog, which log failures and carry on instead of
     * letting the exception reach the callback that called them.
     */
    private static final Log log = LogFactory.getLog(PageListOperatePlugin.class);
    // 新增
    protected static final String Key_BtnNew = "barnew";
    // 基于业务对象模板新增
    protected static final String Key_BtnBizTplNew = "barnewbiztpl";
    // 导出
    protected static final String Key_BtnExport = "btnexport";
    // 导入
    protected static final String Key_BtnImport = "btnimport";
    /**
     * Registered through addClickListeners in initialize, so it reaches click rather than
     * itemClick; it is also listed in editOp and therefore blocked in production.
     */
    protected static final String Key_BtnImportPage = "btnimportpage";
    // 删除
    protected static final String Key_BtnDel = "btndelete";
    // 继承
    protected static final String Key_BtnInherit = "btninherit";
    // 扩展
    protected static final String Key_BtnExtend = "btnextend";
    // 迁移
    protected static final String Key_BtnMove = "btnmove";
    // 指定代码管理方式
    protected static final String Key_BtnCodeManage = "btncodemanage";
    // 清除AppFunction缓存
    protected static final String Key_BtnClearAppFuncCache = "btnclearappfunccache";
    // 刷新
    protected static final String Key_BtnRefresh = "barrefresh";
    // 启用-禁用
    private static final String KEY_BTN_ENABLED = "btnenabled";
    /**
     * Holds the same value as KEY_BtnDisEabled; itemClick matches the toolbar key against the
     * KEY_BtnEabled/KEY_BtnDisEabled pair.
     */
    private static final String KEY_BTN_DISENABLED = "btndisenabled";

    /**
     * Confirm-box callback id for disabling a form; confirmCallBack sends it and
     * ENABLEFORMCALLBACK to one handler, which tells them apart by id to choose the new enabled
     * value.
     */
    private static final String FORBIDDEN_FORM_CALLBACK = "forbiddenFormCallBack";
    /**
     * Confirm-box callback id for enabling a form, set by publishForm when publish is false.
     */
    private static final String ENABLEFORMCALLBACK = "enableFormCallBack";
    /**
     * Camel-case key, distinct from KEY_BIZAPPID ("bizappid"); the page cache treats them as two
     * separate entries, e.g. importPage writes this one while deleteUnitConfirm writes the
     * lower-case one.
     */
    private static final String KEY_BIZ_APPID = "bizAppId";
    // 启用-禁用
    private static final String KEY_BtnEabled = "btnenabled";
    /**
     * These two keys are what itemClick compares against; enabled maps to publishForm(info, false)
     * and disabled to publishForm(info, true).
     */
    private static final String KEY_BtnDisEabled = "btndisenabled";
    // 修改功能分组
    private static final String KEY_BTN_EDIT_FUNC = "btneditfunc";
    // 新增功能分组
    private static final String KEY_BTN_NEW_FUNC = "btnnewfunc";
    // 删除功能分组
    private static final String KEY_BTN_DEL_FUNC = "btndelfunc";

    // SVN配置
    private static final String SVNDIFF = "svndiff";
    /**
     * The SVN keys split into two groups in svnOperate: diff and log run straight away, while
     * lock, unlock, delete, clean and revert go through a confirmation first.
     */
    private static final String SVNLOCK = "svnlock";
    private static final String SVNUNLOCK = "svnunlock";
    private static final String SVNDELETE = "svndelete";
    private static final String SVNLOG = "svnlog";
    private static final String SVNCLEAN = "svnclean";
    private static final String SVNREVERT = "svnrevert";
    /**
     * Toolbar group keys; pageBarItemManager toggles the whole SVN and Git groups by these keys
     * when the selected form is not one the current ISV may version.
     */
    private static final String KEY_SVNOPERATE = "svnoperate";
    private static final String KEY_GITOPERATE = "gitoperate";

    /**
     * Keys for custom parameters and cache entries; FORMID ("formid") is both the grid field read
     * by getSelectForm and the cache key shared by deletePageConfirm and handlePageDeleteCallBack.
     */
    private static final String FORMNAME = "formname";
    private static final String FORMID = "formid";
    private static final String MODELTYPE = "modeltype";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String PAGENUMBER = "pagenumber";
    private static final String KEY_BIZFORMID = "bizformid";
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_BIZENTITYID = "bizentityid";

    /**
     * Filter keys that publishForm always caches as empty strings; the enable handler forwards
     * them to its argument object only when all three are non-blank.
     */
    private static final String DEVICEFILTER = "devicefilter";
    private static final String MODELTYPEFILTER = "modeltypefilter";
    private static final String PAGEATTRIBUTEFILTER = "pageattributefilter";
    private static final String DEVICEGROUP = "deviceGroup";
    private static final String PAGEITEMPAGEGROUP = "pageItemPageGroup";
    private static final String SORTBIZPAGEGROUP = "SortBizPageGroup";

    /**
     * Cache key read by handleSvnCheckInCallback for the id of the item being checked in.
     */
    private static final String BIZID = "bizid";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ENABLED = "enabled";
    // 当前选中的功能分组节点
    private static final String CACHE_ID_CURR_NODE = "currnode";
    /**
     * Key of the tree grid entity; getSelectForm, collectPage and the row-click listener all work
     * on this entry.
     */
    private static final String KEY_TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String KEY_NUMBER = "number";
    // 页面类型
    protected static final String PAGETYPE = "PAGE_TYPE";

    private static final String BIZUNITID = "bizunitid";
    private static final String BIZAPPID = "bizappid";
    /**
     * Status passed to openUnitEditWindow for a new function group; the edit case is compared
     * against the literal "EDIT".
     */
    private static final String ADDNEW = "ADDNEW";
    /**
     * Close-callback id shared by the new and edit function-group windows, so closedCallBack
     * handles both by clearing the app cache and refreshing the tree.
     */
    private static final String UNITWINDOWCLOSE = "unitWindowClose";

    private static final String BIZPAGEID = "bizpageid";
    /**
     * Cache key for the collection flag; deletePageConfirm always stores "", which Boolean.valueOf
     * turns into false in handlePageDeleteCallBack.
     */
    private static final String IS_COLLECTION = "isCollection";
    private static final String BIZAPP = "bizapp";
    /**
     * Close-callback id of the extension form; handleRefreshCallback compares the action id with
     * it to decide whether to write a form-design log.
     */
    private static final String KEY_EXTEND_PAGE_WINDOWCLOSE = "extendPageWindowClose";
    /**
     * Custom-parameter key under which createPage and showSelectExtendList pass the function group
     * to the opened form.
     */
    private static final String BIZ_UNIT_ID = "fungroup";
    private static final String SVNMSG = "svnmsg";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String ISCHECKED = "ischecked";
    private static final String USERNAME = "username";
    private static final String P = "password";
    /**
     * Page-cache key under which handleSvnLoginCallback stores the session id when the user asked
     * to be remembered; svnOperate reads it so a later operation can reuse that session.
     */
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String SVN_SESSIONID = "svnSessionId";
    // git控制参数
    private static final String GITMSG = "gitmsg";
    private static final String GITOPERATEKEY = "gitoperatekey";
    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String KEY_GITURL = "giturl";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String PROJECTURL = "projecturl";
    /**
     * Git counterpart of SVN_SESSIONID: handleGitLoginCallback writes it when remember is checked,
     * and gitOperate and saveMetadataToRepository read it.
     */
    private static final String GIT_SESSIONID = "gitSessionId";
    /**
     * Action name handed to GitPagePluginProxy.invoke by gitOperate.
     */
    private static final String GIT_OPERATE = "gitOperate";
    /**
     * These ids serve both as close or confirm callback ids and as the action names forwarded to
     * GitPagePluginProxy, so one string connects the dialog to the proxy action.
     */
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_PULL_UPDATEMETA_CALL_BACK = "gitPullUpdateMetaCallBack";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this plugin except the
     * inherit caption.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    // 表单元数据实体标识
    protected static final String EntityId_Form = "bos_formmeta";
    // 应用实体标识
    protected static final String EntityId_App = "bos_devportal_bizapp";
    // 业务云实体标识
    protected static final String EntityId_Cloud = "bos_devportal_bizcloud";
    // 用户表实体标识
    protected static final String EntityId_User = "bos_user";
    // 功能分组与业务模型单据参照关系实体
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    // 快捷方式实体
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    /**
     * Form ids of the guide dialogs; only FORMID_EXTEND_GUIDE and FORMID_INHERIT_GUIDE are opened
     * directly in this plugin.
     */
    private static final String FORMID_CREATE_GUIDE = "bos_devpn_crebusobj";
    private static final String FORMID_CREATE_BIZTPL = "bos_devpn_inheritbustpl";
    private static final String FORMID_EXTEND_GUIDE = "bos_devpn_extguide";
    private static final String FORMID_INHERIT_GUIDE = "bos_devpn_inheritobj";

    /**
     * Keys that change metadata; click and itemClick check this list together with
     * EnvTypeHelper.isProductEnv before any dispatch, and beforeDoOperation does not consult it.
     * "commit" and "log" are absent, so those Git keys pass the guard.
     */
    private static List<String> editOp = new ArrayList<>(10);
    static {
        editOp.add(Key_BtnNew);
        editOp.add(Key_BtnBizTplNew);
        editOp.add(Key_BtnImport);
        editOp.add(Key_BtnImportPage);
        editOp.add(Key_BtnMove);
        editOp.add(Key_BtnExtend);
        editOp.add(Key_BtnInherit);
        editOp.add(Key_BtnDel);
        editOp.add(Key_BtnCodeManage);
        editOp.add(SVNREVERT);
        editOp.add(SVNDELETE);
        editOp.add(SVNLOCK);
        editOp.add(SVNUNLOCK);
        editOp.add(SVNCLEAN);
        editOp.add("push");
        editOp.add("pull");
        editOp.add("revert");
        editOp.add(KEY_BTN_EDIT_FUNC);
        editOp.add(KEY_BTN_NEW_FUNC);
        editOp.add(KEY_BTN_DEL_FUNC);
        // 新增向导
        editOp.add("newguide");
        // 扩展基表/业务对象
        editOp.add("extendguide");
    }


    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // The base class initialises first; the listeners below are added on top of what it
        // registers.
        super.initialize();
        // 添加菜单栏点击事件
        addItemClickListeners("tbar_main1", "tbar_main");
        // 行点击
        EntryGrid treeGrid = getView().getControl(KEY_TREE_ENTRY_ENTITY);
        // Every row click then reaches entryRowClick, which recomputes toolbar visibility for the
        // new row.
        treeGrid.addRowClickListener(this);
        // These keys arrive through click, not itemClick, which is why click has its own
        // production guard and switch.
        this.addClickListeners(KEY_BTN_EDIT_FUNC, KEY_BTN_NEW_FUNC, KEY_BTN_DEL_FUNC,
                "newguide", "extendguide", Key_BtnImportPage);
    }

    /**
     * 获取当前选中行
     *
     * @return
     */
    private DynamicFormInfo getSelectForm() {
        // A selection counts only if the grid has rows, a current row exists and at least one row
        // is selected; the form id is then taken from the current row, not from selRows.
        int rowCount = getModel().getEntryRowCount(KEY_TREE_ENTRY_ENTITY);
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_TREE_ENTRY_ENTITY);
        EntryGrid grid = (EntryGrid)getView().getControl(KEY_TREE_ENTRY_ENTITY);
        int[] selRows = grid.getSelectRows();
        if (rowCount == 0 || rowIndex < 0 || selRows == null || selRows.length < 1) {
            return null;
        }
        // The grid keeps only the id; the full form info is re-queried on every call, so callers
        // always see current metadata.
        String id = (String)getModel().getValue(FORMID, rowIndex);

        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "=", id));
        // Asks for page 0 with size 1 filtered by id; the result map is keyed by form id, so get
        // returns null when the form no longer exists and callers treat that like no selection.
        final Map<String, DynamicFormInfo> forms = this.queryFormDesignMeta(0, 1, qFilters, "modifydate", "0");
        return forms.get(id);
    }

    /**
     * 初始化绑定完成
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates; the page-type and row state are prepared in afterBindData.
        super.afterCreateNewData(e);
    }

    /**
     * With no app id, or an app that has been deleted, this returns before super.afterBindData, so
     * the base binding is skipped in both cases.
     */
    @Override
    public void afterBindData(EventObject e) {
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        // Loads without the cache flag so a just-deleted app is noticed.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        if (appMeta == null) {
            getView()
                .showErrorNotification(
                    ResManager.loadKDString("应用已删除，请刷新后操作。", "PageListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String devType = appMeta.getDevType();
        // Caches the app's development type under "devtype" before the base binding runs.
        getPageCache().put("devtype", devType);

        super.afterBindData(e);
    }

    /**
     * Makes all ten managed items visible first and then hides those that do not apply; without
     * the reset, items hidden for a previously selected row would stay hidden.
     */
    @Override
    protected void pageBarItemManager(IFormView formView, String formId) {
        formView.setVisible(Boolean.TRUE, "btnexport", "btndelete", "btninherit", "btnextend", "btncodemanage",
            "gitoperate", "svnoperate", "btnmove", "btndisenabled", "btnenabled");
        // get app
        String bizAppId = (String)formView.getFormShowParameter().getCustomParam("bizappId");
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        String appIsv = appMeta.getIsv();
        String devType = appMeta.getDevType();
        // With no ISV info the method stops here and every item stays visible.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo == null) {
            return;
        }
        String isv = isvInfo.getId();
        // Inherit and extend become visible only when the current ISV owns the app, and extend
        // additionally needs dev type "2".
        formView.setVisible(Boolean.FALSE, "btninherit", "btnextend");
        if (isv.equals(appIsv)) {
            formView.setVisible(Boolean.TRUE, "btninherit");
            if ("2".equals(devType)) {
                formView.setVisible(Boolean.TRUE, "btnextend");
            }
        }
        // 若未选中表单，默认全部隐藏
        if (StringUtils.isBlank(formId)) {
            formView.setVisible(Boolean.FALSE, "btnexport", "btndelete", "btncodemanage", "gitoperate", "svnoperate",
                "btnmove", "btndisenabled", "btnenabled");
            return;
        }
        // Loads only the id, number, type and isv fields; type "2" drives the enabled/disabled
        // items and isv decides ownership.
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, EntityId_Form, "id,number,type,isv");
        String type = form.getString("type");
        String formIsv = form.getString("isv");
        // Example: current ISV and form ISV are both the hard-coded vendor id and type is "2", so
        // only move is hidden and enable/disable stay; for any other type enable/disable are
        // hidden, and export too when the app is this ISV's dev type "2".
        if ("kingdee".equals(isv)) {
            if ("kingdee".equals(formIsv)) {
                if ("2".equals(type)) {
                    formView.setVisible(Boolean.FALSE, "btnmove");
                } else {
                    formView.setVisible(Boolean.FALSE, "btndisenabled", "btnenabled");
                    if (isv.equals(appIsv) && "2".equals(devType)) {
                        formView.setVisible(Boolean.FALSE, "btnexport");
                    }
                }
                MyAppUtils.showCodeManager(getView(), bizAppId);
            } else {
                // A form from another ISV: the version-control groups and export are always
                // hidden, plus move for type "2" or enable/disable otherwise.
                if ("2".equals(type)) {
                    formView.setVisible(Boolean.FALSE, "gitoperate", "svnoperate", "btnexport", "btnmove");
                } else {
                    formView.setVisible(Boolean.FALSE, "gitoperate", "svnoperate", "btndisenabled", "btnenabled",
                        "btnexport");
                }
            }
        } else {
            // The current ISV is not the hard-coded vendor but the form is one of its forms: six
            // items are hidden regardless of type.
            if ("kingdee".equals(formIsv)) {
                formView.setVisible(Boolean.FALSE, "gitoperate", "svnoperate", "btndisenabled", "btnenabled",
                    "btnexport", "btnmove");
            } else {
                if (isv.equals(formIsv)) {
                    if ("2".equals(type)) {
                        formView.setVisible(Boolean.FALSE, "btnmove");
                    } else {
                        formView.setVisible(Boolean.FALSE, "btndisenabled", "btnenabled");
                    }
                    MyAppUtils.showCodeManager(getView(), bizAppId);
                } else {
                    // A form of a third ISV: export, move and both version-control groups go, then
                    // enable/disable go for non-"2" types; for type "2" the second call hides move
                    // again.
                    formView.setVisible(Boolean.FALSE, "gitoperate", "svnoperate", "btnexport", "btnmove");
                    if ("2".equals(type)) {
                        formView.setVisible(Boolean.FALSE, "btnmove");
                    } else {
                        formView.setVisible(Boolean.FALSE, "btndisenabled", "btnenabled");
                    }
                }
            }
        }
    }

    /**
     * 表单行点击时事件
     * 
     * @param event
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
        // Visibility is recalculated only when the row resolves to a form and the developer owns
        // the app; otherwise the toolbar keeps the state it had before the click.
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        DynamicFormInfo info = getSelectForm();
        // 判断当前开发商是否有当前应用的资源权限 ,有就显示，无就隐藏
        if (info != null && AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            pageBarItemManager(getView(), info.getFormId());
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The base click handling runs before the production guard, so only this plugin's actions
        // are blocked.
        super.click(evt);
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        // 修改自动校验
        if (editOp.contains(key) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListOperatePlugin_1",
                BOS_DEVPORTAL_NEW_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return;
        }
        // The selected form is resolved for every key, but only the delete-group case receives it,
        // and deleteUnitConfirm reads the group from the tree focus instead.
        DynamicFormInfo info = getSelectForm();
        switch (key) {
            case KEY_BTN_EDIT_FUNC:
                openUnitEditWindow("EDIT");
                break;
            case KEY_BTN_NEW_FUNC:
                openUnitEditWindow("ADDNEW");
                break;
            case KEY_BTN_DEL_FUNC:
                deleteUnitConfirm(info);
                break;
            case "newguide":
                // The new-guide button reuses the plain "new" path; createPage does not read the
                // key it is given.
                createPage(Key_BtnNew);
                break;
            case "extendguide":
                showSelectExtendList();
                break;
            case Key_BtnImportPage:
                importPage();
                break;
            default:
                break;
        }
    }

    /**
     * 选择操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only operations of type Donothing are handled, which covers the operation-column and
        // menu actions configured as do-nothing operations.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing)args.getSource();
            String key = op.getOperateKey();
            DynamicFormInfo info = getSelectForm();
            // With no cached page type the "edit" action opens the entity-object designer.
            String pageType = getPageCache().get("currpagetype");
            if (StringUtils.isBlank(pageType)) {
                pageType = PageType.EntityObject.getValue();
            }
            // Every action below needs a resolved form, so a missing selection stops here with a
            // tip.
            if (info == null) {
                getView()
                    .showTipNotification(
                        ResManager.loadKDString("请选择一条记录。", "PageListOperatePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            switch (key) {
                case "inherit":
                    this.inherit(info);
                    break;
                case "extend":
                    this.extendForm(info);
                    break;
                case "delete":
                    this.deletePageConfirm(info);
                    break;
                case "collection":
                case "cancel_collection":
                    // Both keys call the same toggle; collectPage decides from the stored shortcut
                    // whether to add or remove, not from the key.
                    this.collectPage(info);
                    break;
                case "showentity":
                    GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), getView(),
                        info.getFormId());
                    break;
                case "showpage":
                    GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), getView(), info.getFormId());
                    break;
                case "edit":
                    // Unlike showentity and showpage, edit follows the page type currently cached
                    // for the list.
                    GotoDesignerUtils.gotoDesigner(pageType, getView(), info.getFormId());
                    break;
                case "viewinherittree":
                    ViewInheritTree(info);
                    break;
                case "export":
                    this.exportPage(info);
                    break;
                case "move":
                    this.movePage(info);
                    break;
                case "preview":
                    this.preview(info);
                    break;
                case "enabled":
                    // The flag is "disable?": "enabled" passes false, so publishForm asks to
                    // enable; "disenabled" passes true.
                    this.publishForm(info, false);
                    break;
                case "disenabled":
                    this.publishForm(info, true);
                    break;
                case SVNDIFF:
                case SVNLOG:
                case SVNREVERT:
                case SVNDELETE:
                case SVNLOCK:
                case SVNUNLOCK:
                case SVNCLEAN:
                    this.svnOperate(info, key);
                    break;
                case "commit":
                case "push":
                case "pull":
                case "revert":
                case "log":
                    this.gitOperate(info, key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 查看页面继承树
     *
     * @param info
     */
    private void ViewInheritTree(DynamicFormInfo info) {
        // The app id is cached so that the close handler can tell whether the target chosen in the
        // inheritance tree belongs to this app.
        String formId = info.getFormId();
        String currentAppId = info.getBizApp();
        getPageCache().put("currentAppId", currentAppId);
        FormShowParameter showInheritParameter = new FormShowParameter();
        showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
        showInheritParameter.setFormId("devpn_pageinheritview");
        showInheritParameter.setCustomParam("formId", formId);
        CloseCallBack inheritCallBack = new CloseCallBack(this, "viewPageInheritTree_close");
        showInheritParameter.setCloseCallBack(inheritCallBack);
        getView().showForm(showInheritParameter);
    }

    /**
     * The production guard runs before super.itemClick, so a blocked key never reaches the base
     * class either.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 修改自动校验
        if (editOp.contains(evt.getItemKey()) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListOperatePlugin_1",
                BOS_DEVPORTAL_NEW_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return;
        }
        super.itemClick(evt);

        String key = evt.getItemKey();
        // 刷新应用树形列表
        if (Key_BtnRefresh.equals(key)) {
            loadAppDetail(true);
            return;
        }
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        // First switch: actions that do not need a selected row, each returning after it opens its
        // dialog.
        switch (key) {
            case Key_BtnNew:
            case Key_BtnBizTplNew:
                createPage(key);
                return;
            case Key_BtnImport:
                importPage();
                return;
            case Key_BtnExtend:
                showSelectExtendList();
                return;
            // Toolbar inherit opens the guide for the whole app, unlike the row-level inherit
            // operation, which opens bos_devp_pageinherit for the selected page.
            case Key_BtnInherit: {
                FormShowParameter showInheritParameter = new FormShowParameter();
                showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
                showInheritParameter.setFormId(FORMID_INHERIT_GUIDE);
                showInheritParameter.setCustomParam(KEY_BIZ_APPID, bizAppId);
                CloseCallBack inheritCallBack = new CloseCallBack(this, "inheritPageWindowClose");
                showInheritParameter.setCloseCallBack(inheritCallBack);
                getView().showForm(showInheritParameter);
                return;
            }
            default:
                break;
        }
        // 判断是否选中表单
        DynamicFormInfo info = getSelectForm();
        if (null == info) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择一条记录。", "PageListOperatePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        switch (key) {
            case Key_BtnExport:
                this.exportPage(info);
                break;
            case Key_BtnImport:
                this.importPage();
                break;
            case Key_BtnDel:
                this.deletePageConfirm(info);
                break;
            case Key_BtnCodeManage:
                this.codeManage();
                break;
            case Key_BtnMove:
                this.movePage(info);
                break;
            case SVNDIFF:
            case SVNLOG:
            case SVNREVERT:
            case SVNDELETE:
            case SVNLOCK:
            case SVNUNLOCK:
            case SVNCLEAN:
                this.svnOperate(info, key);
                break;
            case "commit":
            case "push":
            case "pull":
            case "revert":
            case "log":
                this.gitOperate(info, key);
                break;
            // Enable passes false and disable passes true, mirroring the row-operation mapping in
            // beforeDoOperation.
            case KEY_BtnEabled:
                this.publishForm(info, false);
                break;
            case KEY_BtnDisEabled:
                this.publishForm(info, true);
            default:
                break;
        }
    }

    /**
     * 关闭回调事件汇总
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes dialog closes by action id; most cases check for null return data first because
        // closing a dialog without confirming returns nothing, while the refresh and delete
        // handlers cope with null themselves.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "createPageCallBack":
                this.handleRefreshCallback(e);
                break;
            case "pageDeleteCallBack":
                this.handlePageDeleteCallBack(e);
                break;
            case "inheritPageWindowClose":
            case "extendPageWindowClose":
            // Inherit, extend and move only refresh when the dialog returned data.
            case "movepagecallback":
                if (e.getReturnData() != null) {
                    this.handleRefreshCallback(e);
                }
                break;
            case "svnlogincallback":
                this.handleSvnLoginCallback(e);
                break;
            case "svncheckincallback":
                this.handleSvnCheckInCallback(e);
                break;
            case "gitlogincallback":
                this.handleGitLoginCallback(e);
                break;
            case "gitcommitcallback":
                if (e.getReturnData() != null) {
                    this.handleGitCommitCallback(e);
                }
                break;
            case "gitupdatecallback":
                this.handleGitUpdateCallback(e);
                break;
            case UNITWINDOWCLOSE: {
                // Both new and edit group windows end here: the app metadata cache is cleared
                // before the tree is refreshed.
                String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
                // 清除缓存
                AppMetaServiceHelper.cleanAppMetaCache(bizAppId);
                // 刷新树结构
                this.refreshTreeNode();
                break;
            }
            case "importpagecallback":
                this.handleImportPageCallback(e);
                break;

            case "appDetailsCreateCallBack":
                if (e.getReturnData() != null) {
                    handleAppDetailsCreateCallBack(e);
                }
                break;
            case "appDetails_closeOperationSelect":
                if (e.getReturnData() != null) {
                    handleAppDetailsCloseOperationSelectCallBack(e);
                }
                break;
            case "viewPageInheritTree_close":
                if (e.getReturnData() != null) {
                    handleViewPageInheritTreeCallBack(e);
                }
                break;
            case GIT_COMMIT_NEW_CALLBACK:
                if (e.getReturnData() != null) {
                    handleGitCommitNewCallBack(e);
                }
                break;
            case GIT_PUSH_NEW_CALLBACK:
                if (e.getReturnData() != null) {
                    // Push closing goes straight to the proxy with the event; no local handler
                    // exists for it.
                    GitPagePluginProxy.getProxy(this).invoke(GIT_PUSH_NEW_CALLBACK, e);
                }
                break;
            case GIT_RESTORE_CALL_BACK:
                if (e.getReturnData() != null) {
                    handleGitRestoreCallBack(e);
                }
                break;
            case GIT_PULL_CONFLICT_CALLBACK:
                if (e.getReturnData() != null) {
                    handleGitPullConflictCallBack(e);
                }
                break;
            case GIT_PULL_UPDATEMETA_CALL_BACK:
                if (e.getReturnData() != null) {
                    handleGitPullUpdateMetaCallBack(e);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Most branches act only on Yes; the Git-conflict, unit-test and enable/disable handlers
        // receive the event and check the result themselves, because a No still has effects there,
        // such as the conflict error or clearing the cached page number.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 删除功能分组确认回调处理
        if ("unitDeleteCallBack".equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleUnitDeleteConfirmCallBack();
        } else if ("svnOperateCallBack".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleSvnOperateConfirmCallBack();
        } else if ("gitOperateCallBack".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleGitOperateConfirmCallBack();
        } else if ("gitConflictCallBack".equals(callBackId)) {
            this.handleGitConflictConfirmCallBack(messageBoxClosedEvent);
        } else if ("deletepageunittest".equals(callBackId)) {
            this.handleDeletePageUnitTestConfirmCallback(messageBoxClosedEvent);
        } else if (ENABLEFORMCALLBACK.equals(callBackId) || FORBIDDEN_FORM_CALLBACK.equals(callBackId)) {
            this.handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
        } else if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleGitCommitAndPushConfirmBack();
        }
    }

    private void handleGitCommitAndPushConfirmBack() {
        // The proxy receives the confirm id as action name and an empty string as argument, since
        // the confirm carries no payload.
        GitPagePluginProxy.getProxy(this).invoke(GIT_COMMIT_PUSH_CONFIRM_BACK, "");
    }

    private void handleGitCommitNewCallBack(ClosedCallBackEvent event) {
        // Forwards the closed event under the same id that was used as the close callback.
        GitPagePluginProxy.getProxy(this).invoke(GIT_COMMIT_NEW_CALLBACK, event);
    }

    /**
     * git还原操作回调
     * 
     * @param e
     */
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitPagePluginProxy.getProxy(this).invoke(GIT_RESTORE_CALL_BACK, e);
    }

    /**
     * git拉取操作回调
     * 
     * @param e
     */
    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitPagePluginProxy.getProxy(this).invoke(GIT_PULL_CONFLICT_CALLBACK, e);
    }

    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent event) {
        // Forwarded only when the dialog returned data, as checked in closedCallBack.
        GitPagePluginProxy.getProxy(this).invoke(GIT_PULL_UPDATEMETA_CALL_BACK, event);
    }

    /**
     * 属性变更后事件，不做处理
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    private boolean isModel() {
        // True only when the list is hosted in the modal app-detail form; createPage uses it to
        // refuse new layouts (page type "5") there.
        return getView().getFormShowParameter().getFormId().equals("bos_devn_appdetail_modal");
    }

    /**
     * 新建，新建后的回调由handleAppDetailsCreateCallBack处理
     *
     * @param key
     */
    protected void createPage(String key) {
        // The permission check runs against the show parameter's app id and a fixed permission
        // item id before any state is touched.
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        if(!isHasPermisson){
            getView().showMessage(ResManager.loadKDString("没有新增权限，请添加新增权限后再试。", "PageListOperatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String pageType = getPageCache().get("currpagetype");
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        // A focused node other than the root "0" supplies both the unit id and the group; for the
        // root or no focus both stay empty.
        TreeView treeView = this.getControl("treeviewap");
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        String bizUnitId = "";
        String fungroup = "";
        if(node != null && node.get("id") != null && !"0".equals(node.get("id"))){
            bizUnitId = node.get("id").toString();
            fungroup = node.get("id").toString();
        }

        // 未选中功能分组，默认选中主页
        if (StringUtils.isBlank(fungroup) || "0".equals(fungroup)) {
            String mainPage = getPageCache().get("MainPage");
            if (!StringUtils.isNotBlank(mainPage)) {
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择功能分组。", "PageListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            fungroup = mainPage;
        }

        // A blank page type defaults to "0", the business-object type, which is also the only type
        // that gets a fixed 1114 x 350 size.
        pageType = StringUtils.isBlank(pageType) ? "0" : pageType;
        if (isModel() && "5".equals(pageType)) {
            getView().showMessage(ResManager.loadKDString("模板库应用无法新增布局。", "PageListOperatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // Cached so handleAppDetailsCreateCallBack can tag the returned data with the type the
        // user created.
        getPageCache().put("pageType_cache", pageType);
        FormShowParameter showNewParameter = new FormShowParameter();
        showNewParameter.getOpenStyle().setShowType(ShowType.Modal);
        showNewParameter.setFormId("bos_devpn_entrance");
        // Types "0", "1", "2", "3" and "5" get their own caption; any other type opens the
        // entrance form without one.
        if ("0".equals(pageType)) {
            showNewParameter.setCaption(
                ResManager.loadKDString("新建业务对象", "PageListOperatePlugin_6", BOS_DEVPORTAL_NEW_PLUGIN));
            StyleCss css1 = new StyleCss();
            css1.setWidth("1114");
            css1.setHeight("350");
            showNewParameter.getOpenStyle().setInlineStyleCss(css1);
        } else if ("1".equals(pageType)) {
            showNewParameter
                .setCaption(ResManager.loadKDString("新建页面", "PageListOperatePlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
        } else if ("2".equals(pageType)) {
            showNewParameter
                .setCaption(ResManager.loadKDString("新建报表", "PageListOperatePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN));
        } else if ("3".equals(pageType)) {
            showNewParameter
                .setCaption(ResManager.loadKDString("新建参数", "PageListOperatePlugin_9", BOS_DEVPORTAL_NEW_PLUGIN));
        } else if ("5".equals(pageType)) {
            showNewParameter.setCaption(ResManager.loadKDString("新建布局", "PageListOperatePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN));
        }
        showNewParameter.setCustomParam("app", bizAppId);
        showNewParameter.setCustomParam(BIZ_UNIT_ID, fungroup);
        showNewParameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        showNewParameter.setCustomParam("pageType", pageType);
        // The close goes to handleAppDetailsCreateCallBack only when the entrance form returned
        // data.
        showNewParameter.setCloseCallBack(new CloseCallBack(this, "appDetailsCreateCallBack"));

        getView().showForm(showNewParameter);
    }

    /**
     * 复制
     *
     * @param info
     */
    private void copyPage(DynamicFormInfo info) {
        // Opens the copy form with the page's name, number, app, group and form id, and caches the
        // group id under "bizunitid".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_copypage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("pagename", info.getName());
        parameter.setCustomParam(PAGENUMBER, info.getNumber());
        parameter.setCustomParam(BIZAPPID, info.getBizApp());
        parameter.setCustomParam(BIZUNITID, info.getBizUnitId());
        parameter.setCustomParam(KEY_BIZFORMID, info.getFormId());

        getPageCache().put("bizunitid", info.getBizUnitId());
        CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
    }

    /**
     * 页面导出
     *
     * @param info
     */
    protected void exportPage(DynamicFormInfo info) {
        // Export permission is checked before anything is cached or opened.
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(getView().getFormShowParameter().getAppId(), "4730fc9f000004ae");
        if(!isHasPermisson){
            getView().showMessage(ResManager.loadKDString("没有导出权限，请添加导出权限后再试。", "PageListOperatePlugin_11", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String bizAppId = info.getBizApp();
        String bizFormNumber = info.getNumber();
        String bizunitId = info.getBizUnitId();
        String bizFormId = info.getFormId();

        // Stores app, form id and number in the page cache alongside the custom parameters of the
        // export form.
        getPageCache().put(BIZAPPID, bizAppId);
        getPageCache().put(KEY_BIZFORMID, bizFormId);
        getPageCache().put("bizformnumber", bizFormNumber);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("导出页面", "PageListOperatePlugin_12", BOS_DEVPORTAL_NEW_PLUGIN));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizunitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_exportsource");
        parameter.setCustomParam("bizid", bizFormId);
        parameter.setCustomParam("bizformnumber", bizFormNumber);
        // The export form is told not to show layouts and gets PAGETYPE as the resource type.
        parameter.setCustomParam("showLayout", false);
        parameter.setCustomParam("type", PAGETYPE);
        CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
        // The export log is written as soon as the form opens, not when an export finishes.
        AppUtils.addLog(EntityId_Form, ResManager.loadKDString("导出", "PageListOperatePlugin_13", BOS_DEVPORTAL_NEW_PLUGIN),
            ResManager.loadKDString("导出表单", "PageListOperatePlugin_14", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    /**
     * 迁移页面
     *
     * @param info
     */
    private void movePage(DynamicFormInfo info) {
        String bizAppId = info.getBizApp();
        // The check only runs when "bizappparentid" is in the cache; then the page's stored app
        // must equal the row's app, otherwise the tip goes to the parent view and sendFormAction
        // pushes it there.
        String bizAppParentId = getPageCache().get("bizappparentid");
        String pageId = info.getFormId();
        if (StringUtils.isNotBlank(bizAppParentId)) {
            DynamicObject bizSource = BusinessDataServiceHelper.loadSingleFromCache(pageId, EntityId_Form, KEY_BIZAPPID);
            String bizSourceAppId = bizSource.getString(KEY_BIZAPPID);
            if (!bizAppId.equals(bizSourceAppId)) {
                getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用无法操作源资源。",
                    "PageListOperatePlugin_15", BOS_DEVPORTAL_NEW_PLUGIN));
                getView().sendFormAction(getView().getParentView());
                return;
            }
        }

        // A page with no base data field sends an empty entity id to the move form.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pageId, EntityId_Form, "basedatafield");
        DynamicObject entity = obj.getDynamicObject("basedatafield");
        String entityId = entity == null ? "" : entity.getString("id");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_movepage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, info.getBizApp());
        parameter.setCustomParam(BIZUNITID, info.getBizUnitId());
        parameter.setCustomParam(KEY_BIZFORMID, info.getFormId());
        parameter.setCustomParam(KEY_BIZENTITYID, entityId);
        CloseCallBack callBack = new CloseCallBack(this, "movepagecallback");
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
    }

    /**
     * 页面继承
     *
     * @param info
     */
    protected void inherit(DynamicFormInfo info) {
        // For "PCLayout" the row's model type is replaced by the one stored on the form metadata,
        // so the inherit form gets the underlying model type rather than the layout type.
        String bizAppId = info.getBizApp();
        String bizUnitId = info.getBizUnitId();
        String modeltype = info.getModelType();
        if ("PCLayout".equals(modeltype)) {
            String formId = info.getFormId();
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(formId, EntityId_Form, "modeltype");
            modeltype = obj.getString("modeltype");
        }
        String parentId = info.getFormId();
        String parentName = info.getName();
        String parentNumber = info.getNumber();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pageinherit");
        parameter.setCustomParam(KEY_BIZ_APPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.setCustomParam(MODELTYPE, modeltype);
        parameter.setCustomParam("parentId", parentId);
        parameter.setCustomParam("parentName", parentName);
        parameter.setCustomParam("parentNumber", parentNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This caption is loaded from the "bos-devportal-plugin" resource project, not from
        // BOS_DEVPORTAL_NEW_PLUGIN.
        parameter.setCaption(
            ResManager.loadKDString("继承页面", "BizPageListPlugin_32", "bos-devportal-plugin"));
        CloseCallBack callBack = new CloseCallBack(this, "inheritPageWindowClose");
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
    }

    /**
     * 展示扩展页面列表
     * 
     */
    private void showSelectExtendList() {
        // Root "0" becomes "" so the extend guide opens without a group; a missing cache entry is
        // passed on as null.
        String selectedUnitId = getPageCache().get(CACHE_ID_CURR_NODE);
        if ("0".equals(selectedUnitId)) {
            selectedUnitId = "";
        }
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");

        FormShowParameter showExtendParameter = new FormShowParameter();
        showExtendParameter.getOpenStyle().setShowType(ShowType.Modal);
        showExtendParameter.setFormId(FORMID_EXTEND_GUIDE);
        showExtendParameter.setCustomParam(KEY_BIZ_APPID, bizAppId);
        showExtendParameter.setCustomParam(BIZ_UNIT_ID, selectedUnitId);
        String pageType = getPageCache().get("currpagetype");
        showExtendParameter.setCustomParam("pageType", pageType);
        CloseCallBack extendCallBack = new CloseCallBack(this, "extendPageWindowClose");
        showExtendParameter.setCloseCallBack(extendCallBack);
        getView().showForm(showExtendParameter);
    }

    /**
     * 页面扩展
     *
     * @param info
     */
    private void extendForm(DynamicFormInfo info) {
        String bizAppId = info.getBizApp();
        String bizUnitId = info.getBizUnitId();
        String bizformId = info.getFormId();
        String bizPageName = info.getName();
        String bizPageNumber = info.getNumber();
        String modelType = info.getModelType();
        String entityId = "";
        // Only entity-backed forms carry an entity id; others send "".
        if (info instanceof EntityFormInfo) {
            entityId = ((EntityFormInfo)info).getEntityId();
        }
        // Counts extensions of this form that already exist for the current ISV; only "0" allows a
        // new one, so a count of "1" ends in the "only once" tip.
        String count = DevportalUtil.getParallelExtCountByIsv(bizformId, EntityId_Form, "parentid");
        if ("0".equals(count)) {
            // An extension app for this app must exist first; an empty id ends in the "extend the
            // app first" tip.
            String extbizAppId = getExtAppByAppId(bizAppId);

            if (StringUtils.isBlank(extbizAppId)) {
                getView().showTipNotification(
                    ResManager.loadKDString("请先扩展应用", "PageListOperatePlugin_17", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            String caption = ResManager.loadKDString("扩展页面", "PageListOperatePlugin_18", BOS_DEVPORTAL_NEW_PLUGIN);
            String pageType = getPageCache().get("currpagetype");
            // A blank or entity-object page type changes the caption from "extend page" to "extend
            // business object".
            if (StringUtils.isBlank(pageType) || PageType.EntityObject.getValue().equals(pageType)) {
                caption = ResManager.loadKDString("扩展业务对象", "PageListOperatePlugin_19", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            // The group id and extension app id are cached next to the custom parameters of the
            // extension form.
            getPageCache().put(BIZUNITID, bizUnitId);
            getPageCache().put("extbizAppId", extbizAppId);

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_extappextpage");
            parameter.setCustomParam("extBizAppId", extbizAppId);
            parameter.setCustomParam("oriBizunitId", bizUnitId);
            parameter.setCustomParam("oriFormId", bizformId);
            parameter.setCustomParam("oriBizPageName", bizPageName);
            parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
            parameter.setCustomParam("modelType", modelType);
            parameter.setCustomParam("entityid", entityId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(caption);
            CloseCallBack callBack = new CloseCallBack(this, KEY_EXTEND_PAGE_WINDOWCLOSE);
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(
                ResManager.loadKDString("该页面仅可扩展1次。", "PageListOperatePlugin_20", BOS_DEVPORTAL_NEW_PLUGIN));
        }

    }

    /**
     * 显示页面
     *
     * @param info
     */
    private void preview(DynamicFormInfo info) {
        // Null info or a blank number or id ends the preview silently.
        if (info != null) {
            Map<String, Object> map = new HashMap<>();
            String modelType = info.getModelType();
            String tag = "1";
            String formNumber = info.getNumber();
            String formId = info.getFormId();
            if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(formId)) {
                return;
            }
            // The design metadata supplies the dev type and, for cards, the root control's
            // language, size, colour and style.
            FormMetadata meta = (FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
            String devType = meta.getDevType();
            // Cards are not opened as a form here; a showForm client action is sent with a config
            // map, and width and height are set only when the root defines them.
            if ("CardModel".equals(modelType)) {
                Map<String, Object> config = new HashMap<>(16);
                config.put("type", "cardform");
                config.put("formId", formNumber);
                config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formNumber));
                config.put("pageId", getView().getPageId());
                config.put("language", meta.getRootAp().getLanguage());
                if (meta.getRootAp().getWidth() != null) {
                    config.put("width", meta.getRootAp().getWidth().toString());
                }
                if (meta.getRootAp().getHeight() != null) {
                    config.put("height", meta.getRootAp().getHeight().toString());
                }
                config.put("backgroundColor", meta.getRootAp().getBackColor());

                Style style = meta.getRootAp().getStyle();
                if (style != null) {
                    config.put("style", style.getStyle());
                }
                String mobDomainUrl = UrlService.getMobileDomainContextUrl();
                config.put("ajaxUrl", mobDomainUrl);
                IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("showForm", config);
            } else {
                // With tag fixed at "1" only dev type "2" takes this branch; it looks up the
                // master form number and, if both runtime config and root exist, uses their
                // caption and key instead of the row's name and number.
                if ("2".equals(devType) || ("1".equals(devType) && "2".equals(tag))) {
                    String masterId = meta.getMasterId();
                    formNumber = MetadataDao.getNumberById(masterId);
                    FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                    FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
                    String name = info.getName();
                    String number = info.getNumber();
                    if (formConfig != null && formRoot != null) {
                        name = formConfig.getCaption().getLocaleValue();
                        number = formRoot.getKey();
                    }
                    map.put(FORMNAME, name);
                    map.put("formnumber", number);
                } else {
                    map.put(FORMNAME, info.getName());
                    map.put("formnumber", info.getNumber());
                }
                map.put("devtype", devType);
                map.put("formid", info.getFormId());
                map.put(MODELTYPE, modelType);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_pagepreview");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParams(map);
                parameter
                    .setCaption(ResManager.loadKDString("预览与调试", "PageListOperatePlugin_21", BOS_DEVPORTAL_NEW_PLUGIN));
                getView().showForm(parameter);
            }
        }
    }

    /**
     * 查看
     *
     * @param info
     */
    private void view(DynamicFormInfo info) {
        // Opens the hierarchy form for the given form id with close callback "viewcallback".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_hierarchy");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formid", info.getFormId());
        CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * 指定代码管理方式
     */
    private void codeManage() {
        // Code management is not changed here; it only points the user to the app card.
        getView().showMessage(ResManager.loadKDString("请到应用卡片上配置或更改代码管理方式。", "PageListOperatePlugin_22", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    /**
     * svn操作选择
     *
     * @param info
     * @param operateKey
     */
    private void svnOperate(DynamicFormInfo info, String operateKey) {
        // The session id is whatever was remembered at login and may be null; diff and log run at
        // once with isChecked false, while the other keys go through svnConfirmOperate, and their
        // Yes answer comes back through "svnOperateCallBack".
        String sessionId = getPageCache().get(SVN_SESSIONID);
        String type = "page";
        String id = info.getFormId();
        switch (operateKey) {
            case SVNDIFF:
            case SVNLOG:
                SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
                break;
            case SVNREVERT:
            case SVNDELETE:
            case SVNLOCK:
            case SVNUNLOCK:
            case SVNCLEAN:
                SvnOperationUtil.svnConfirmOperate(id, type, operateKey, sessionId, this);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the operation into a JSON argument, with the remembered session id under GITMSG and
     * the type fixed to "page", and hands it to the proxy under GIT_OPERATE.
     */
    private void gitOperate(DynamicFormInfo info, String operateKey) {
        String sessionId = getPageCache().get(GIT_SESSIONID);
        String id = info.getFormId();
        JSONObject arg = new JSONObject();
        arg.put(GITMSG, sessionId);
        arg.put("type", "page");
        arg.put("id", id);
        arg.put(GITOPERATEKEY, operateKey);
        GitPagePluginProxy.getProxy(this).invoke(GIT_OPERATE, arg);
    }

    /**
     * 导入界面
     */
    protected void importPage() {
        // Import permission is checked before anything is cached or opened.
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(getView().getFormShowParameter().getAppId(), "4730fc9f000003ae");
        if(!isHasPermisson){
            getView().showMessage(ResManager.loadKDString("没有导入权限，请添加导入权限后再试。", "PageListOperatePlugin_23", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        getPageCache().put(KEY_BIZ_APPID, bizAppId);

        // Unlike createPage, a blank group stops at once; only root "0" falls back to the cached
        // "MainPage", and a missing main page gives the same tip.
        String selectedUnitId = getPageCache().get(CACHE_ID_CURR_NODE);
        if (StringUtils.isBlank(selectedUnitId)) {
            getView().showTipNotification(
                ResManager.loadKDString("请先选择功能分组。", "PageListOperatePlugin_24", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if ("0".equals(selectedUnitId)) {
            String mainPage = getPageCache().get("MainPage");
            if (!StringUtils.isNotBlank(mainPage)) {
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择功能分组。", "PageListOperatePlugin_24", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
            selectedUnitId = mainPage;
        }
        // The resolved group is cached as "selectedUnitId" and passed to the import form as
        // bizunitid.
        getPageCache().put("selectedUnitId", selectedUnitId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_importpage");
        parameter.setCustomParam(KEY_BIZUNITID, selectedUnitId);
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        CloseCallBack callBack = new CloseCallBack(this, "importpagecallback");
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
        // As with export, the log is written when the dialog opens.
        AppUtils.addLog(EntityId_Form, ResManager.loadKDString("导入", "PageListOperatePlugin_25", BOS_DEVPORTAL_NEW_PLUGIN),
            ResManager.loadKDString("导入表单", "PageListOperatePlugin_26", BOS_DEVPORTAL_NEW_PLUGIN));
    }

    /**
     * 收藏界面
     *
     * @param info
     */
    protected void collectPage(DynamicFormInfo info) {
        // The shortcut is keyed by app, current user and page, so each user keeps one collection
        // state per page.
        String bizAppId = info.getBizApp();
        String bizPageId = info.getFormId();
        long userid = RequestContext.get().getCurrUserId();

        QFilter q1 = new QFilter(BIZAPP, "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", userid);
        QFilter q3 = new QFilter("bizpage", "=", bizPageId);

        QFilter[] filters = new QFilter[] {q1, q2, q3};

        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        int iscollected = 0;
        if (exists) {
            // queryOne takes one matching row, and only that id is deleted.
            DynamicObject one = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters);
            String pkId = one.getString("id");
            String[] pkIds = new String[] {pkId};
            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            DeleteServiceHelper.delete(met, pkIds);
            AppUtils.addLog(EntityId_Form, ResManager.loadKDString("取消收藏", "PageListOperatePlugin_27", BOS_DEVPORTAL_NEW_PLUGIN),
                ResManager.loadKDString("取消表单的收藏", "PageListOperatePlugin_28", BOS_DEVPORTAL_NEW_PLUGIN));
            iscollected = 0;

        } else {
            DynamicObject shortcut = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            shortcut.set("user", userid);
            shortcut.set(BIZAPP, bizAppId);
            shortcut.set("bizpage", bizPageId);
            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            SaveServiceHelper.save(met, new DynamicObject[] {shortcut});
            AppUtils.addLog(EntityId_Form, ResManager.loadKDString("收藏", "PageListOperatePlugin_29", BOS_DEVPORTAL_NEW_PLUGIN),
                ResManager.loadKDString("保存表单的收藏", "PageListOperatePlugin_30", BOS_DEVPORTAL_NEW_PLUGIN));
            iscollected = 1;
        }
        // After the toggle the operation that no longer applies is hidden: collecting hides
        // "collection", un-collecting hides "cancel_collection".
        EntryGrid treeEntryGrid = this.getControl(KEY_TREE_ENTRY_ENTITY);
        List<String> opeIds = new ArrayList<>();
        if (iscollected == 1) {
            opeIds.add("collection");
            getView().showSuccessNotification(
                ResManager.loadKDString("收藏成功。", "PageListOperatePlugin_31", BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            opeIds.add("cancel_collection");
            getView().showSuccessNotification(
                ResManager.loadKDString("取消收藏成功。", "PageListOperatePlugin_32", BOS_DEVPORTAL_NEW_PLUGIN));
        }
        // The current row index is updated in the model and the view, so the grid row reflects the
        // new state without a reload.
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_TREE_ENTRY_ENTITY);
        getModel().setValue("iscollected", iscollected, rowIndex);
        treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
        getView().updateView(KEY_TREE_ENTRY_ENTITY, rowIndex);
    }

    /**
     * 页面删除确认
     *
     * @param info
     */
    protected void deletePageConfirm(DynamicFormInfo info) {
        // Three gates run in order: the developer must own the app, the user must hold the delete
        // permission, and checkDeleteResource must pass; each stops the deletion on failure.
        String bizAppId = info.getBizApp();
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "PageListOperatePlugin_33", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(getView().getFormShowParameter().getAppId(), "4715e1f1000000ac");
        if(!isHasPermisson){
            getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "PageListOperatePlugin_34", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String formId = info.getFormId();
        boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, getView(), "page", "prodevportal");
        if(!checkDeleteResource){
            return;
        }
        String formName = info.getName();
        String bizUnitId = info.getBizUnitId();
        String isCollection = "";
        String jSessionId = "";
        // With isCollection always "" here, a form id "f1" produces the source entry "f1-".
        String source = formId + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
        // These four entries are what handlePageDeleteCallBack reads back after the confirm form
        // closes.
        getPageCache().put(KEY_BIZ_APPID, bizAppId);
        getPageCache().put(FORMID, formId);
        getPageCache().put(KEY_BIZUNITID, bizUnitId);
        getPageCache().put(IS_COLLECTION, isCollection);
        // 展示删除确认界面
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCustomParam("message",
            String.format(ResManager.loadKDString("确定删除页面%s吗？", "PageListOperatePlugin_35", BOS_DEVPORTAL_NEW_PLUGIN), formName));
        parameter.setCustomParam("source", pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
        getView().showForm(parameter);
    }

    /**
     * 打开功能分组的新增编辑窗口
     * 
     * @param status
     */
    private void openUnitEditWindow(String status) {
        // Editing needs a focused non-root group; adding does not, so the unit id may stay "" or
        // be "0".
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        TreeView treeView = this.getControl("treeviewap");
        String bizUnitId = "";
        if (status.equals("EDIT") && (treeView.getTreeState().getFocusNode() == null || "0".equals(treeView.getTreeState().getFocusNode().get("id")))) {
            // 请先选择功能分组
            getView().showTipNotification(
                ResManager.loadKDString("请先选择功能分组。", "PageListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        
        if(treeView.getTreeState().getFocusNode() != null){
            bizUnitId = (String) treeView.getTreeState().getFocusNode().get("id");
        }

        // Only an empty string triggers the tip; a null app id goes on to the metadata load.
        if ("".equals(bizAppId)) {
            getView().showTipNotification(
                ResManager.loadKDString("该业务云下没有业务应用。", "PageListOperatePlugin_36", BOS_DEVPORTAL_NEW_PLUGIN));
        } else {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // The dev type is cached only when the app defines one, so an earlier value is kept
            // otherwise.
            if (StringUtils.isNotBlank(appMeta.getDevType())) {
                getPageCache().put("devtype", appMeta.getDevType());
            }
            if (status.equals(ADDNEW)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                getPageCache().put(BIZAPPID, bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, UNITWINDOWCLOSE);
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(
                    ResManager.loadKDString("新增功能分组", "PageListOperatePlugin_37", BOS_DEVPORTAL_NEW_PLUGIN));
                parameter.setStatus(OperationStatus.ADDNEW);

                // The new-group form gets the focused group's parent, not the focused group
                // itself; getParentId returns "" for a blank or unknown group, and then no parent
                // is passed.
                String selectedUnitId = bizUnitId;
                String parentId = getParentId(selectedUnitId, bizAppId);
                if (parentId != null && !parentId.isEmpty() && !parentId.trim().isEmpty()) {
                    String parentName = this.getUnitNameById(parentId, bizAppId);
                    parameter.setCustomParam("parentunitname", parentName);
                    parameter.setCustomParam("parentunitid", parentId);
                }
                getView().showForm(parameter);
            } else if (status.equals("EDIT")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                getPageCache().put(BIZAPPID, bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, UNITWINDOWCLOSE);
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(
                    ResManager.loadKDString("修改功能分组", "PageListOperatePlugin_38", BOS_DEVPORTAL_NEW_PLUGIN));
                parameter.setStatus(OperationStatus.EDIT);
                // The edit form learns which group to edit through "thisunitid".
                parameter.setCustomParam("thisunitid", bizUnitId);
                getView().showForm(parameter);
            }

        }
    }

    /**
     * 删除功能分组确认界面
     */
    private void deleteUnitConfirm(DynamicFormInfo info) {
        // Checks run in order: focused non-root group, developer ownership, no child groups, no
        // pages, no scripts; the first failing check shows its tip and stops.
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam("bizappId");
        TreeView treeView = this.getControl("treeviewap");
        if (treeView.getTreeState().getFocusNode() == null || "0".equals(treeView.getTreeState().getFocusNode().get("id"))){
            getView().showTipNotification(ResManager.loadKDString("请先选择功能分组。", "PageListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        
        String bizUnitId = (String) treeView.getTreeState().getFocusNode().get("id");
        
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        // 判断是否有子节点
        Boolean isParentUnit = isParentUnit(bizUnitId, bizAppId);
        if (isParentUnit) {
            getView().showTipNotification(
                ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "PageListOperatePlugin_39", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // 判断是否包含页面
        Boolean hasPageList = hasPageList(bizUnitId);
        if (hasPageList) {
            getView().showTipNotification(
                ResManager.loadKDString("当前功能分组包含页面，不能删除。", "PageListOperatePlugin_40", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // 判断是否包含脚本
        Boolean hasScriptList = hasScriptList(bizUnitId);
        if (hasScriptList) {
            getView().showTipNotification(
                ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "PageListOperatePlugin_41", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // Group and app ids are cached for handleUnitDeleteConfirmCallBack, which reads them after
        // the user confirms.
        String bizUnitName = this.getUnitNameById(bizUnitId, bizAppId);
        getPageCache().put(BIZUNITID, bizUnitId);
        getPageCache().put(KEY_BIZAPPID, bizAppId);
        getView()
            .showConfirm(String.format(
                ResManager.loadKDString("确定删除%s吗？", "PageListOperatePlugin_42", BOS_DEVPORTAL_NEW_PLUGIN), bizUnitName),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unitDeleteCallBack"));
    }

    /**
     * 判断功能分组下是否有脚本
     * 
     * @param bizUnitId
     * @return
     */
    private Boolean hasScriptList(String bizUnitId) {
        // A group counts as holding scripts when any ide_pluginscript row references it through
        // bizunitid.
        QFilter q = new QFilter(BIZUNITID, "=", bizUnitId);
        QFilter[] filters = new QFilter[] {q};
        return QueryServiceHelper.exists("ide_pluginscript", filters);
    }

    /**
     * 判断当前功能分组是否有子节点
     * 
     * @param bizUnitId
     * @param bizAppId
     */
    private Boolean isParentUnit(String bizUnitId, String bizAppId) {
        // Scans every function packet of the cached app metadata; packets without a parent are
        // skipped, and the first child found returns true.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
        for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
            final String parentId = appFunctionPacket.getParentId();
            if (parentId != null && parentId.equals(bizUnitId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 根据功能分组获取父分组id(传""或null 不会抛错，返回“”)
     * 
     * @param bizUnitId
     * @return
     */
    private String getParentId(String bizUnitId, String bizAppId) {
        // Blank input and unknown groups both give "", which callers treat as no parent.
        if (StringUtils.isBlank(bizUnitId)) {
            return "";
        }
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (functionPacket == null) {
            return "";
        }
        return functionPacket.getParentId();
    }

    /**
     * 根据功能分组获取name
     * 
     * @param bizUnitId
     * @return
     */
    private String getUnitNameById(String bizUnitId, String bizAppId) {
        // An unknown group gives "", so the confirm text then shows an empty name.
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (functionPacket == null) {
            return "";
        }
        return functionPacket.getName().getLocaleValue();
    }

    /**
     * 判断功能分组下是否存在页面
     * 
     * @param bizUnitId
     * @return
     */
    private Boolean hasPageList(String bizUnitId) {
        // Pages are linked to groups through the unit-form relation entity, so any relation row
        // for the group counts as a page.
        ORM orm = ORM.create();
        QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filter = {f1};
        return orm.exists(BOS_DEVPORTAL_UNITRELFORM, filter);
    }

    /**
     * 删除功能分组
     * 
     * @param bizUnitId
     */
    private void deleteUnit(String bizUnitId) {
        // The app id comes from the page cache, so the caller must remove KEY_BIZAPPID only after
        // this method has run.
        String bizAppId = getPageCache().get(KEY_BIZAPPID);
        AppMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);
        AppUtils.addLog("bos_devportal_bizunit", ResManager.loadKDString("删除", "PageListOperatePlugin_43", BOS_DEVPORTAL_NEW_PLUGIN),
            ResManager.loadKDString("删除功能分组", "PageListOperatePlugin_64", BOS_DEVPORTAL_NEW_PLUGIN));
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PageListOperatePlugin_45", BOS_DEVPORTAL_NEW_PLUGIN));
        // The success tip and the tree refresh happen here; handleUnitDeleteConfirmCallBack then
        // sends the client update.
        refreshTreeNode();
    }

    /**
     * 启用-禁用
     * 
     * @param info
     * @param publish
     */
    private void publishForm(DynamicFormInfo info, boolean publish) {
        // The full form row is loaded because type, enabled, base data field and master id are all
        // needed.
        String bizFormId = info.getFormId();
        DynamicObject formObject = BusinessDataServiceHelper.loadSingle(bizFormId, EntityId_Form);
        int type = formObject.getInt("type");
        // Only type 2 forms can be enabled or disabled; any other type ends in the "choose an
        // extension form" tip.
        if (type != 2) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择扩展表单。", "PageListOperatePlugin_46", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }

        // Rejects a no-op: disabling a disabled form or enabling an enabled one shows a tip and
        // does nothing.
        boolean isEnabled = formObject.getBoolean(KEY_ENABLED);
        if (publish && !isEnabled) {
            getView().showTipNotification(
                ResManager.loadKDString("当前表单已是禁用状态。", "PageListOperatePlugin_47", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if (!publish && isEnabled) {
            getView().showTipNotification(
                ResManager.loadKDString("当前表单已是启用状态。", "PageListOperatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        DynamicObject entity = formObject.getDynamicObject("basedatafield");
        // A missing base data entity caches an empty id. The confirm handler then leaves the entity
        // untouched.
        String bizEntityId = entity == null ? "" : (String)entity.getPkValue();
        String bizAppId = info.getBizApp();
        String bizUnitId = info.getBizUnitId();
        String bizMasterId = formObject.getString(KEY_MASTERID);
        String bizFormName = info.getName();
        String deviceFilter = "";
        String modelTypeFilter = "";
        String pageAttributeFilter = "";
        Map<String, String> publishParams = new HashMap<>();
        publishParams.put(KEY_BIZFORMID, bizFormId);
        publishParams.put(KEY_BIZENTITYID, bizEntityId);
        publishParams.put(KEY_MASTERID, bizMasterId);
        publishParams.put(BIZUNITID, bizUnitId);
        publishParams.put(BIZAPPID, bizAppId);

        publishParams.put(DEVICEFILTER, deviceFilter);
        publishParams.put(MODELTYPEFILTER, modelTypeFilter);
        publishParams.put(PAGEATTRIBUTEFILTER, pageAttributeFilter);
        // All parameters are written to the page cache in one call; the confirm handler reads each
        // back by the same key.
        getPageCache().put(publishParams);

        // Disabling and enabling use different callback ids, which the handler uses to pick the
        // new enabled value.
        if (publish) {
            getView()
                .showConfirm(
                    ResManager.loadKDString("是否确认禁用表单“%s”？", "PageListOperatePlugin_49", BOS_DEVPORTAL_NEW_PLUGIN,
                        bizFormName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(FORBIDDEN_FORM_CALLBACK));
        } else {
            getView()
                .showConfirm(
                    ResManager.loadKDString("确认要启用表单“%s”吗？", "PageListOperatePlugin_50", BOS_DEVPORTAL_NEW_PLUGIN,
                        bizFormName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLEFORMCALLBACK));
        }
    }

    /**
     * 页面处理成功后回调
     *
     * @param e
     */
    private void handleRefreshCallback(ClosedCallBackEvent e) {
        // The unit id starts as "0" for a dialog that returned no data; with data, each id is read
        // under its lower-case key first and then under its camel-case key, so both spellings
        // work.
        String bizUnitId = "0";
        String bizPageId = "";
        String bizAppId = "";
        String bizNumber = "";
        Map data = (Map)e.getReturnData();
        if (data != null) {
            bizPageId = (String)data.get(BIZPAGEID);
            bizPageId = bizPageId == null ? (String)data.get("bizPageId") : bizPageId;
            bizUnitId = (String)data.get(BIZUNITID);
            bizUnitId = bizUnitId == null ? (String)data.get("bizUnitId") : bizUnitId;
            bizAppId = (String)data.get(BIZAPPID);
            // The number is looked up only when a page id came back, and it is used only for the
            // extension log below.
            if (StringUtils.isNotBlank(bizPageId)) {
                bizNumber = MetadataDao.getNumberById(bizPageId);
            }
        }

        // The Git save runs even with empty ids, because saveMetadataToRepository swallows any
        // failure.
        saveMetadataToRepository(bizAppId, bizPageId);
        String pageType = getPageCache().get("currpagetype");
        // The tree is re-rendered for the returned group before the new page is marked, so the
        // mark targets the fresh rows.
        renderTreeEntity(pageType, 0, null, bizUnitId, "");
        markTargetPage(bizUnitId, bizPageId);

        if (KEY_EXTEND_PAGE_WINDOWCLOSE.equals(e.getActionId())) {
            writeLog(bizPageId, bizNumber, MetaLogType.FormDesign.getValue());
        }
    }

    /**
     * 创建/扩展/继承发布到git库
     * 
     * @param bizAppId
     * @param id
     */
    private void saveMetadataToRepository(String bizAppId, String id) {
        // Failures are logged at info level and not shown, so a Git problem never blocks the
        // refresh that follows.
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = getPageCache().get(GIT_SESSIONID);
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
        } catch (Exception e) {
            log.info("git save metadata error", e);
        }
    }

    /**
     * 导入页面回调
     *
     * @param event
     */
    private void handleImportPageCallback(ClosedCallBackEvent event) {
        // The import form returns either one JSON message or a list of them; any other type is
        // ignored.
        Object result = event.getReturnData();
        if (result instanceof JSONObject) {
            JSONObject message = (JSONObject)result;
            String errorMessage = message.getString("ERROR");
            String runtimeErrorMessage = message.getString("RUNTIMEERROR");
            String successMessage = message.getString("SUCCESS");
            // An ERROR message is shown and the tree is still re-rendered and marked before
            // returning, so partially imported pages appear.
            if (StringUtils.isNotBlank(errorMessage)) {
                getView().showErrorNotification(errorMessage);
                String bizUnitId = message.getString("bizunitid");
                String bizPageId = message.getString("bizpageid");
                String pageType = getPageCache().get("currpagetype");
                renderTreeEntity(pageType, 0, null, bizUnitId, "");
                markTargetPage(bizUnitId, bizPageId);
                return;
            }
            // Runtime errors take precedence over the success text; either way the tree is
            // re-rendered below.
            if (StringUtils.isNotBlank(runtimeErrorMessage)) {
                getView().showErrorNotification(runtimeErrorMessage);
            } else if (StringUtils.isNotBlank(successMessage)) {
                getView().showSuccessNotification(successMessage);
            }

            String bizUnitId = message.getString("bizunitid");
            String bizPageId = message.getString("bizpageid");
            String pageType = getPageCache().get("currpagetype");
            renderTreeEntity(pageType, 0, null, bizUnitId, "");
            markTargetPage(bizUnitId, bizPageId);
        } else if (result instanceof List) {
            // Several messages open the import message form; the tree is re-rendered only when
            // "importpage_bizunit" is cached.
            List<JSONObject> messages = (List)result;
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_importpagemsg");
            parameter.setCustomParam("importMsg", messages);
            getView().showForm(parameter);
            String importpageBizunit = getPageCache().get("importpage_bizunit");
            String pageType = getPageCache().get("currpagetype");
            if (StringUtils.isNotBlank(importpageBizunit)) {
                renderTreeEntity(pageType, 0, null, importpageBizunit, "");
            }
        }
    }

    /**
     * 表单删除回调
     * 
     * @param event
     */
    private void handlePageDeleteCallBack(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map<String, Object>)event.getReturnData();
        // Only the "ok" button acts; a closed form or another button leaves everything as it is.
        if (map != null && "ok".equals(map.get("btn"))) {
            String msg = (String)map.get("msg");
            String success = (String)map.get("success");
            Boolean isDelGITMetaData = (Boolean)map.get("isdelgitmetadata");
            if (msg != null) {
                getView().showErrorNotification(msg);
            }
            String bizformId = getPageCache().get("formid");
            // Example: layouts [f, l1, l2] for form f become [l1, l2] after the removal and [l1,
            // l2, f] after the add, so layouts are deleted before their form.
            List<String> layoutIds = BizObjectLayoutPageUtils.queryBizObjectLayout(bizformId, true);
            layoutIds.remove(bizformId);
            // 表单排在布局最后删除
            layoutIds.add(bizformId);
            boolean existErrMsg = false;
            StringBuilder errBuild = new StringBuilder();
            for (String layoutId : layoutIds) {
                // Nothing is deleted unless the confirm form reported success.
                if (success != null) {

                    String bizUnitId = getPageCache().get("bizunitid");
                    Boolean isCollection = Boolean.valueOf(getPageCache().get(IS_COLLECTION));
                    String bizAppId = getPageCache().get(KEY_BIZ_APPID);
                    // The cached ids were already read above, so removing them on the first pass
                    // does not affect later passes.
                    getPageCache().remove("formid");
                    getPageCache().remove(IS_COLLECTION);
                    DynamicFormInfo selectForm = getSelectForm();
                    String selectNumber = "";
                    if (selectForm != null) {
                        selectNumber = selectForm.getNumber();
                    }
                    AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                    String type = appMeta.getDevType();
                    writeLog(layoutId, null, MetaLogType.PageDelete.getValue());
                    Map<String, Object> result = DevportalUtil.deletePage(layoutId, bizUnitId, isCollection, bizAppId, type,
                        PAGETYPE, EntityId_Form);
                    if (result != null && result.get("message") != null) {
                        // A failed deletion shows its message and returns, leaving later layouts
                        // and the form itself in place.
                        if (result.get(KEY_SUCCESS) == null || !(boolean)result.get(KEY_SUCCESS)) {
                            getView().showErrorNotification(result.get("message").toString());
                            return;
                        }
                        if (StringUtils.isNotBlank(selectNumber)) {
                            SqlBuilder sql = new SqlBuilder();
                            // After a successful delete, the field entries keyed by the selected
                            // row's number are removed directly from the metadata database.
                            sql.append("delete from t_meta_fieldsentry ").appendIn("where fentityid", selectNumber);
                            DB.execute(DBRoute.meta, sql);
                        }
                    }

                    String pageType = getPageCache().get("currpagetype");
                    String currnode = getPageCache().get(CACHE_ID_CURR_NODE);
                    // The tree is re-rendered after each deletion for the cached group, or the
                    // root "0" when none is cached.
                    renderTreeEntity(pageType, 0, null, StringUtils.isBlank(currnode) ? "0" : currnode, "");
                    // Runtime-metadata rebuild problems do not stop the loop; they are joined as
                    // "a;b;" into one warning.
                    if (result != null && result.get("rebuildruntimemeta") != null) {
                        existErrMsg = true;
                        errBuild.append(result.get("rebuildruntimemeta"));
                        errBuild.append(";");
                    }
                }
            }
            if (existErrMsg) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("删除成功，存在问题：%s。", "PageListOperatePlugin_51", BOS_DEVPORTAL_NEW_PLUGIN), errBuild.toString()));
            } else {
                getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "PageListOperatePlugin_52", BOS_DEVPORTAL_NEW_PLUGIN), 1000);
            }
        }
    }

    /**
     * svn检入回调
     * 
     * @param event
     */
    private void handleSvnCheckInCallback(ClosedCallBackEvent event) {
        // The check-in form returns a JSON string; a null result means the user cancelled.
        JSONObject returnMsg = JSONObject.parseObject((String)event.getReturnData());
        if (returnMsg == null) {
            return;
        }
        String bizId = getPageCache().get(BIZID);
        String bizAppId = getPageCache().get(BIZAPPID);
        String checkinType = getPageCache().get("checkintype");
        String svnMsg = getPageCache().get(SVNMSG);
        boolean isChecked = Boolean.parseBoolean(getPageCache().get(ISCHECKED));
        // Credentials are read from the session named by the cached SVN message id, and the
        // password is decoded before use.
        SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(svnMsg);
        String userName = (String)sessionDao.getAttribute(USERNAME);
        String passWord = (String)sessionDao.getAttribute(P);
        String annotation = returnMsg.getString("annotation");
        boolean checkinappFlag = (boolean)returnMsg.get("checkinappflag");
        JSONObject pathMsg = JSONObject.parseObject(getPageCache().get("pathmsg"));
        String svnPath = pathMsg.getString("svnpath");
        String localPath = pathMsg.getString("localpath");
        SVNCodeHostingServiceImpl ssi = new SVNCodeHostingServiceImpl();
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception passwordException) {
            getView().showErrorNotification(passwordException.getMessage());
        }
        // 再次检查是否锁定
        String lockUser = ssi.getLockUser(bizId, checkinType, svnPath, userName, passWord);
        if (StringUtils.isNotBlank(lockUser)) {
            getView().showTipNotification(
                ResManager.loadKDString("当前资源已被%s锁定。", "PageListOperatePlugin_65", BOS_DEVPORTAL_NEW_PLUGIN, lockUser));
            return;
        }

        getPageCache().remove(BIZID);
        getPageCache().remove("checkintype");
        getPageCache().remove("pathMsg");
        // 提交
        JSONObject checkInReturnMsg = new JSONObject();

        // Only page and script types are committed; for any other type an empty result is passed
        // to checkinMsg.
        if (PAGETYPE.equals(checkinType)
            || "SCRIPT_TYPE".equals(checkinType)) {
            List<String> bizIds = new ArrayList<>();
            bizIds.add(bizId);
            checkInReturnMsg = SVNManageUtil.checkIn(bizAppId, checkinType, svnPath, localPath, userName, passWord,
                annotation, checkinappFlag, bizIds, null);
        }

        SVNManageUtil.checkinMsg(checkInReturnMsg, svnMsg, getView(), isChecked);
        // The message id is cleared only after checkinMsg has used it.
        getPageCache().remove(SVNMSG);
    }

    /**
     * svn登录
     * 
     * @param event
     */
    private void handleSvnLoginCallback(ClosedCallBackEvent event) {
        // Credentials from the login form are cached; with remember checked they are also written
        // to the session under a key built from the SVN path, and from the mobile URL when one is
        // given.
        JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
        if (sourceMsg != null) {
            String sessionId = getPageCache().get(SVNMSG);
            String svnPath = sourceMsg.getString("svnpath");
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String operateKey = sourceMsg.getString(SVNOPERATEKEY);
            String id = sourceMsg.getString("svnoperateid");
            String type = sourceMsg.getString("svnoperatetype");
            Boolean isChecked = sourceMsg.getBoolean(ISCHECKED);

            getPageCache().put(USERNAME, userName);
            getPageCache().put(P, passWord);

            // 复选框选中，保存用户信息至会话和localstorage中
            if (isChecked) {
                JSONObject userInfo = new JSONObject();
                userInfo.put(USERNAME, userName);
                userInfo.put(P, passWord);
                String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
                sessionDao.setAttribute(sessionKey, userInfo.toJSONString());
                // 检出路径兼容
                String mobilesvnurl = sourceMsg.getString("mobilesvnurl");
                if (mobilesvnurl != null) {
                    String sessionKey2 = AppUtils.getSessionKey(mobilesvnurl, sessionId);
                    sessionDao.setAttribute(sessionKey2, userInfo.toJSONString());
                }
                IClientViewProxy clientViewProxy =
                        (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setClientLocalStorage(SVNMSG, sessionId);
                // Storing the session id lets svnOperate pass it on later operations.
                getPageCache().put(SVN_SESSIONID, sessionId);
            }

            // diff单独处理
            if (SVNDIFF.equals(operateKey)) {
                JSONObject userInfo = new JSONObject();
                userInfo.put(USERNAME, userName);
                userInfo.put(P, passWord);
                String oldsessionId = AppUtils.getSessionIdForSvnDiff(getPageCache().get("old_svnmsg"));
                String sessionKey = AppUtils.getSessionKeyForSvnDiff(svnPath, oldsessionId);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(oldsessionId);
                sessionDao.setAttribute(sessionKey, userInfo.toJSONString());
            }

            // An ERROR from the login form is shown instead of running the operation; otherwise
            // the operation the login was for runs now.
            if (StringUtils.isNotBlank(sourceMsg.get("ERROR"))) {
                getView().showErrorNotification((String)sourceMsg.get("ERROR"));
            } else {
                SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, isChecked, this);
            }
        }
    }

    /**
     * The operation runs right after login; the session id is remembered only afterwards, and only
     * when the user checked the box.
     */
    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
        if (sourceMsg == null) {
            return;
        }
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(P);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(KEY_GITURL);
        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);

        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository,
            userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);
        Boolean isChecked = sourceMsg.getBoolean(ISCHECKED);
        if (isChecked) {
            IClientViewProxy clientViewProxy =
                (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setClientLocalStorage(GITMSG, sessionId);
            getPageCache().put(GIT_SESSIONID, sessionId);
        }
    }

    /**
     * git提交回调
     * 
     * @param event
     */
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        // Result codes: both "nochange" variants and "success" only show a message;
        // "success_commitandpush" goes on to push; any other value is shown as a failure reason.
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            // 提示暂无提交
            getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "PageListOperatePlugin_55", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        } else if ("success".equals(result)) {
            // 提交成功
            getView().showMessage(ResManager.loadKDString("提交成功。", "PageListOperatePlugin_56", BOS_DEVPORTAL_NEW_PLUGIN));
        } else if ("success_commitandpush".equals(result)) {
            // 提交成功并且需要拉起推送
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString("giturl");
            String personalGitRepository = returnResult.getString("personalgitrepository");
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString("username");
            String passWord = returnResult.getString("password");
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString(BIZAPPID);
            // The same file array is handed to beforePush and then to push, and push runs only
            // when beforePush returns true.
            Boolean flag = GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath,
                id, type, this, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString("gitrepository");
                String projectURL = returnResult.getString(PROJECTURL);
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, personalGitRepository, gitBranch, gitRootpath,
                    projectURL, userName, passWord, type, this, fileArray);
            }
        } else {
            // 提交失败
            getView().showErrorNotification(ResManager.loadKDString("提交失败：%s。", "PageListOperatePlugin_57", BOS_DEVPORTAL_NEW_PLUGIN, result));
            return;
        }
    }

    /**
     * git更新(还原，拉取等)回调
     * 
     * @param event
     */
    private void handleGitUpdateCallback(ClosedCallBackEvent event) {
        // A null result ends silently; otherwise the stored key, id, type and message id restart
        // the operation through GitOperationUtil.
        JSONObject result = (JSONObject)event.getReturnData();
        if (result == null) {
            return;
        }
        String gitOperateKey = result.getString(GITOPERATEKEY);
        String gitOperateId = result.getString(GITOPERATEID);
        String gitOperateType = result.getString(GITOPERATETYPE);
        String gitmsg = result.getString(GITMSG);
        GitOperationUtil.beforeGitOperate(gitOperateKey, gitOperateId, gitOperateType, gitmsg, this);
    }

    /**
     * 处理svn还原，移除相关confirm的回调
     */
    private void handleSvnOperateConfirmCallBack() {
        // The arguments come from the cached "svninfo" entry, which is removed before the
        // operation runs so a later confirm cannot reuse it.
        JSONObject svnInfo = JSONObject.parseObject(getPageCache().get("svninfo"));
        String id = svnInfo.getString("svnoperateid");
        String type = svnInfo.getString("svnoperatetype");
        String operateKey = svnInfo.getString(SVNOPERATEKEY);
        String sessionId = svnInfo.getString("svnoperatesessionid");
        getPageCache().remove("svninfo");
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
    }

    /**
     * 处理git还原，移除相关confirm的回调
     */
    private void handleGitOperateConfirmCallBack() {
        // Git counterpart: "gitinfo" is read, removed and its values passed to beforeGitOperate.
        JSONObject gitInfo = JSONObject.parseObject(getPageCache().get("gitinfo"));
        String id = gitInfo.getString("gitoperateid");
        String type = gitInfo.getString(GITOPERATETYPE);
        String operateKey = gitInfo.getString(GITOPERATEKEY);
        String sessionId = gitInfo.getString("gitoperatesessionid");
        getPageCache().remove("gitinfo");
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }

    /**
     * 移除单元测试列表相关表单的数据
     * @param messageBoxClosedEvent
     */
    private void handleDeletePageUnitTestConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The cached page number is removed whatever the answer, and unit-test details are deleted
        // only on Yes.
        final String pageNumber = getPageCache().get("pagenumber");
        getPageCache().remove("pagenumber");
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            QFilter[] filters = {new QFilter("txt_object_id", "=", pageNumber)};
            DeleteServiceHelper.delete("ide_unit_test_detail", filters);
        }
    }

    /**
     * 处理git更新冲突确认回调
     * @param messageBoxClosedEvent
     */
    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes the cached Git state opens the resolve form; its URL, repository, file list and
        // credential entries are then removed from the cache.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 选择Yes时拉起冲突解决页面，否则提示错误
            String projectURL = getPageCache().get(PROJECTURL);
            String gitUrl = getPageCache().get(KEY_GITURL);
            String gitRepository = getPageCache().get(GITREPOSITORY);
            String gitbranch = getPageCache().get("gitbranch");
            String gitrootpath = getPageCache().get("gitrootpath");
            String bizAppId = getPageCache().get(BIZAPPID);
            String personalGitRepository = getPageCache().get(PERSONALGITREPOSITORY);
            String arr = getPageCache().get("arr");
            String userName = getPageCache().get(USERNAME);
            String passWord = getPageCache().get(P);

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_gitresolve");
            parameter.setCloseCallBack(new CloseCallBack(this, "gitpushcallback"));
            parameter.setCustomParam(KEY_GITURL, gitUrl);
            parameter.setCustomParam(GITREPOSITORY, gitRepository);
            parameter.setCustomParam("gitbranch", gitbranch);
            parameter.setCustomParam("gitrootpath", gitrootpath);
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
            parameter.setCustomParam(PROJECTURL, projectURL);
            parameter.setCustomParam("filearr", arr);
            parameter.setCustomParam(USERNAME, userName);
            parameter.setCustomParam(P, passWord);
            getView().showForm(parameter);

            getPageCache().remove(PROJECTURL);
            getPageCache().remove(KEY_GITURL);
            getPageCache().remove(GITREPOSITORY);
            getPageCache().remove(PERSONALGITREPOSITORY);
            getPageCache().remove("arr");
            getPageCache().remove(USERNAME);
            getPageCache().remove(P);

        } else {
            String errorMsg = "";
            // Example: key "push" prefixes the conflict text with the push-failed message;
            // "revert" and unknown keys show the conflict text alone.
            String operateKey = getPageCache().get(GITOPERATEKEY);
            switch (operateKey) {
                case "commit":
                    errorMsg = ResManager.loadKDString("提交失败", "PageListOperatePlugin_58", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "push":
                    errorMsg = ResManager.loadKDString("推送失败", "PageListOperatePlugin_59", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "update":
                    errorMsg = ResManager.loadKDString("更新失败", "PageListOperatePlugin_60", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "revert":
                    errorMsg = "";
                    break;
                default:
                    break;
            }

            errorMsg = errorMsg
                + ResManager.loadKDString("仓库存在冲突。", "PageListOperatePlugin_61", BOS_DEVPORTAL_NEW_PLUGIN);
            getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * 处理删除功能分组的回调
     */
    private void handleUnitDeleteConfirmCallBack() {
        // The group id is removed before deleteUnit, but the app id is removed only afterwards
        // because deleteUnit reads it from the cache.
        String bizUnitId = getPageCache().get(BIZUNITID);
        getPageCache().remove(BIZUNITID);
        // 删除功能分组
        deleteUnit(bizUnitId);
        String bizAppId = getPageCache().get(KEY_BIZAPPID);
        this.getPageCache().remove(KEY_BIZAPPID);
        // 刷新功能分组节点
        JSONArray array = DevportalUtil.getUnitListData(bizAppId);
        JSONObject data = new JSONObject();
        data.put(BIZUNITID, bizUnitId);
        data.put("items", array);
        ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("DELETE_UNIT", data);
        // 重置资源过滤项
        ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("RESET_RESOURCEFILTER",
            new JSONArray());
    }

    /**
     * 标准表单启用/禁用
     * 
     * @param event
     */
    private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes acts; the form, its master and entity ids and the filters all come from the
        // cache filled by publishForm.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String fromId = getPageCache().get(KEY_BIZFORMID);
            String bizMasterId = getPageCache().get(KEY_MASTERID);
            String bizEntityId = getPageCache().get(KEY_BIZENTITYID);
            String bizUnitId = getPageCache().get(BIZUNITID);
            String bizAppId = getPageCache().get(BIZAPPID);

            String deviceFilter = getPageCache().get(DEVICEFILTER);
            String modelTypeFilter = getPageCache().get(MODELTYPEFILTER);
            String pageAttributeFilter = getPageCache().get(PAGEATTRIBUTEFILTER);
            DynamicObject formObject = BusinessDataServiceHelper.loadSingle(fromId, EntityId_Form);
            // A blank entity id means the form has no base data entity, so only the form row is
            // updated.
            DynamicObject entityObject = StringUtils.isBlank(bizEntityId) ? null
                : BusinessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
            // The version is set to the current time, so every enable or disable saves a new
            // version value.
            formObject.set("version", System.currentTimeMillis());
            int enable = 0;
            if (ENABLEFORMCALLBACK.equals(event.getCallBackId())) {
                enable = 1;
                formObject.set(KEY_ENABLED, true);
                if (entityObject != null) {
                    entityObject.set(KEY_ENABLED, true);
                }
            } else if (FORBIDDEN_FORM_CALLBACK.equals(event.getCallBackId())) {
                enable = 0;
                formObject.set(KEY_ENABLED, false);
                if (entityObject != null) {
                    entityObject.set(KEY_ENABLED, false);
                }
            }
            SaveServiceHelper.update(formObject);
            if (entityObject != null) {
                SaveServiceHelper.update(entityObject);
            }
            // Runtime metadata is rebuilt from the master id after both rows are saved, so the
            // rebuild sees the new flag.
            MetadataDao.rebuildRuntimeMetaById(bizMasterId);
            // 记日志
            String formNumber = formObject.getString(KEY_NUMBER);
            writeLog(fromId, formNumber, MetaLogType.PageEnable.getValue());

            getPageCache().remove(fromId);
            getPageCache().remove(bizMasterId);
            getPageCache().remove(bizEntityId);
            JSONObject arg = new JSONObject();
            arg.put(BIZUNITID, bizUnitId);
            arg.put(BIZAPPID, bizAppId);
            if (!StringUtils.isBlank(deviceFilter) && !StringUtils.isBlank(modelTypeFilter)
                && !StringUtils.isBlank(pageAttributeFilter)) {
                arg.put(DEVICEGROUP, deviceFilter);
                arg.put(PAGEITEMPAGEGROUP, modelTypeFilter);
                arg.put(SORTBIZPAGEGROUP, pageAttributeFilter);
            }
            if (ENABLEFORMCALLBACK.equals(event.getCallBackId())) {
                getView()
                    .showMessage(ResManager.loadKDString("表单已启用成功。", "PageListOperatePlugin_62", BOS_DEVPORTAL_NEW_PLUGIN));
            } else if (FORBIDDEN_FORM_CALLBACK.equals(event.getCallBackId())) {
                getView()
                    .showMessage(ResManager.loadKDString("表单禁用成功。", "PageListOperatePlugin_63", BOS_DEVPORTAL_NEW_PLUGIN));
            }
            // The row style is redrawn with 1 for enabled and 0 for disabled.
            renderEnableStyle(enable);
        }
    }

    /**
     * 新增保存后打开操作选择页
     * 
     * @param e
     */
    private void handleAppDetailsCreateCallBack(ClosedCallBackEvent e) {
        // Adds the cached page type to the returned map, saves the new page to Git, then opens the
        // operation selector with the whole map as its parameters.
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
        String pageType_cache = getPageCache().get("pageType_cache");
        returnData.put("pageType", pageType_cache);
        String bizAppId = (String)returnData.get("bizAppId");
        String formId = (String)returnData.get("bizPageId");
        saveMetadataToRepository(bizAppId, formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_operateselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(returnData);
        parameter.setCloseCallBack(new CloseCallBack(this, "appDetails_closeOperationSelect"));
        getView().showForm(parameter);
    }

    /**
     * 扩展后打开操作选择页
     * 
     * @param e
     */
    private void handleAppDetailsExtendCallBack(ClosedCallBackEvent e) {
        // Like the create handler, but marks the data with isExtend "yes" and does not save to
        // Git.
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
        String pageType_cache = getPageCache().get("pageType_cache");
        returnData.put("pageType", pageType_cache);
        returnData.put("isExtend", "yes");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_operateselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(returnData);
        parameter.setCloseCallBack(new CloseCallBack(this, "appDetails_closeOperationSelect"));
        getView().showForm(parameter);
    }

    /**
     * 操作选择页关闭后执行，树定位到选中页
     * 
     * @param e
     */
    private void handleAppDetailsCloseOperationSelectCallBack(ClosedCallBackEvent e) {
        // The selector returns camel-case keys; the tree is rendered for the group before the page
        // is marked.
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
        String bizUnitId = (String)returnData.get("bizUnitId");
        String bizPageId = (String)returnData.get("bizPageId");
        String pageType = (String)returnData.get("pageType");
        renderTreeEntity(pageType, 0, null, bizUnitId, "");
        markTargetPage(bizUnitId, bizPageId);
    }

    /**
     * 查看继承树页面关闭回调，在当前应用上直接定位，否则跳转到对应应用详情
     * 
     * @param e
     */
    private void handleViewPageInheritTreeCallBack(ClosedCallBackEvent e) {
        // A target in this app is located in place; a target in another app opens that app's
        // detail at the same group, page and page type.
        String currentAppId = getPageCache().get("currentAppId");
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
        String bizUnitId = (String)returnData.get(BIZUNITID);
        String bizAppId = (String)returnData.get(BIZAPPID);
        String bizPageId = (String)returnData.get(BIZPAGEID);
        String pageType = getPageCache().get("currpagetype");
        if (currentAppId.equals(bizAppId)) {
            renderTreeEntity(pageType, 0, null, bizUnitId, "");
            markTargetPage(bizUnitId, bizPageId);
        } else {
            MyAppUtils.showAppDetail(getView(), bizAppId, bizUnitId, bizPageId, pageType);
        }
    }

    /**
     * 获取扩展应用id
     * 
     * @param bizAppId
     * @return
     */
    private String getExtAppByAppId(String bizAppId) {
        // Looks for apps whose master id is the given app and whose ISV is the current one; for
        // the hard-coded vendor id, rows with a null or single-space ISV also match.
        QFilter q = new QFilter(KEY_MASTERID, "=", bizAppId);
        // 查询当前产品化用户创建的应用
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        if ("kingdee".equalsIgnoreCase(currentIsv)) {
            QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }
        String extAppId = "";
        QFilter[] filters = {q, qIsv};
        DynamicObjectCollection apps =
            QueryServiceHelper.query(EntityId_App, "id,number", filters);
        // The first row found wins; with no match the result is "", which extendForm treats as
        // "extend the app first".
        if (apps != null && !apps.isEmpty()) {
            DynamicObject app = apps.get(0);
            extAppId = app.getString("id");
        }
        return extAppId;
    }

    /**
     * 写元数据日志
     * 
     * @param formId
     * @param formNumber
     * @param type
     */
    private void writeLog(String formId, String formNumber, String type) {
        // Each log entry gets a new global id; any failure is logged with its stack trace and
        // swallowed.
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, type, fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 查询当前应用所在业务云的可继承业务模板，无模板时返回true
     * 
     * @param bizAppId
     * 
     * @return
     */
    private boolean currentAppHaveBusinessTemplate(final String bizAppId) {
        // Builds a quoted id list for the SQL IN clause: other apps of the same cloud first, the
        // current app last. Example: cloud apps a1 and a2 with a2 current gives 'a1','a2'.
        final Set<Map<String, Object>> templateList = new HashSet<>(16);
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        final StringBuilder rt = new StringBuilder();
        String bizCloudId = appMetadata.getBizCloudID();
        JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
        if (!bizAppObjects.isEmpty()) {
            for (Object bizAppObject : bizAppObjects) {
                JSONObject appInfo = (JSONObject)bizAppObject;
                String appId = (String)appInfo.get("id");
                if (!bizAppId.equals(appId)) {
                    rt.append('\'');
                    rt.append(appId);
                    rt.append("',");
                }
            }
        }
        rt.append('\'');
        rt.append(bizAppId);
        rt.append('\'');
        // The types 1 and 12 are the java.sql.Types codes for CHAR and VARCHAR; the values bind in
        // order to the three question marks of the query.
        final SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":fistemplate", 1, "1");
        params[1] = new SqlParameter(":flocaleid", 12, "zh_CN");
        params[2] = new SqlParameter(":ftype", 1, "2");
        String selectSql = String.format(
            "select a.fnumber,b.fname,a.fmodeltype,c.fisinherit,c.fid,c.fentityid from t_meta_entitydesign a,t_meta_entitydesign_l b, t_meta_formdesign c " +
            "where a.fbizappid in (%s) and a.fistemplate=? and a.fmodeltype in ('BillFormModel', 'BaseFormModel') and b.flocaleid=? and c.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber " +
            "order by a.fnumber asc", rt);
        DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<Set<Map<String, Object>>>() {
            @Override
            public Set<Map<String, Object>> handle(final ResultSet rs) throws KDException {
                try {
                    while (rs.next()) {
                        boolean isInherit = rs.getBoolean("fisinherit");
                        // Templates that do not allow inheritance are skipped; only the number in
                        // column 1 is kept.
                        if (!isInherit) {
                            continue;
                        }
                        Map<String, Object> template = new HashMap<>(3);
                        template.put("number", rs.getString(1));
                        templateList.add(template);
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("error:%s", e.getMessage())});
                }
                return templateList;
            }
        });
        // Returns true when no inheritable template was found.
        return templateList.isEmpty();
    }

}
