/*
 * Runs a developer-portal health-check page with two halves: an application check and a
 * system-garbage check. The application check opens a check-item dialog. Its closedCallBack then
 * runs appIntegrityChecking for each chosen app, which calls the form, app-metadata, unit, menu
 * and script checks. Results go three ways: auto-repairable errors become rows in the entry grid,
 * manual errors are saved to the two error tables, and other-developer apps are kept in the page
 * cache for showDetail. The system check builds a garbage tree whose group ids are the parent ids
 * that gotoClean switches on when it deletes the selected leaves.
 */
package kd.bos.devportal.checking.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.RuntimeEntityMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form plugin and tab listener for the checking page. Apart from the logger, the only fields are
 * string constants. State that must survive between events is kept in the page cache (keys
 * "isverror" and "rows") and in the entry grid, because each event is handled separately.
 */
public class CheckingPlugin extends AbstractFormPlugin implements TabSelectListener {

    private final static Log logger = LogFactory.getLog(CheckingPlugin.class);

    /**
     * Serves twice: as the button key registered for clicks and as the confirm callback id that
     * confirmCallBack matches before it runs gotoFixall.
     */
    private static final String BTN_FIXALL = "fixall";
    private static final String RECHECKALL = "recheckall";
    private static final String BTN_SHOWDETAIL = "showdetail";
    private static final String SHOWDETAIL1 = "showdetail1";
    /**
     * Tab页签
     */
    private static final String CHECKTAB = "checktab";
    /**
     * Tab-myappMsg
     */
    private static final String APPCHECKINGMSG = "appcheckingmsg";
    /**
     * 应用失败子的表
     */
    private static final String BOS_DEVP_APPINTEGRITYERR = "bos_devp_appintegrityerr";
    /**
     * 失败子项的表
     */
    private static final String BOS_DEVP_INTEGRITYERROR = "bos_devp_integrityerror";
    /**
     * 非开发商提示详情
     */
    private static final String ISVERROR = "isverror";
    /**
     * 非开发商应用异常数量
     */
    private static final String NUMBERFIELD = "numberfield";
    /**
     * 自动修复 - 错误内容
     */
    private static final String UNITERRORENTRY = "uniterrorentry";
    private static final String UNITERROR_APPNAME = "uniterror_appname";
    private static final String UNITERROR_CHECKITEM = "uniterror_checkitem";
    private static final String UNITERROR_DESCRIBE = "uniterror_describe";
    private static final String UNITERROR_FIXRESULT = "uniterror_fixresult";

    /**
     * These three columns locate the record behind a grid row when it is repaired. The error type
     * column holds the IntegrityError type: "2" marks an app-metadata error, and "31", "32" and
     * "33" mark a form, script or test case whose function group is gone.
     */
    private static final String UNITERROR_APPID = "uniterror_appid";
    private static final String UNITERROR_ERRORID = "uniterror_errorid";
    private static final String UNITERROR_ERRORTYPE = "uniterror_errortype";

    /**
     * These are the ids of the top-level garbage tree groups. They come back as "parentid" on the
     * selected leaves, and gotoClean's switch uses them as case labels, so the ids here and the
     * case labels must stay equal.
     */
    private static final String APPGARBAGE = "appGarbage";
    private static final String FORMGARBAGE = "formGarbage";
    private static final String SCRIPTGARBAGE = "scriptGarbage";
    private static final String ENTITYGARBAGE = "entityGarbage";
    private static final String RUNTIMEGARBAGE = "runtimeGarbage";

    /**
     * Used as the id of the runtime-entity subgroup under the runtime group, and therefore also as
     * a gotoClean case label. The runtime-form subgroup uses the literal "form" in the same way.
     */
    private static final String ENTITY = "entity";
    private static final String NUMBER = "number";
    /**
     * 国际化标识符
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String KEY_APPID = "appid";
    private static final String KEY_CHECKTIME = "checktime";
    /**
     * Each check time is formatted with this pattern and parsed back through Timestamp.valueOf,
     * which drops the milliseconds: 12:30:45.678 is stored as 12:30:45.0.
     */
    private static final String KEY_DATEFM = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void registerListener(EventObject e) {
        // click lowercases the control key before its switch, so every key registered here must be
        // lowercase to reach a case.
        addClickListeners("appbt", "sysbt", "apprecheckbt", "sysrecheckbt", "cleanbt", BTN_FIXALL, RECHECKALL,
                "blankcheckingtab", BTN_SHOWDETAIL, SHOWDETAIL1);
        // Listens to the check tab so that tabSelected can send a click on the blank tab back to
        // the application tab.
        Tab tab = this.getView().getControl(CHECKTAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //默认一进来选中应用
        Tab tab = this.getControl(CHECKTAB);
        // Opens on the application tab. The two message fields hold the idle texts until a check
        // replaces them.
        tab.activeTab("appcheckingtab");

        //右侧检查内容提示文字信息
        this.getModel().setValue(APPCHECKINGMSG, ResManager.loadKDString("检查元数据及关联关系，提升应用完整性及系统运行稳定性",
                "CheckingPlugin_0", BOS_DEVPORTAL_PLUGIN));
        this.getModel().setValue("syscheckingmsg", ResManager.loadKDString("系统中可能残留无用的系统垃圾，过多时可能影响系统的性能及稳定性",
                "CheckingPlugin_1", BOS_DEVPORTAL_PLUGIN));
        //禁用recheckall按钮
        getView().setEnable(Boolean.FALSE, new String[]{RECHECKALL});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The robot image is fetched up front, but only the branch with nothing to repair changes
        // its picture.
        IImage im = (IImage) getView().getControl("imageap");
        // A dialog closed without return data, or a callback with another action id, changes
        // nothing on the page and in the tables.
        if (e.getReturnData() != null && "checkitemcallback".equals(e.getActionId())) {
            List<IntegrityCheckingResult> autoError = new ArrayList<>();
            JSONArray ISVErrorArray = new JSONArray();
            // 获取选中项
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // "items" holds the chosen check numbers (1 for the form and metadata checks, 2 for
            // the relation checks). "apps" holds the app ids to check. "errorapps" holds ids that
            // are recorded as metadata errors straight away, without running appIntegrityChecking.
            JSONArray items = (JSONArray) returnData.get("items");
            JSONArray apps = (JSONArray) returnData.get("apps");
            JSONArray errorApps = (JSONArray) returnData.get("errorapps");

            // Both error tables are cleared with a null filter before any row is written, so the
            // rows written below reflect only this run.
            DeleteServiceHelper.delete(BOS_DEVP_APPINTEGRITYERR, null);
            DeleteServiceHelper.delete(BOS_DEVP_INTEGRITYERROR, null);

            // Each app listed under "errorapps" becomes a manual error of type 2 carrying the app
            // id, and gets one summary row with manualerrornum 1 plus one detail row.
            QFilter qFilter = new QFilter("id", "in", errorApps);
            DynamicObject[] appObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                    "id,name,number", new QFilter[]{qFilter});
            List<IntegrityCheckingResult> manualError = new ArrayList<>(appObjects.length);
            // Each app gets its own error list, created inside the loop, so each result holds
            // only its own error and createNewIntegrityErrorData saves one row per app.
            // One id is drawn per loaded app, and dbIds[i] is indexed by the same i as appObjects.
            // The ids come from the app-error table's sequence even though one row per app is
            // saved below.
            long[] dbIds = DB.genLongIds(BOS_DEVP_APPINTEGRITYERR, appObjects.length);
            for (int i = 0; i < appObjects.length; i++) {
                String bizAppId = appObjects[i].getString("id");
                String appName = appObjects[i].getLocaleString("name").getLocaleValue();
                IntegrityCheckingResult result = new IntegrityCheckingResult(bizAppId);
                result.setAppName(appName);

                List<IntegrityError> appmetaError = new ArrayList<>(1);
                IntegrityError error = new IntegrityError(2);
                error.setErrorId(bizAppId);
                String msg = String.format(ResManager.loadKDString("应用 %s 元数据出错", "CheckingPlugin_18", BOS_DEVPORTAL_PLUGIN), appName);
                error.setDescription(msg);
                appmetaError.add(error);

                result.setAppmetaError(appmetaError);

                manualError.add(result);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_APPINTEGRITYERR);
                dynamicObject.set("id", dbIds[i]);
                dynamicObject.set(KEY_APPID, bizAppId);
                dynamicObject.set("appname", appName);
                dynamicObject.set("manualerrornum", 1);
                dynamicObject.set("manualfixnum", 0);
                dynamicObject.set("autoerrornum", 0);
                dynamicObject.set("autofixnum", 0);
                // Stores the check time as described for KEY_DATEFM, so the summary rows and
                // detail rows of one run compare at whole-second precision.
                dynamicObject.set(KEY_CHECKTIME, Timestamp.valueOf(new SimpleDateFormat(KEY_DATEFM).format(new Date())));
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // The single-element appmetaError list produces exactly one row in the detail
                // table for this app.
                createNewIntegrityErrorData(appmetaError, bizAppId);
            }

            // One id is drawn for each checked app, whether or not it ends up with a summary row.
            // ids[i] is used only when app i has manual errors.
            long[] ids = DB.genLongIds(BOS_DEVP_APPINTEGRITYERR, apps.size());
            // 开始进行体检
            for (int i = 0; i < apps.size(); i++) {
                boolean flag = false;
                // Runs the checks selected by items on one app. The result's lists are filled only
                // for the check groups selected.
                IntegrityCheckingResult result = appIntegrityChecking(apps.getString(i), items);
                // An app with any error that was built by another developer goes only into
                // ISVErrorArray. It gets no summary row, and its errors reach neither the grid nor
                // the error tables.
                if (result.getISVError() != null) {       // 非开发商开发的应用
                    ISVErrorArray.add(result);
                } else {
                    if (!result.getFormRebuildError().isEmpty()
                            || !result.getMenuError().isEmpty()
                            || !result.getScriptError().isEmpty()) {       // 需手动修复的
                        manualError.add(result);
                        flag = true;
                    }
                    // The manual and auto tests are independent, so one app can be in both lists.
                    // For example, an app with one broken menu and one orphaned script is counted
                    // in each.
                    if (!result.getUnitError().isEmpty()       // 可自动修复的
                            || !result.getAppmetaError().isEmpty()) {
                        autoError.add(result);
                    }
                    // The summary row is written only for apps with manual errors. manualerrornum
                    // adds the three manual lists (for example 2 form errors + 1 menu + 0 scripts
                    // = 3). autoerrornum counts unit errors only, without the appmeta ones.
                    if (flag) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_APPINTEGRITYERR);
                        dynamicObject.set("id", ids[i]);
                        dynamicObject.set(KEY_APPID, apps.get(i));
                        dynamicObject.set("appname", result.getAppName());
                        dynamicObject.set("manualerrornum", result.getFormRebuildError().size()
                                + result.getMenuError().size()
                                + result.getScriptError().size());
                        dynamicObject.set("manualfixnum", 0);
                        dynamicObject.set("autoerrornum", result.getUnitError().size());
                        dynamicObject.set("autofixnum", 0);
                        dynamicObject.set(KEY_CHECKTIME, Timestamp.valueOf(new SimpleDateFormat(KEY_DATEFM).format(new Date())));
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
            }
            // 控制提示信息
            if (autoError.isEmpty() && manualError.isEmpty()) {
                getView().setVisible(Boolean.TRUE, new String[]{"appcheckingpanel"});
                getView().setVisible(Boolean.FALSE, new String[]{"appresultpanel"});
                //检查无异常项的体检机器人的图片
                im.setUrl("/images/pc/emotion/safe_after_checking.png");
                if (ISVErrorArray.isEmpty()) {       // 开发商应用，无错
                    getModel().setValue(APPCHECKINGMSG, ResManager.loadKDString("应用很健康，暂无异常项",
                            "CheckingPlugin_2", BOS_DEVPORTAL_PLUGIN));
                    getView().setVisible(Boolean.FALSE, new String[]{"isverrormsg"});
                    getView().setVisible(Boolean.FALSE, new String[]{"showdetail"});
                } else {                              // 存在非本开发商开发的应用
                    getModel().setValue(APPCHECKINGMSG, ResManager.loadKDString("您的应用十分健康，无需修复",
                            "CheckingPlugin_3", BOS_DEVPORTAL_PLUGIN));
                    getView().setVisible(Boolean.TRUE, new String[]{"isverrormsg"});
                    getView().setVisible(Boolean.TRUE, new String[]{"showdetail"});
                    // showDetail later reads this JSON back from the page cache to list the
                    // skipped apps.
                    getPageCache().put(ISVERROR, ISVErrorArray.toJSONString());
                }
            } else {
                // The counter and detail link for other-developer apps are shown only when at
                // least one was found. The count is the number of such apps, not the number of
                // their errors.
                if (ISVErrorArray.isEmpty()) {
                    getView().setVisible(Boolean.FALSE, new String[]{"labelap"});
                    getView().setVisible(Boolean.FALSE, new String[]{NUMBERFIELD});
                    getView().setVisible(Boolean.FALSE, new String[]{"labelap7"});
                    getView().setVisible(Boolean.FALSE, new String[]{"showdetail1"});
                } else {                 // 不可检测的应用错误数量
                    getView().setVisible(Boolean.TRUE, new String[]{"labelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{NUMBERFIELD});
                    getModel().setValue(NUMBERFIELD, ISVErrorArray.size());
                    getView().setVisible(Boolean.TRUE, new String[]{"labelap7"});
                    getView().setVisible(Boolean.TRUE, new String[]{"showdetail1"});
                    // 更新PageCache中的数据
                    getPageCache().put(ISVERROR, ISVErrorArray.toJSONString());
                }
                // Both sides of the split start with flex off. Each side is switched back on only
                // when its own list is empty.
                SplitContainer split = getControl("splitcontainerap");
                // App处的splitflex隐藏
                split.changeFlexStatus(SplitDirection.left, false);
                split.changeFlexStatus(SplitDirection.right, false);

                getView().setVisible(Boolean.FALSE, new String[]{"appcheckingpanel"});
                getView().setVisible(Boolean.TRUE, new String[]{"appresultpanel"});
                getView().setVisible(Boolean.TRUE, new String[]{"manualfixpanel"});
                getView().setVisible(Boolean.TRUE, new String[]{"autofixpanel"});
                // 可以自动检测的应用错误
                if (autoError.isEmpty()) {
                    //控制修复错误项的panel
                    split.changeFlexStatus(SplitDirection.left, true);
                } else {
                    int j = 0;
                    int size = autoError.size();
                    // The grid is emptied first so that row index j, counted from 0, lines up with
                    // the rows appended by batchCreateNewEntryRow. j runs across all apps.
                    this.getModel().deleteEntryData(UNITERRORENTRY);
                    for (int i = 0; i < size; i++) {
                        IntegrityCheckingResult result = autoError.get(i);
                        if (result.getISVError() == null) {
                            // Appends one row per unit error and one per metadata error. For
                            // example, if app A has 2 unit errors and 1 metadata error, rows 0 to
                            // 2 are filled, and the next app starts at j = 3.
                            this.getModel().batchCreateNewEntryRow(UNITERRORENTRY, result.getAppmetaError().size()
                                    + result.getUnitError().size());
                            for (IntegrityError error : result.getUnitError()) {
                                // 应用名称
                                this.getModel().setValue(UNITERROR_APPNAME, autoError.get(i).getAppName(), j);
                                // 体检项
                                this.getModel().setValue(UNITERROR_CHECKITEM, ResManager.loadKDString("关联关系",
                                        "CheckingPlugin_4", BOS_DEVPORTAL_PLUGIN), j);
                                // 问题描述
                                this.getModel().setValue(UNITERROR_DESCRIBE, error.getDescription(), j);
                                // 修复结果
                                this.getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("未修复",
                                        "CheckingPlugin_5", BOS_DEVPORTAL_PLUGIN), j);
                                // 应用ID,用做修复时定位
                                this.getModel().setValue(UNITERROR_APPID, autoError.get(i).getAppId(), j);
                                // 异常项主键ID,用做修复时定位
                                this.getModel().setValue(UNITERROR_ERRORID, error.getErrorId(), j);
                                // 异常类型
                                this.getModel().setValue(UNITERROR_ERRORTYPE, error.getType(), j);
                                // j moves on exactly once per filled row. This keeps it equal to
                                // the number of rows appended so far, as long as the appended
                                // count matched the two loops.
                                j += 1;
                            }
                            for (IntegrityError error : result.getAppmetaError()) {
                                // 应用名称
                                this.getModel().setValue(UNITERROR_APPNAME, autoError.get(i).getAppName(), j);
                                // 体检项
                                this.getModel().setValue(UNITERROR_CHECKITEM, ResManager.loadKDString("元数据",
                                        "CheckingPlugin_6", BOS_DEVPORTAL_PLUGIN), j);
                                // 问题描述
                                this.getModel().setValue(UNITERROR_DESCRIBE, error.getDescription(), j);
                                // 修复结果
                                this.getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("未修复",
                                        "CheckingPlugin_5", BOS_DEVPORTAL_PLUGIN), j);
                                // 应用ID,用做修复时定位
                                this.getModel().setValue(UNITERROR_APPID, autoError.get(i).getAppId(), j);
                                // 异常项主键ID,用做修复时定位
                                this.getModel().setValue(UNITERROR_ERRORID, error.getErrorId(), j);
                                // 异常类型
                                this.getModel().setValue(UNITERROR_ERRORTYPE, error.getType(), j);
                                j += 1;
                            }
                        } else {
                            // 非开发商开发的应用
                            this.getModel().batchCreateNewEntryRow(UNITERRORENTRY, 1);
                            // Fills the single row just appended for an app carrying an ISV error.
                            // Its fix-result text is the one fixall checks to decide whether to
                            // tell the user to contact the developer.
                            this.getModel().setValue(UNITERROR_APPNAME, autoError.get(i).getAppName(), j);
                            this.getModel().setValue(UNITERROR_CHECKITEM, ResManager.loadKDString("非本开发商应用", "CheckingPlugin_7",
                                    BOS_DEVPORTAL_PLUGIN), j);
                            this.getModel().setValue(UNITERROR_DESCRIBE, result.getISVError().getDescription(), j);
                            this.getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("请联系开发商",
                                    "CheckingPlugin_8", BOS_DEVPORTAL_PLUGIN), j);
                            // 应用ID,用做修复时定位
                            this.getModel().setValue(UNITERROR_APPID, autoError.get(i).getAppId(), j);
                            // 异常项主键ID,用做修复时定位
                            this.getModel().setValue(UNITERROR_ERRORID, result.getISVError().getErrorId(), j);
                            // 异常类型
                            this.getModel().setValue(UNITERROR_ERRORTYPE, result.getISVError().getType(), j);
                            j += 1;
                        }
                    }
                }
                // 需要手动修复的应用
                if (manualError.isEmpty()) {
                    // 控制修复错误项的panel
                    split.changeFlexStatus(SplitDirection.right, true);
                } else {
                    // Summary rows were already saved in the apps loop. Here each app's form, menu
                    // and script errors are written as detail rows, one save per non-empty list.
                    for (int i = 0; i < manualError.size(); i++) {
                        IntegrityCheckingResult result = manualError.get(i);
                        String appId = result.getAppId();
                        List<IntegrityError> formRebuildErrors = result.getFormRebuildError();
                        List<IntegrityError> menuErrors = result.getMenuError();
                        List<IntegrityError> scriptErrors = result.getScriptError();
                        if (!formRebuildErrors.isEmpty()) {
                            createNewIntegrityErrorData(formRebuildErrors, appId);
                        }
                        if (!menuErrors.isEmpty()) {
                            createNewIntegrityErrorData(menuErrors, appId);
                        }
                        if (!scriptErrors.isEmpty()) {
                            createNewIntegrityErrorData(scriptErrors, appId);
                        }
                    }
                }
            }
            // Pushes all visibility, flex, value and grid changes above to the client in one
            // refresh.
            getView().updateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes on the fixall confirmation starts the repair. No and Cancel leave the row
        // indexes in the page cache unused.
        if (BTN_FIXALL.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // 一键修复
            gotoFixall();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased, so the constants used as case labels must be lowercase too, as
        // they are.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        switch (key) {
            case "appbt":
                // The business-cloud id given to this page when it was opened is passed on
                // unchanged to the check-item dialog.
                gotoAppChecking((String) parameter.getCustomParam("bizcloudid"));
                break;
            case "sysbt":
                systemDataChecking();
                break;
            case "apprecheckbt":
                gotoAppChecking((String) parameter.getCustomParam("bizcloudid"));
                // The dialog is modal and its result arrives later in closedCallBack, so this
                // refresh shows the page as it was before the new check.
                getView().updateView();
                break;
            case "sysrecheckbt":
                systemDataChecking();
                getView().updateView();
                break;
            case "cleanbt":
                gotoClean();
                getView().updateView();
                break;
            case "fixall":
                fixall();
                break;
            case BTN_SHOWDETAIL:
            case SHOWDETAIL1:
                showDetail();
                break;
            default:
                break;
        }
    }

    // 应用体检
    private void gotoAppChecking(String bizcloudid) {
        // 进入功能设置
        FormShowParameter parameter = new FormShowParameter();
        // 以模态框形式打开
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the "checkitemcallback" test in closedCallBack, or the returned
        // selection is ignored.
        parameter.setCloseCallBack(new CloseCallBack(this, "checkitemcallback"));
        parameter.setCustomParam("bizcloudid", bizcloudid);
        parameter.setFormId("bos_devp_getcheckitem");
        this.getView().showForm(parameter);
    }

    // 系统体检
    private void systemDataChecking() {

        // 1. 系统垃圾 - 业务云不存在的应用
        List<SystemGarbage> appGarbage = appSysChecking();
        // 2. 系统垃圾 - 应用不存在的表单
        List<SystemGarbage> formGarbage = formSysChecking();
        // 3. 系统垃圾 - 应用不存在的脚本
        List<SystemGarbage> scriptGarbage = scriptSysChecking();
        // 4. 系统垃圾 - 脏实体
        List<SystemGarbage> entityGarbage = entitySysChecking();
        // 5. 系统垃圾 - 残留的运行期元数据
        String sql = "SELECT distinct a.fid,a.fnumber FROM t_meta_entity a LEFT JOIN t_meta_entitydesign b ON a.FID = b.FID WHERE b.FID IS NULL ";
        // The left join keeps runtime entity rows whose FID has no design-time row.
        // runtimeSysChecking then turns the rows that pass its extra test into garbage entries.
        List<SystemGarbage> entityRTGarbage = runtimeSysChecking(sql);
        // 6. 系统垃圾 - 残留的表单运行期元数据
        sql = "SELECT distinct a.fid,a.fnumber FROM t_meta_form a LEFT JOIN t_meta_formdesign b ON a.FID = b.FID where b.FID IS NULL ";
        List<SystemGarbage> formRTGarbage = runtimeSysChecking(sql);

        // The tree is built only when at least one of the six lists is non-empty. Otherwise the
        // idle panel reports a clean system.
        if (formGarbage.isEmpty() && scriptGarbage.isEmpty() && appGarbage.isEmpty() && entityGarbage.isEmpty()
                && entityRTGarbage.isEmpty() && formRTGarbage.isEmpty()) {
            IImage im = (IImage) getView().getControl("imageap1");
            im.setUrl("/images/pc/emotion/not_clear.png");
            getModel().setValue("syscheckingmsg",
                    ResManager.loadKDString("系统很干净，没有垃圾项", "CheckingPlugin_9", BOS_DEVPORTAL_PLUGIN));
            getView().setVisible(Boolean.TRUE, new String[]{"syscheckingpanel"});
            getView().setVisible(Boolean.FALSE, new String[]{"sysresultpanel"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"syscheckingpanel"});
            getView().setVisible(Boolean.TRUE, new String[]{"sysresultpanel"});
            SplitContainer split = getControl("splitcontainerap1");

            // The result tree is cleared and rebuilt on every check, so nodes from an earlier
            // check never remain alongside new ones.
            split.changeFlexStatus(SplitDirection.down, true);
            // 树控件
            TreeView tree = getView().getControl("treeviewap");
            // 删除所有节点
            tree.deleteAllNodes();
            // 创建处理结果树
            // 根节点
            TreeNode root = new TreeNode("", "rootNode", ResManager.loadKDString("系统垃圾", "CheckingPlugin_10",
                    BOS_DEVPORTAL_PLUGIN), "root");
            // The root is opened so the group nodes show without a click. Each group is added only
            // when its list has entries.
            root.setIsOpened(true);
            // 废弃应用节点
            if (!appGarbage.isEmpty()) {
                // The group id is APPGARBAGE, and each leaf is created with that id as its parent
                // id, which is the value gotoClean switches on. The leaf id is the app id that
                // gets deleted.
                TreeNode appNodes = new TreeNode("", APPGARBAGE, ResManager.loadKDString("废弃应用", "CheckingPlugin_11",
                        BOS_DEVPORTAL_PLUGIN), true, "node");
                for (SystemGarbage garbage : appGarbage) {
                    TreeNode appNode = new TreeNode(APPGARBAGE, garbage.getId(), garbage.getDescribe(), false);
                    appNodes.addChild(appNode);
                }
                root.addChild(appNodes);
            }
            // 废弃表单节点
            if (!formGarbage.isEmpty()) {
                TreeNode formNodes = new TreeNode("", FORMGARBAGE, ResManager.loadKDString("废弃表单", "CheckingPlugin_12",
                        BOS_DEVPORTAL_PLUGIN), true, "node");
                for (SystemGarbage garbage : formGarbage) {
                    TreeNode formNode = new TreeNode(FORMGARBAGE, garbage.getId(), garbage.getDescribe(), false);
                    formNodes.addChild(formNode);
                }
                root.addChild(formNodes);
            }
            // 废弃脚本节点
            if (!scriptGarbage.isEmpty()) {
                TreeNode scriptNodes = new TreeNode("", SCRIPTGARBAGE, ResManager.loadKDString("废弃脚本",
                        "CheckingPlugin_13", BOS_DEVPORTAL_PLUGIN), true, "node");
                for (SystemGarbage garbage : scriptGarbage) {
                    TreeNode scriptNode = new TreeNode(SCRIPTGARBAGE, garbage.getId(), garbage.getDescribe(), false);
                    scriptNodes.addChild(scriptNode);
                }
                root.addChild(scriptNodes);
            }
            // 废弃元数据节点
            if (!entityGarbage.isEmpty()) {
                TreeNode entityNodes = new TreeNode("", ENTITYGARBAGE, ResManager.loadKDString("废弃实体元数据",
                        "CheckingPlugin_14", BOS_DEVPORTAL_PLUGIN), true, "node");
                for (SystemGarbage garbage : entityGarbage) {
                    TreeNode entityNode = new TreeNode(ENTITYGARBAGE, garbage.getId(), garbage.getDescribe(), false);
                    entityNodes.addChild(entityNode);
                }
                root.addChild(entityNodes);
            }
            // 运行期数据节点
            if (!entityRTGarbage.isEmpty() || !formRTGarbage.isEmpty()) {
                // Runtime garbage has one more level: the runtime group holds an "entity" subgroup
                // and a "form" subgroup. Their leaves carry "entity" or "form" as parent id, which
                // selects the runtime-entity or runtime-form delete in gotoClean.
                TreeNode runtimeNodes = new TreeNode("", RUNTIMEGARBAGE, ResManager.loadKDString("废弃运行期元数据",
                        "CheckingPlugin_15", BOS_DEVPORTAL_PLUGIN), true, "node");
                if (!entityRTGarbage.isEmpty()) {
                    TreeNode entityRTNodes = new TreeNode(RUNTIMEGARBAGE, ENTITY, ResManager.loadKDString("实体元数据",
                            "CheckingPlugin_16", BOS_DEVPORTAL_PLUGIN), true, "node");
                    for (SystemGarbage garbage : entityRTGarbage) {
                        TreeNode entityNode = new TreeNode(ENTITY, garbage.getId(), garbage.getDescribe(), false);
                        entityRTNodes.addChild(entityNode);
                    }
                    runtimeNodes.addChild(entityRTNodes);
                }
                if (!formRTGarbage.isEmpty()) {
                    TreeNode entityRTNodes = new TreeNode(RUNTIMEGARBAGE, "form", ResManager.loadKDString("表单元数据",
                            "CheckingPlugin_17", BOS_DEVPORTAL_PLUGIN), true, "node");
                    for (SystemGarbage garbage : formRTGarbage) {
                        TreeNode entityNode = new TreeNode("form", garbage.getId(), garbage.getDescribe(), false);
                        entityRTNodes.addChild(entityNode);
                    }
                    runtimeNodes.addChild(entityRTNodes);
                }
                root.addChild(runtimeNodes);
            }

            // The whole tree is added with one addNode call on the root.
            tree.addNode(root);
            tree.getView().updateView();
        }
    }

    // 查询系统内无主的废弃应用
    private List<SystemGarbage> appSysChecking() {
        List<SystemGarbage> garbages = new ArrayList<>();
        // Collects every existing business-cloud id. If there are none, no app query runs and an
        // empty list is returned, so no app is ever reported on a system without clouds.
        DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id", null);
        Set<String> cloudSet = new HashSet<>(clouds.length);
        for (DynamicObject cloud : clouds) {
            cloudSet.add(cloud.getString("id"));
        }
        if (!cloudSet.isEmpty()) {
            QFilter qCloud = new QFilter("bizcloud", "not in", cloudSet);
            // Apps whose cloud id is not among the existing clouds are loaded, ordered by
            // INHERITPATH descending, and each becomes a type-3 garbage entry.
            DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
                    new QFilter[]{qCloud}, "INHERITPATH DESC");
            for (DynamicObject app : apps) {
                SystemGarbage garbage = new SystemGarbage(3);
                String detail = String.format(ResManager.loadKDString("应用 %s 对应的业务云不存在", "CheckingPlugin_19",
                        BOS_DEVPORTAL_PLUGIN), app.getString("number"));
                garbage.setId(app.getString("id"));
                garbage.setDescribe(detail);
                garbages.add(garbage);
            }
        }
        return garbages;
    }

    // 查询系统内无主的废弃表单
    private List<SystemGarbage> formSysChecking() {
        List<SystemGarbage> garbages = new ArrayList<>();
        // Same pattern as appSysChecking, one level down: forms whose bizappid is not an existing
        // app id become type-1 entries. With no apps at all, nothing is queried.
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", null);
        Set<String> appSet = new HashSet<>(apps.length);
        for (DynamicObject app : apps) {
            appSet.add(app.getString("id"));
        }
        if (!appSet.isEmpty()) {
            QFilter qAppId = new QFilter("bizappid", "not in", appSet);
            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,bizappid"
                    , new QFilter[]{qAppId}, "INHERITPATH DESC");
            for (DynamicObject form : forms) {
                SystemGarbage garbage = new SystemGarbage(1);
                // The message shows the form name, the number, and the missing app id read from
                // the form itself.
                String detail = String.format(ResManager.loadKDString("表单 %1$s(%2$s) 对应的应用(%3$s)不存在",
                        "CheckingPlugin_20", BOS_DEVPORTAL_PLUGIN), form.getString("name"), form.getString("number"),
                        form.getString("bizappid"));
                garbage.setId(form.getString("id"));
                garbage.setDescribe(detail);
                garbages.add(garbage);
            }
        }
        return garbages;
    }

    // 查询系统内无主脚本
    private List<SystemGarbage> scriptSysChecking() {

        // Unlike the app and form checks, the script query runs even when appSet is empty.
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", null);
        Set<String> appSet = new HashSet<>(apps.length);
        for (DynamicObject app : apps) {
            appSet.add(app.getString("id"));
        }
        QFilter qAppId = new QFilter("bizappid", "not in", appSet);
        DynamicObject[] scripts = BusinessDataServiceHelper.load("ide_pluginscript", "id,txt_scriptname,bizappid",
                new QFilter[]{qAppId});
        List<SystemGarbage> garbages = new ArrayList<>(scripts.length);
        for (DynamicObject script : scripts) {
            SystemGarbage garbage = new SystemGarbage(2);
            String scriptName = script.getString("txt_scriptname");
            // A non-empty name gets the ".ks" suffix for display ("calc" becomes "calc.ks"). Null
            // or empty names are kept as they are.
            scriptName = StringUtils.isEmpty(scriptName) ? scriptName : scriptName + ".ks";
            String detail = String.format(ResManager.loadKDString("脚本 %1$s 对应的应用(%2$s)不存在",
                    "CheckingPlugin_21", BOS_DEVPORTAL_PLUGIN), scriptName, script.getString("bizappid"));
            garbage.setId(script.getString("id"));
            garbage.setDescribe(detail);
            garbages.add(garbage);

        }
        return garbages;
    }

    // 查询系统中无主的废弃实体
    private List<SystemGarbage> entitySysChecking() {
        // An entity metadata row counts as garbage when its id is not the basedatafield_id of any
        // form metadata row. Each such row becomes a type-4 entry.
        DynamicObject[] formmetas = BusinessDataServiceHelper.load("bos_formmeta", "basedatafield_id", null);
        Set<String> bdIdSet = new HashSet<>(formmetas.length);
        for (DynamicObject formmeta : formmetas) {
            bdIdSet.add(formmeta.getString("basedatafield_id"));
        }
        DynamicObject[] entityMetas = BusinessDataServiceHelper.load("bos_entitymeta",
                "id,number,name", new QFilter[]{new QFilter("id", "not in", bdIdSet)});
        List<SystemGarbage> garbages = new ArrayList<>(entityMetas.length);
        for (DynamicObject entityMeta : entityMetas) {
            SystemGarbage garbage = new SystemGarbage(4);
            String detail = String.format(ResManager.loadKDString("表单 %1$s(%2$s) 的实体元数据存在，表单元数据不存在",
                    "CheckingPlugin_22", BOS_DEVPORTAL_PLUGIN), entityMeta.getLocaleString("name").getLocaleValue(),
                    entityMeta.getString(NUMBER));
            garbage.setId(entityMeta.getString("id"));
            garbage.setDescribe(detail);
            garbages.add(garbage);
        }
        return garbages;
    }

    // 查询系统中无主的废弃运行期元数据
    private List<SystemGarbage> runtimeSysChecking(String sql) {
        List<SystemGarbage> garbages = new ArrayList<>();
        // Runs the given SQL against the metadata route. The DataSet is closed by
        // try-with-resources whether the loop finishes or throws.
        try (DataSet ds = DB.queryDataSet("DEVPORTAL.CheckingPlugin.queryRuntimeWithoutDesign", DBRoute.meta,
                sql, null)) {
            Iterator<Row> rows = ds.iterator();
            Row row;
            while (rows.hasNext()) {
                row = rows.next();
                SystemGarbage garbage = new SystemGarbage(5);
                String formNumber = row.getString("fnumber");
                QFilter filter = new QFilter(NUMBER, "=", formNumber);
                // A runtime row whose number appears in wf_mbillsummary_cfg is left out of the
                // results. Only rows without such a match become type-5 garbage.
                boolean exists = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{filter});
                if (!exists) {
                    String detail = String.format(ResManager.loadKDString("表单 %s 对应的设计期元数据不存在",
                            "CheckingPlugin_23", BOS_DEVPORTAL_PLUGIN), row.getString("FID"));
                    garbage.setId(row.getString("FID"));
                    garbage.setDescribe(detail);
                    garbages.add(garbage);
                }
            }
        }
        return garbages;
    }

    // 应用体检函数
    private IntegrityCheckingResult appIntegrityChecking(String bizAppId, JSONArray items) {
        // Loads the app's metadata for its display name. The same metadata is loaded again inside
        // unitChecking, formChecking and appmetaChecking.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        String appName = appMeta.getName().getLocaleValue();
        IntegrityCheckingResult result = new IntegrityCheckingResult(bizAppId);
        result.setAppName(appName);

        List<IntegrityError> formRebuildError = new ArrayList<>();
        List<IntegrityError> unitError = new ArrayList<>();
        List<IntegrityError> menuError = new ArrayList<>();
        List<IntegrityError> scriptError = new ArrayList<>();
        List<IntegrityError> appmetaError = new ArrayList<>();

        // The relation entity filters on "bizapp" and form metadata on "bizappid", hence the two
        // separate filter arrays.
        QFilter qAppId = new QFilter("bizapp", "=", bizAppId);
        QFilter[] filters = {qAppId};
        QFilter qfAppId = new QFilter("bizappid", "=", bizAppId);
        QFilter[] qfilters = {qfAppId};

        // 查询应用下的功能分组关联关系并关联表单
        try (DataSet unitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                "bos_devportal_unitrelform",
                "bizapp,bizunit,form",
                filters, null);
             DataSet formmeta = QueryServiceHelper.queryDataSet("bos_formmeta",
                     "bos_formmeta",
                     "id,number,name",
                     qfilters, null);
             DataSet formDS = unitRelForm.join(formmeta, JoinType.LEFT).on("form", "id")
                     .select(new String[]{"bizapp", "bizunit", "form"},
                             new String[]{"id", "number", "name"}).finish()) {
            // The left join keeps every function-group relation of the app, but id, number and
            // name come only from this app's form metadata. A null id therefore means the related
            // form is not one of the app's forms, and that relation goes to unitwithoutformList.
            List<JSONObject> unitrelformList = new ArrayList<>();
            List<JSONObject> unitwithoutformList = new ArrayList<>();
            Set<String> unitSet = new HashSet<>();
            Iterator<Row> iter = formDS.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject obj = new JSONObject();
                String unitId = row.getString("bizunit");
                String id = row.getString("id");
                obj.put("bizapp", row.getString("bizapp"));
                obj.put("bizunit", unitId);
                obj.put("form", row.getString("form"));
                obj.put("id", id);
                obj.put("number", row.getString("number"));
                obj.put("name", row.getString("name"));
                if (id != null) {
                    unitrelformList.add(obj);
                } else {
                    unitwithoutformList.add(obj);
                }
                // Every unit id referenced by a relation is collected, whichever list the row went
                // to. unitChecking later adds script and test unit ids to this set and removes the
                // ids of existing groups.
                unitSet.add(unitId);
            }
            // 检测项目为项目1,表单检测
            if (items.contains(1)) {
                // 重建全部表单
                formRebuildError = rebuildRuntimeChecking(unitrelformList);
                // Reached only when items holds the Integer 1, since List.contains compares with
                // equals. A selection sent as the string "1" would not match, and both lists would
                // stay empty.
                result.setFormRebuildError(formRebuildError);
                // 元数据检测
                appmetaError = appmetaChecking(bizAppId, appName);
                result.setAppmetaError(appmetaError);
            }
            // 检测项目为项目2,关联关系检测
            if (items.contains(2)) {
                // 单元关联检测
                unitError = unitChecking(bizAppId, unitSet, unitrelformList);
                // 表单菜单检测
                menuError = formChecking(unitwithoutformList, bizAppId);
                // 插件检测
                scriptError = scriptChecking(unitrelformList);
                // Group 2 sets all three lists even when they are empty, so later isEmpty checks
                // on the result work in both check groups.
                result.setUnitError(unitError);
                result.setMenuError(menuError);
                result.setScriptError(scriptError);
            }
            // 是否为开发商应用
            String isv = AppUtils.getDeveloperInfo();
            // The other-developer mark is set only when the app has at least one error and its
            // developer differs from the current one. The mark has type 6, and closedCallBack uses
            // it to divert the whole result.
            if (!AppUtils.getIsvByAppId(bizAppId).equals(isv)
                    && (!formRebuildError.isEmpty() || !appmetaError.isEmpty()
                    || !unitError.isEmpty() || !menuError.isEmpty() || !scriptError.isEmpty())) {
                // 不是开发商开发的应用但存在异常
                result.setISVError(new IntegrityError(6));
            }
            // The DataSets opened in the try header are closed when this return leaves the block.
            return result;
        }
    }

    // 重建全部表单
    private List<IntegrityError> rebuildRuntimeChecking(List<JSONObject> formList) {
        // Each related form's runtime metadata is read and rebuilt with its entity. Every failure
        // produces one type-1 error with a description but no error id.
        List<IntegrityError> errors = new ArrayList<>();
        for (JSONObject form : formList) {
            String id = form.getString("form");
            String name = form.getString("name");
            try {
                AbstractMetadata formMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
                FormMetadata formMeta = null;
                // 解析metadata
                for (AbstractMetadata metadata : new AbstractMetadata[]{formMetadata}) {
                    // The one-element loop amounts to an instanceof test. Any other metadata kind
                    // leaves formMeta null, and that form is skipped without an error.
                    if (metadata instanceof FormMetadata) {
                        formMeta = (FormMetadata) metadata;
                        break;
                    }
                }
                // 获取表单元数据成功
                if (formMeta != null) {
                    String formId = formMeta.getId();
                    // For devType "2" the master id is used and runtime is forced off. As a
                    // result, the runtime metadata is re-read under the master id.
                    if ("2".equals(formMeta.getDevType())) {
                        formId = formMeta.getMasterId();
                        formMeta.setRuntime(false);
                    }
                    if (!formMeta.isRuntime()) {
                        formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                    }
                    EntityMetadata entityMeta = null;
                    // 可获取实体元数据
                    if (StringUtils.isNotBlank(formMeta.getEntityId())) {
                        // The entity metadata is bound only when the form names an entity. A blank
                        // entity id leaves entityMeta null, and the entity check below is skipped.
                        entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                                MetaCategory.Entity);
                        formMeta.bindEntityMetadata(entityMeta);
                    }
                    // 表单元数据构建失败
                    if (!formMeta.getBuildErrors().isEmpty()) {
                        IntegrityError error = new IntegrityError(1);
                        String msg = String.format(ResManager.loadKDString("表单 %s 的表单元数据构建失败",
                                "CheckingPlugin_24", BOS_DEVPORTAL_PLUGIN), name);
                        error.setDescription(msg);
                        errors.add(error);
                    }
                    // 实体元数据构建失败
                    if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())
                            && !entityMeta.getBuildErrors().isEmpty()) {
                        // An entity build error counts only when the entity id equals the form id,
                        // so an entity with a different id does not add an error here.
                        IntegrityError error = new IntegrityError(1);
                        String msg = String.format(ResManager.loadKDString("表单 %s 的实体元数据构建失败",
                                "CheckingPlugin_25", BOS_DEVPORTAL_PLUGIN), name);
                        error.setDescription(msg);
                        errors.add(error);
                    }
                }
                // 元数据不存在
            } catch (Exception e) {
                // Any exception while reading or building, not only a missing record, is reported
                // as missing form metadata.
                IntegrityError error = new IntegrityError(1);
                String msg = String.format(ResManager.loadKDString("表单 %s 的元数据不存在",
                        "CheckingPlugin_26", BOS_DEVPORTAL_PLUGIN), name);
                error.setDescription(msg);
                errors.add(error);
            }
        }
        return errors;
    }

    // 功能点关联关系检测 条件：
    // 1、表单对应的功能分组已被删除
    // 2、脚本对应的功能分组已被删除
    // 3、测试用例对应的功能分组已被删除
    private List<IntegrityError> unitChecking(String bizAppId, Set<String> unitSet, List<JSONObject> unitrelformList) {
        // 从数据库中查询出所有脚本
        QFilter qAppId = new QFilter("bizappid", "=", bizAppId);
        // Scripts are grouped by unit id, and every unit id is added to the caller's unitSet. The
        // same is done for test cases, so unitSet ends up covering forms, scripts and tests.
        DynamicObject[] scripts = BusinessDataServiceHelper.load("ide_pluginscript",
                "id,bizunitid,txt_scriptname", new QFilter[]{qAppId});
        Map<String, ArrayList<DynamicObject>> unitScriptMap = new HashMap<>();
        for (DynamicObject script : scripts) {
            String unit = script.getString("bizunitid");
            unitSet.add(unit);
            if (!unitScriptMap.containsKey(unit)) {
                ArrayList<DynamicObject> list = new ArrayList<>();
                list.add(script);
                unitScriptMap.put(unit, list);
            } else {
                ArrayList<DynamicObject> list = unitScriptMap.get(unit);
                list.add(script);
                unitScriptMap.put(unit, list);
            }
        }

        // 从数据库中查询出所有测试用例
        qAppId = new QFilter("bizappid", "=", bizAppId);
        DynamicObject[] unittests = BusinessDataServiceHelper.load("ide_unit_test_detail",
                "id,bizunitid,multi_txt_name", new QFilter[]{qAppId});
        Map<String, ArrayList<DynamicObject>> unitUnittestMap = new HashMap<>();
        for (DynamicObject unittest : unittests) {
            String unit = unittest.getString("bizunitid");
            unitSet.add(unit);
            if (!unitUnittestMap.containsKey(unit)) {
                ArrayList<DynamicObject> list = new ArrayList<>();
                list.add(unittest);
                unitUnittestMap.put(unit, list);
            } else {
                ArrayList<DynamicObject> list = unitUnittestMap.get(unit);
                list.add(unittest);
                unitUnittestMap.put(unit, list);
            }
        }

        // 遍历当前应用下的功能分组,将存在的功能分组id剔除
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        // Removing the ids of the app's existing function groups leaves only unit ids that are
        // referenced but no longer exist.
        List<AppFunctionPacketElement> fpList = metadata.getAppFunctionPackets();
        for (AppFunctionPacketElement fp : fpList) {
            unitSet.remove(fp.getId());
        }

        // 剩余的功能分组已不存在，查找其下的表单、脚本和测试用例
        List<IntegrityError> errors = new ArrayList<>();
        // For each missing unit, every form (type 31), script (type 32) and test case (type 33)
        // under it becomes an error whose id is the record to move during repair.
        if (!unitSet.isEmpty()) {
            for (String unit : unitSet) {
                // 表单
                for (JSONObject form : unitrelformList) {
                    // The same form can have several relation rows, so one form may appear here
                    // more than once for the same unit.
                    if (form.get("bizunit").equals(unit)) {
                        IntegrityError error = new IntegrityError(31);
                        error.setErrorId(form.getString("form"));
                        String msg = String.format(ResManager.loadKDString("表单 %s 对应的功能分组不存在，自动修复将移动至新功能分组“游离项”下",
                                "CheckingPlugin_27", BOS_DEVPORTAL_PLUGIN), form.get("name"));
                        error.setDescription(msg);
                        errors.add(error);
                    }
                }
                // 脚本
                ArrayList<DynamicObject> scriptList = unitScriptMap.get(unit);
                // Units collected only from forms have no map entry, so the null check skips
                // scripts and tests for them.
                if (scriptList != null) {
                    for (DynamicObject script : scriptList) {
                        IntegrityError error = new IntegrityError(32);
                        error.setErrorId(script.getString("id"));
                        String msg = String.format(ResManager.loadKDString("脚本 %s 对应的功能分组不存在，自动修复将移动至新功能分组“游离项”下",
                                "CheckingPlugin_28", BOS_DEVPORTAL_PLUGIN), script.get("txt_scriptname"));
                        error.setDescription(msg);
                        errors.add(error);
                    }
                }
                // 测试用例
                ArrayList<DynamicObject> unittestList = unitUnittestMap.get(unit);
                if (unittestList != null) {
                    for (DynamicObject unittest : unittestList) {
                        IntegrityError error = new IntegrityError(33);
                        error.setErrorId(unittest.getString("id"));
                        String description = String.format(ResManager.loadKDString("测试用例 %s 对应的功能分组不存在，自动修复将移动至新功能分组“游离项”下",
                                "CheckingPlugin_29", BOS_DEVPORTAL_PLUGIN), unittest.get("multi_txt_name"));
                        error.setDescription(description);
                        errors.add(error);
                    }
                }
            }
        }
        return errors;
    }

    // 表单菜单关联关系检测 条件
    // 1、功能分组下关联的表单不存在
    // 2、菜单关联表单不存在
    private List<IntegrityError> formChecking(List<JSONObject> unitwithoutformList, String bizAppId) {
        // Checks two things: forms that a function group points to but that the app does not have
        // (type 41), and menu targets with no form metadata (type 42). The error id is the form id
        // or number.
        List<IntegrityError> errors = new ArrayList<>();
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        // 所有功能分组下表单检查
        if (!unitwithoutformList.isEmpty()) {
            // Groups the unmatched form ids by unit. The set removes duplicates, so a form listed
            // twice under one unit gives one error.
            Set<String> units = new HashSet<>(unitwithoutformList.size());
            Map<String, HashSet<String>> unitFormMap = new HashMap<>(unitwithoutformList.size());
            for (JSONObject unitwithoutform : unitwithoutformList) {
                units.add(unitwithoutform.getString("bizunit"));
                HashSet<String> formSet;
                if (!unitFormMap.containsKey(unitwithoutform.getString("bizunit"))) {
                    formSet = new HashSet<>();
                } else {
                    formSet = unitFormMap.get(unitwithoutform.getString("bizunit"));
                }
                formSet.add(unitwithoutform.getString("form"));
                unitFormMap.put(unitwithoutform.getString("bizunit"), formSet);
            }

            List<AppFunctionPacketElement> fpList = metadata.getAppFunctionPackets();
            // Group names for the messages. A unit with no matching group gives a null name, which
            // String.format prints as "null".
            Map<String, String> unitNameMap = new HashMap<>(fpList.size());
            for (AppFunctionPacketElement fp : fpList) {
                unitNameMap.put(fp.getId(), fp.getName().getLocaleValue());
            }
            for (String unit : units) {
                HashSet<String> formSet = unitFormMap.get(unit);
                // Example: if unit U holds forms F1 and F2 that are not found, two type-41 errors
                // are made, with ids F1 and F2.
                for (String form : formSet) {
                    IntegrityError error = new IntegrityError(41);
                    error.setErrorId(form);
                    String description = String.format(ResManager.loadKDString("功能分组 %1$s 下的页面 %2$s 不存在。",
                            "CheckingPlugin_31", BOS_DEVPORTAL_PLUGIN),
                            unitNameMap.get(unit), form);
                    error.setDescription(description);
                    errors.add(error);
                }
            }
        }
        // 菜单表单存在性检查
        Set<String> formIdList = new HashSet<>();
        // Menus that point to a form by id are checked against form ids. Menus whose form id is
        // empty are checked by the "formId" number found in their JSON parameter. The two sets are
        // kept apart because they match different columns.
        Set<String> formNumList = new HashSet<>();
        Map<String, String> idNameMap = new HashMap<>();
        Map<String, String> numNameMap = new HashMap<>();
        List<AppMenuElement> menus = metadata.getAppMenus();


        if (!menus.isEmpty()) {
            for (AppMenuElement menu : menus) {
                String formId = menu.getFormId();
                // A menu with neither a form id nor a non-blank "formId" in its parameter is
                // checked by neither set.
                if (formId == null || "".equals(formId)) {
                    String para = menu.getParameter();
                    JSONObject obj = JSONObject.parseObject(para);
                    if (obj != null) {
                        String number = obj.getString("formId");
                        if (StringUtils.isNotBlank(number)) {
                            formNumList.add(number);
                            numNameMap.put(number, menu.getFormName());
                        }
                    }
                } else {
                    formIdList.add(formId);
                    idNameMap.put(formId, menu.getFormName());
                }
            }
        }

        // Every id found in form metadata is removed. The ids left over are menu targets with no
        // form, and each gives a type-42 error.
        QFilter qFilter = new QFilter("id", "in", formIdList);
        DynamicObject[] formmeta = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{qFilter});
        for (DynamicObject form : formmeta) {
            formIdList.remove(form.getString("id"));
        }
        if (!formIdList.isEmpty()) {
            for (String formId : formIdList) {
                IntegrityError error = new IntegrityError(42);
                error.setErrorId(formId);
                String description = String.format(ResManager.loadKDString("菜单 %1$s 对应的页面 %2$s 不存在。",
                        "CheckingPlugin_34", BOS_DEVPORTAL_PLUGIN),
                        idNameMap.get(formId), formId);
                error.setDescription(description);
                errors.add(error);
            }
        }
        // The same elimination as above, by number: numbers found in form metadata are removed,
        // and each remaining one gives a type-42 error with the number as its id.
        qFilter = new QFilter(NUMBER, "in", formNumList);
        formmeta = BusinessDataServiceHelper.load("bos_formmeta", NUMBER, new QFilter[]{qFilter});
        for (DynamicObject form : formmeta) {
            formNumList.remove(form.getString(NUMBER));
        }
        if (!formNumList.isEmpty()) {
            for (String formNum : formNumList) {
                IntegrityError error = new IntegrityError(42);
                error.setErrorId(formNum);
                String description = String.format(ResManager.loadKDString("菜单 %1$s 对应的页面 %2$s 不存在。",
                        "CheckingPlugin_34", BOS_DEVPORTAL_PLUGIN),
                        numNameMap.get(formNum), formNum);
                error.setDescription(description);
                errors.add(error);
            }
        }
        return errors;
    }

    // java插件关联关系检查
    private List<IntegrityError> scriptChecking(List<JSONObject> unitrelformList) {
        // Checks the plugins of every related form. Java plugins must load as classes. Script
        // plugins must exist in ide_pluginscript, either by plugin key or by class name.
        List<IntegrityError> errors = new ArrayList<>();
        Set<String> scriptSet = new HashSet<>();
        Set<String> classSet = new HashSet<>();

        Set<String> formSet = new HashSet<>(unitrelformList.size());
        for (JSONObject obj : unitrelformList) {
            formSet.add(obj.getString("form"));
        }
        Map<String, String> scriptFormMap = new HashMap<>();
        Map<String, String> idNameMap = new HashMap<>();
        for (String formId : formSet) {
            AbstractMetadata metadata = null;
            try {
                // Reads design-time metadata, unlike rebuildRuntimeChecking. A form that cannot be
                // read is skipped without an error.
                metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
            } catch (Exception e) {
                continue;
            }
            List<Plugin> list = null;
            if (metadata instanceof FormMetadata) {
                FormMetadata md = (FormMetadata) metadata;
                list = md.getRootAp().getPlugins();
            } else if (metadata instanceof PrintMetadata) {
                PrintMetadata pm = (PrintMetadata) metadata;
                list = pm.getRootAp().getPlugins();
            }
            if (list != null && !(list.size() <= 0)) {
                Iterator<Plugin> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Plugin plugin = iterator.next();
                    // Type 0 is handled as a Java class and type 1 as a script. Other types are
                    // ignored.
                    if (plugin.getType() == 0) {
                        // java插件
                        String classFullName = plugin.getClassName();
                        String scriptId = classFullName;
                        try {
                            // Class.forName also runs static initialisers, so a class that loads
                            // but fails to initialise is reported as missing too.
                            Class<?> clazz = Class.forName(classFullName);
                            logger.info(clazz.getName());
                        } catch (ClassNotFoundException
                                | NoClassDefFoundError | ExceptionInInitializerError e) {
                            // The error id is the form that holds the plugin, not the class, so
                            // several missing classes on one form share an error id.
                            IntegrityError error = new IntegrityError(5);
                            error.setErrorId(formId);
                            String description = String.format(ResManager.loadKDString("java插件 %s 不存在",
                                    "CheckingPlugin_37", BOS_DEVPORTAL_PLUGIN), scriptId);
                            error.setDescription(description);
                            errors.add(error);
                        }
                    } else if (plugin.getType() == 1) {
                        // ks脚本
                        if (plugin.getScriptNumber() == null) {
                            //兼容老数据，老数据无scriptNumber
                            String className = plugin.getClassName();
                            // Old entries without a script number are also checked by class name.
                            // The plugin key stays the lookup key for the form and the display
                            // name.
                            classSet.add(className);
                            scriptFormMap.put(plugin.getFpk(), formId);
                            scriptSet.add(plugin.getFpk());
                            idNameMap.put(plugin.getFpk(), className);
                        } else {
                            if (plugin.getScriptNumber() != null) {
                                scriptFormMap.put(plugin.getFpk(), formId);
                                scriptSet.add(plugin.getFpk());
                                idNameMap.put(plugin.getFpk(), plugin.getScriptNumber());
                            }
                        }
                    }
                }
            }
        }
        // Removes the plugin keys that match a script id. The keys left after both lookups are
        // reported.
        QFilter qFilter = new QFilter("id", "in", scriptSet);
        QFilter[] qFilters = {qFilter};
        DynamicObject[] scripts = BusinessDataServiceHelper.load("ide_pluginscript", "id", qFilters);
        for (DynamicObject script : scripts) {
            scriptSet.remove(script.getString("id"));
        }
        // Removes the ids of scripts found by class name. This clears an entry only where its
        // plugin key equals the id of that script.
        qFilter = new QFilter("classname", "in", classSet);
        scripts = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[]{qFilter});
        for (DynamicObject script : scripts) {
            scriptSet.remove(script.getString("id"));
        }
        if (!scriptSet.isEmpty()) {
            for (String scriptId : scriptSet) {
                IntegrityError error = new IntegrityError(5);
                error.setErrorId(scriptFormMap.get(scriptId));
                String description = String.format(ResManager.loadKDString("脚本 %s 不存在",
                        "CheckingPlugin_30", BOS_DEVPORTAL_PLUGIN), idNameMap.get(scriptId));
                error.setDescription(description);
                errors.add(error);
            }
        }
        return errors;
    }

    // 元数据检查,业务云ID错误
    private List<IntegrityError> appmetaChecking(String bizAppId, String appName) {
        // Compares the cloud id stored on the app record with the one in the app metadata. A
        // mismatch gives one type-2 error with the app id as its error id.
        List<IntegrityError> errors = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "=", bizAppId);
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                "bizcloud_id", new QFilter[]{qFilter});
        String cloudFromDB = bizApp.getString("bizcloud_id");
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        String cloudFromMeta = appMeta.getBizCloudID();
        if (!cloudFromDB.equals(cloudFromMeta)) {
            IntegrityError error = new IntegrityError(2);
            error.setErrorId(bizAppId);
            String msg = String.format(ResManager.loadKDString("应用 %s 元数据出错", "CheckingPlugin_32", BOS_DEVPORTAL_PLUGIN), appName);
            error.setDescription(msg);
            errors.add(error);
        }
        return errors;
    }

    @Override
    public void tabSelected(TabSelectEvent tabselectevent) {
        //点击Tab页面刷新Tab页
        if ("blankcheckingtab".equals(tabselectevent.getTabKey())) {
            // Selecting the blank tab switches straight back to the application tab.
            Tab tab = this.getControl("checktab");
            tab.activeTab("appcheckingtab");
        }
    }


    /**
     * Builds one detail row per error: its type, a localised "not fixed" status, its description,
     * app id, error id and check time. All rows go out in a single save call, so an empty list
     * saves nothing.
     */
    private void createNewIntegrityErrorData(List<IntegrityError> integrityErrorList, String appId) {
        int size = integrityErrorList.size();
        DynamicObject[] dynamicObjectList = new DynamicObject[size];

        long[] ids = DB.genLongIds(BOS_DEVP_APPINTEGRITYERR, dynamicObjectList.length);
        for (int i = 0; i < size; i++) {
            IntegrityError integrityError = integrityErrorList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_INTEGRITYERROR);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set("type", integrityError.getType());
            dynamicObject.set("status", ResManager.loadKDString("未修复", "CheckingPlugin_5", BOS_DEVPORTAL_PLUGIN));
            dynamicObject.set("descript", integrityError.getDescription());
            dynamicObject.set(KEY_APPID, appId);
            dynamicObject.set("errorid", integrityError.getErrorId());
            dynamicObject.set(KEY_CHECKTIME, Timestamp.valueOf(new SimpleDateFormat(KEY_DATEFM).format(new Date())));
            dynamicObjectList[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjectList);
    }

    // 一键修复，修复所有可自动修复的错误项
    private void fixall() {
        // Only selected rows are considered. With nothing selected, a three-second tip is shown
        // and nothing is cached.
        EntryGrid grid = this.getView().getControl(UNITERRORENTRY);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择修复项", "CheckingPlugin_39", BOS_DEVPORTAL_PLUGIN), 3000);
        } else {
            Boolean existUnitError = Boolean.FALSE;
            Boolean existMetaError = Boolean.FALSE;
            Boolean existISVError = Boolean.FALSE;
            String tip = null;
            JSONArray rowArray = new JSONArray();
            for (int row : rows) {
                // The displayed fix-result text doubles as the status. Only rows that still show
                // the localised "not fixed" text are queued, so rows already repaired are skipped.
                if (getModel().getValue(UNITERROR_FIXRESULT, row)
                        .equals(ResManager.loadKDString("未修复", "CheckingPlugin_5", BOS_DEVPORTAL_PLUGIN))) {
                    if ("2".equals(getModel().getValue(UNITERROR_ERRORTYPE, row))) {
                        existMetaError = Boolean.TRUE;
                        tip = ResManager.loadKDString("应用元数据业务云信息出错,将自动修复元数据,是否继续一键修复?",
                                "CheckingPlugin_40", BOS_DEVPORTAL_PLUGIN);
                    } else {
                        existUnitError = Boolean.TRUE;
                        tip = ResManager.loadKDString("功能分组已经不存在,将自动把数据转移到新功能分组“游离项”下,是否继续一键修复?",
                                "CheckingPlugin_41", BOS_DEVPORTAL_PLUGIN);
                    }
                    rowArray.add(row);
                }
                if (getModel().getValue(UNITERROR_FIXRESULT, row)
                        .equals(ResManager.loadKDString("请联系开发商", "CheckingPlugin_8", BOS_DEVPORTAL_PLUGIN))) {
                    existISVError = Boolean.TRUE;
                }
            }
            // The tip set last in the loop is kept unless both kinds were queued, in which case
            // the combined prompt replaces it.
            tip = (existMetaError && existUnitError) ? ResManager.loadKDString("一键修复将自动把数据转移到新功能分组“游离项”下,修复应用元数据,是否继续一键修复?",
                    "CheckingPlugin_42", BOS_DEVPORTAL_PLUGIN) : tip;
            if (!existUnitError && !existMetaError) {
                if (existISVError) {
                    getView().showMessage(ResManager.loadKDString("该应用为其他开发商开发，如有需要请联系相关开发商或上报错误",
                            "CheckingPlugin_43", BOS_DEVPORTAL_PLUGIN));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("错误均已修复", "CheckingPlugin_44", BOS_DEVPORTAL_PLUGIN), 3000);
                }
            } else {
                // The queued row indexes must reach the cache before showConfirm, because
                // gotoFixall runs in a later request and reads them from there. Example: if rows
                // [0, 2, 5] are selected and row 2 is already repaired, "[0,5]" is cached.
                getPageCache().put("rows", rowArray.toJSONString());
                getView().showConfirm(tip, MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener("fixall"));
            }
        }
    }

    private void gotoFixall() {
        // Reads the row indexes cached by fixall. Each row's app id, error id and type come from
        // the grid, so the grid must still hold the same rows as when fixall ran.
        JSONArray rows = JSONArray.parseArray(getPageCache().get("rows"));
        int size = rows.size();
        DynamicObject[] records = new DynamicObject[size];
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.getIntValue(i);
            String appId = getModel().getValue(UNITERROR_APPID, row).toString();
            String errorId = getModel().getValue(UNITERROR_ERRORID, row).toString();
            String errorType = getModel().getValue(UNITERROR_ERRORTYPE, row).toString();
            // Every type except "2" needs the target group. The group is looked up or created
            // before the type-specific branches below.
            if (!"2".equals(errorType)) {         // 非元数据错误
                Boolean flag = Boolean.FALSE;
                String newUnitId = null;
                AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
                List<AppFunctionPacketElement> fpList = metadata.getAppFunctionPackets();
                for (AppFunctionPacketElement fp : fpList) {
                    // The "free items" group is found by its name in the current locale compared
                    // with the localized resource text, the same text used when it is created.
                    if (ResManager.loadKDString("游离项", "CheckingPlugin_46", BOS_DEVPORTAL_PLUGIN)
                            .equals(fp.getName().getLocaleValue())) {
                        flag = Boolean.TRUE;
                        newUnitId = fp.getId();
                        break;
                    }
                }
                // Creates a new group with a fresh id, seq 99, the localised name and an empty
                // number and parent. Saving the app metadata makes it the target group for this
                // row.
                if (!flag) {        // 不存在“游离项”,新建一个“游离项”的功能分组
                    AppFunctionPacketElement functionPacket = AppMetaServiceHelper.CreateBlankAppFunctionPacketElement();
                    newUnitId = Uuid16.create().toString();
                    functionPacket.setId(newUnitId);
                    Integer seq = 99;
                    functionPacket.setSeq(seq.shortValue());
                    functionPacket.setName(new LocaleString(ResManager.loadKDString("游离项", "CheckingPlugin_46", BOS_DEVPORTAL_PLUGIN)));
                    functionPacket.setNumber("");
                    functionPacket.setParentId("");
                    functionPacket.setDescription(new LocaleString());

                    fpList.add(functionPacket);
                    // 保存到数据库
                    AppMetaServiceHelper.save(metadata);
                }
                // 表单功能点条目已被删除
                if (errorType.equals("31")) {
                    // Moves the form's relation row to the target group. loadSingle must find
                    // exactly the relation of this app and form, or the following set call has no
                    // object to work on.
                    QFilter qAppId = new QFilter("bizapp", "=", appId);
                    QFilter qFormId = new QFilter("form", "=", errorId);
                    DynamicObject rel = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                            "id,bizapp,bizunit,form", new QFilter[]{qAppId, qFormId});
                    rel.set("bizunit", newUnitId);
                    records[i] = rel;
                    // 移动功能点
                    SaveServiceHelper.save(new DynamicObject[]{rel});
                    // 显示已修复
                    getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("已修复",
                            "CheckingPlugin_45", BOS_DEVPORTAL_PLUGIN), row);
                }
                // 脚本功能点条目已被删除
                if (errorType.equals("32")) {
                    // Moves the script to the target group by setting its bizunitid, matched by
                    // both app and script id.
                    QFilter qAppId = new QFilter("bizappid", "=", appId);
                    QFilter qScriptId = new QFilter("id", "=", errorId);
                    DynamicObject script = BusinessDataServiceHelper.loadSingle("ide_pluginscript",
                            "id,bizunitid", new QFilter[]{qAppId, qScriptId});
                    script.set("bizunitid", newUnitId);
                    records[i] = script;
                    // 移动功能点
                    SaveServiceHelper.save(new DynamicObject[]{script});
                    // 显示已修复
                    getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("已修复",
                            "CheckingPlugin_45", BOS_DEVPORTAL_PLUGIN), row);
                }
                // 测试用例功能点条目已被删除
                if (errorType.equals("33")) {
                    // Moves the test case to the target group in the same way, then marks the row
                    // as repaired.
                    QFilter qAppId = new QFilter("bizappid", "=", appId);
                    QFilter qUnittestId = new QFilter("id", "=", errorId);
                    DynamicObject unittest = BusinessDataServiceHelper.loadSingle("ide_unit_test_detail",
                            "id,bizunitid", new QFilter[]{qAppId, qUnittestId});
                    unittest.set("bizunitid", newUnitId);
                    records[i] = unittest;
                    // 移动功能点
                    SaveServiceHelper.save(new DynamicObject[]{unittest});
                    // 显示已修复
                    getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("已修复",
                            "CheckingPlugin_45", BOS_DEVPORTAL_PLUGIN), row);
                }
            } else {        // 元数据出错
                // Copies the cloud id from the app record into the app metadata, which is the
                // reverse of the comparison in appmetaChecking, and saves the metadata.
                QFilter qFilter = new QFilter("id", "=", appId);
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                        "bizcloud_id", new QFilter[]{qFilter});
                String cloudFromDB = bizApp.getString("bizcloud_id");
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
                appMeta.setBizCloudID(cloudFromDB);
                // 保存到数据库
                AppMetaServiceHelper.save(appMeta);
                // 显示已修复
                getModel().setValue(UNITERROR_FIXRESULT, ResManager.loadKDString("已修复",
                        "CheckingPlugin_45", BOS_DEVPORTAL_PLUGIN), row);
            }
        }
    }

    // 清理函数
    private void gotoClean() {
        // Only leaves are cleaned. Selected group nodes are removed from the work list, but their
        // ids go into deleteNodes, so the group nodes are also removed from the tree.
        TreeView tree = getView().getControl("treeviewap");
        List<String> deleteNodes = new ArrayList<>();
        List<Map<String, Object>> nodes = tree.getTreeState().getSelectedNodes();
        List<Map<String, Object>> removeNodes = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            // The code casts "isParent" to Boolean, so the selected-node map must contain that key
            // for every node.
            if ((Boolean) nodes.get(i).get("isParent")) {
                removeNodes.add(nodes.get(i));
                deleteNodes.add(nodes.get(i).get("id").toString());
            }
        }
        nodes.removeAll(removeNodes);
        // 记录选中的方案数目
        int size = nodes.size();

        // 如果没有选中的项，则不执行
        if (size <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择清理项", "CheckingPlugin_47", BOS_DEVPORTAL_PLUGIN), 3000);
        } else {
            List<DynamicObject> records = new ArrayList<>();
            // 错误数量
            int faildMount = 0;
            // 完整的错误信息，用于后期传出或展示
            JSONObject cleanMsg = new JSONObject();
            JSONArray appArray = new JSONArray();
            JSONArray formArray = new JSONArray();
            // 清理操作
            for (int i = 0; i < size; i++) {
                Map<String, Object> node = nodes.get(i);
                // The parent id of a leaf chooses the kind of cleanup. The values match the group
                // and subgroup ids set when the tree was built.
                switch (node.get("parentid").toString()) {
                    case APPGARBAGE:
                        // No recycle-bin record means the app is skipped entirely. It is neither
                        // deleted nor counted as a failure.
                        DynamicObject recyclebin = DevportalUtil.createRecycleBinAppData(node.get("id").toString(),
                                "", node.get("text").toString());
                        if (recyclebin != null) {
                            records.add(recyclebin);
                            String appId = node.get("id").toString();
                            // 如果该应用存在有子应用，不进行删除操作
                            QFilter[] filters = {new QFilter("parentid", "=", appId)};
                            // An app with child apps is counted as failed, and the break leaves
                            // the switch. Its tests, scripts, forms and the app itself are left in
                            // place.
                            boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
                            if (exists) {
                                faildMount += 1;
                                appArray.add(appId);
                                break;
                            }
                            // Tests and scripts of the app are deleted before its forms and before
                            // the app.
                            QFilter qFilter = new QFilter("bizappid", "=", appId);
                            // 删除测试用例
                            DeleteServiceHelper.delete("ide_unit_test_detail", new QFilter[]{qFilter});
                            // 删除脚本
                            DeleteServiceHelper.delete("ide_pluginscript", new QFilter[]{qFilter});
                            // 删除子表单：由于表单之间有父子继承关系，所以需要先删除子表单，先找到应用下所有表单的ID
                            SqlParameter[] params = new SqlParameter[1];
                            // Type 12 is java.sql.Types.VARCHAR, for the app id string.
                            params[0] = new SqlParameter(":FBIZAPPID", 12, appId);
                            // The ordering runs by CHARINDEX(FID, FENTITYID) and then by inherit
                            // path length, longest first. Forms deeper in an inheritance chain are
                            // therefore deleted before the forms they inherit from.
                            String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FBIZAPPID = ? ORDER BY CHARINDEX"
                                    + "(FID, FENTITYID) ASC, LENGTH(FINHERITPATH) DESC";
                            List<String> formPKs = null;
                            try {
                                formPKs = (List<String>) DB.query(DBRoute.meta, sql, params,
                                        new ResultSetHandler<List<String>>() {

                                            @Override
                                            public List<String> handle(ResultSet rs) throws SQLException {
                                                List<String> list = new ArrayList<>(20);
                                                while (rs.next()) {
                                                    list.add(rs.getString(1));
                                                }
                                                return list;
                                            }
                                        });
                            } catch (Exception e) {
                                // A query failure is rethrown as a KDException with the SQL in the
                                // message. This ends the whole cleanup run.
                                String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
                                throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
                            }
                            // 删除表单
                            if (formPKs != null) {
                                for (String id : formPKs) {
                                    // Each form goes through its own deletePage transaction.
                                    // Whether the app itself can then go is decided by
                                    // deleteAppChecking below.
                                    deletePage(id);
                                }
                            }
                            // 判断是否可以删除应用
                            JSONObject deleteMsg = DevportalUtil.deleteAppChecking(appId);
                            // An empty result from deleteAppChecking allows the app to be deleted,
                            // after its shortcuts are removed. The app id is then added to the
                            // nodes to remove from the tree.
                            if (deleteMsg.isEmpty()) {
                                qFilter = new QFilter("bizapp", "=", appId);
                                // 移除快捷方式
                                DeleteServiceHelper.delete("bos_devportal_shortcut", new QFilter[]{qFilter});
                                // 成功删除应用
                                AppMetaServiceHelper.deleteApp(appId);
                                deleteNodes.add(appId);
                            } else {
                                // 未成功删除应用
                                faildMount += 1;
                                appArray.add(appId);
                                // Taking the group id out of deleteNodes keeps the group node in
                                // the tree while one of its apps remains.
                                deleteNodes.remove(APPGARBAGE);
                            }
                        }
                        break;
                    case FORMGARBAGE:
                        String formId = node.get("id").toString();
                        // A form is deleted only when its recycle-bin record could be made.
                        // deletePage's boolean result decides between success and failure.
                        recyclebin = DevportalUtil.createRecycleBinFormData(formId, node.get("text").toString());
                        if (recyclebin != null) {
                            records.add(recyclebin);
                            // 表单清理存在失败可能，需要确定是否真正的删除了表单
                            boolean flag = deletePage(formId);
                            if (flag) {
                                deleteNodes.add(formId);
                            } else {
                                faildMount += 1;
                                formArray.add(formId);
                                deleteNodes.remove(FORMGARBAGE);
                            }
                        }
                        break;
                    case SCRIPTGARBAGE:
                        String scriptId = node.get("id").toString();
                        recyclebin = DevportalUtil.createRecycleBinScriptData(scriptId, node.get("text").toString());
                        if (recyclebin != null) {
                            records.add(recyclebin);
                            QFilter filter = new QFilter("id", "=", scriptId);
                            DeleteServiceHelper.delete("ide_pluginscript", new QFilter[]{filter});
                            deleteNodes.add(node.get("id").toString());
                        } else {
                            // Without a recycle-bin record, the script stays, and the group node
                            // is kept in the tree.
                            deleteNodes.remove(SCRIPTGARBAGE);
                        }
                        break;
                    case ENTITYGARBAGE:
                        String entityId = node.get("id").toString();
                        QFilter filter = new QFilter("id", "=", entityId);
                        // Entity garbage is deleted directly, without a recycle-bin record and
                        // without a failure count.
                        DeleteServiceHelper.delete("bos_entitymeta", new QFilter[]{filter});
                        deleteNodes.add(node.get("id").toString());
                        break;
                    case ENTITY:
                        // Runtime entity and runtime form rows are deleted by primary key through
                        // their ORM types. They also get no recycle-bin record.
                        IDataEntityType runtimeEntityMetaType = OrmUtils.getDataEntityType(RuntimeEntityMeta.class);
                        BusinessDataWriter.delete(runtimeEntityMetaType, new Object[]{node.get("id").toString()});
                        deleteNodes.add(node.get("id").toString());
                        break;
                    case "form":
                        IDataEntityType runtimeFormMetaType = OrmUtils.getDataEntityType(RuntimeFormMeta.class);
                        BusinessDataWriter.delete(runtimeFormMetaType, new Object[]{node.get("id").toString()});
                        deleteNodes.add(node.get("id").toString());
                        break;
                    default:

                }


            }
            // The failed app ids and form ids go to the result dialog under "apparray" and
            // "formarray".
            cleanMsg.put("apparray", appArray);
            cleanMsg.put("formarray", formArray);
            if (size > 0) {
                // size is reset to the number of recycle-bin records, so success counts only apps,
                // forms and scripts. Example: two apps and one entity are selected and one app
                // fails, giving 2 records and the message "1 succeeded, 1 failed". All records are
                // saved in one call, and then the tree nodes are removed.
                size = records.size();
                DynamicObject[] dos = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    dos[i] = records.get(i);
                }
                // 保存回收站的数据
                SaveServiceHelper.save(dos);
                // 节点删除
                tree.deleteNodes(deleteNodes);
                // 删除完毕提示
                if (faildMount == 0) {
                    getView().showTipNotification(ResManager.loadKDString("清理成功",
                            "CheckingPlugin_48", BOS_DEVPORTAL_PLUGIN), 3000);
                } else {
                    FormShowParameter parameter = new FormShowParameter();
                    // 传入表单名称
                    parameter.setFormId("bos_devp_syscleanmsg");
                    // 传入表单标题
                    parameter.setCaption(ResManager.loadKDString("系统清理结果",
                            "CheckingPlugin_49", BOS_DEVPORTAL_PLUGIN));
                    // With one or more failures, a modal dialog receives the count text and the
                    // cleanMsg JSON instead of the success tip.
                    parameter.setCustomParam("msg", String.format(ResManager.loadKDString("成功%1$s项,失败%2$s项",
                            "CheckingPlugin_50", BOS_DEVPORTAL_PLUGIN), size - faildMount, faildMount));
                    parameter.setCustomParam("cleanmsg", cleanMsg);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // 显示表单
                    getView().showForm(parameter);
                }
            } else {
                getView().showMessage(ResManager.loadKDString("没有进行清理操作，请确认清理项",
                        "CheckingPlugin_53", BOS_DEVPORTAL_PLUGIN));
            }
        }
    }

    /**
     * Removes a form's group relations, the current user's shortcuts to it, its test cases and its
     * form metadata, all in one required transaction. It returns false and marks a rollback when a
     * KDException occurs.
     */
    private static boolean deletePage(String formId) {
        try (TXHandle tx = TX.required("mdl_BizPageListPlugin_deletePage")) {
            try {
                QFilter qFilter = new QFilter("form", "=", formId);
                // 移除页面与功能分组的关联关系
                DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{qFilter});
                // 移除快捷方式
                QFilter qUser = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
                // Only shortcuts of the current user to this form are removed, not those of other
                // users.
                QFilter qPage = new QFilter("bizpage", "=", formId);
                DeleteServiceHelper.delete("bos_devportal_shortcut", new QFilter[]{qUser, qPage});
                // 移除页面对应的测试用例
                qFilter = new QFilter("txt_object_id", "=", MetadataDao.getNumberById(formId));
                // Test cases are matched by the form's number, looked up from its id before the
                // metadata is deleted.
                DeleteServiceHelper.delete("ide_unit_test_detail", new QFilter[]{qFilter});
                // 删除表单元数据
                Map<String, Object> result = MetadataDao.delFormMetadata(formId);
                // A null result, or one without "success", counts as a success. Only an explicit
                // false raises the exception that triggers the rollback.
                if (null != result && null != result.get("success") && !(Boolean) result.get("success")) {
                    throw new KDException(BosErrorCode.deleteFailed, new Object[]{ResManager
                            .loadKDString("元数据有依赖，删除失败。", "CheckingPlugin_54", BOS_DEVPORTAL_PLUGIN)});
                }
                // 删除成功
                return true;
            } catch (KDException kdError) {
                // 失败时需回滚
                tx.markRollback();
                // 删除失败
                return false;
            }
        }
    }

    // 点击"详情"按钮
    private void showDetail() {
        // Opens the other-developer list with the JSON that closedCallBack cached under
        // "isverror". The page cache holds that value only after a check has found such apps.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_isverrorlist");
        String isvError = getPageCache().get(ISVERROR);
        JSONArray ISVArray = JSONArray.parseArray(isvError);
        parameter.setCustomParam("isvarray", ISVArray);
        getView().showForm(parameter);
    }

}
