/*
 * Drives the developer-portal app list page, with its cloud tree, tree grid and card grid, and
 * turns user actions into modal forms and SVN or Git operations. Control clicks, toolbar items and
 * Donothing operations each pass the editOp production-environment guard, then reach a switch that
 * picks an action. Opened forms report back through closedCallBack or confirmCallBack under the
 * action id set on them. Values a handler needs later (app id and number, page id, SVN path,
 * credentials, session ids) are therefore parked in the page cache first, then read and often
 * removed there. SVN and Git session ids are requested from client local storage in afterBindData
 * and cached by clientCallBack.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitTestServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds on MyAppList, whose inherited tree building, refreshView, markTargetPage, isModel,
 * genCollectProps, renderEnableStyle and afterExtend are called here. It listens to hyperlink and
 * row clicks on both the tree grid and the card grid.
 */
public class MyAppListOperatePlugin extends MyAppList implements HyperLinkClickListener, RowClickEventListener {

    private static Log log = LogFactory.getLog(MyAppListOperatePlugin.class);

    /**
     * Resource project name passed with each ResManager.loadKDString call here, so the localized
     * texts of this page are looked up under one project.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final String Key_TreeView = "treeviewap";

    private static final String CLOUD = "cloud";

    private static final String BIZAPPNUMBER = "bizappnumber";

    /**
     * Type tag passed to SVNManageUtil.checkIn by handleAppCheckInWithSVN when an app's metadata
     * is checked in.
     */
    private static final String APP_TYPE = "APP_TYPE";

    private static final String PAGEID = "pageId";

    private static final String JSESSIONID = "jsessionid";

    private static final String SVNSESSIONID = "svnsessionid";

    private static final String SYNCHRNOIZEDSVNLOGINCALLBACK = "synchrnoizedsvnlogincallback";

    private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";

    private static final String SOURCESELECTCALLBACK = "sourceselectcallback";

    private static final String GITURL = "giturl";

    private static final String PERSONALGITREPOSITORY = "personalgitrepository";

    private static final String USERNAME = "username";

    /**
     * Key "password" used for the SVN or Git password. It is read from login-form JSON and held in
     * the page cache between a login form and the operation that uses it. handleAppCheckInWithSVN
     * and the Git handlers then read it back.
     */
    private static final String P = "password";

    private static final String GITREPOSITORY = "gitrepository";

    private static final String SVNMSG = "svnmsg";

    private static final String GITNMSG = "gitmsg";

    private static final String BOS_DEVP_GITMANAGE = "bos_devp_gitmanage";

    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";

    private static final String SVNPATH = "svnpath";

    private static final String ISCHECKED = "ischecked";

    private static final String INSTALLMSG = "installmsg";

    private static final String INDEX = "index";

    private static final String APPDATA = "appdata";

    /**
     * Page-cache keys for the SVN and Git session ids restored from client local storage. A blank
     * value means no remembered session, which makes updateAppWithSVN create a new id and open the
     * SVN login form.
     */
    private static final String SVN_SESSIONID = "svnSessionId";

    private static final String GIT_SESSIONID = "gitSessionId";

    private static final String ASYNC_LIST = "ASYNC_LIST";

    private static final String ANNOTATION = "annotation";

    private static final String CHECKINAPPFLAG = "checkinappflag";

    private static final String PAGEIDS = "pageids";

    private static final String SCRIPTIDS = "scriptids";

    private static final String KEY_ERROR = "ERROR";

    private static final String SUCCESS = "success";

    private static final String COMMIT = "commit";

    private static final String GITMSG = "gitmsg";

    private static final String ADDNEW = "ADDNEW";

    private static final String SYNCHRONIZED_APP = "synchronized_app";

    private static final String SVNOPERATEKEY = "svnoperatekey";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String BIZCLOUDNUMBER = "bizcloudnumber";

    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";

    private static final String ENTITY_ID_APP_LAYOUT = "bos_devpn_app_layout";

    private static final String ISCOLLECTED = "isCollected";

    /**
     * Local working root: the user home directory plus "metadata" and a trailing separator. The
     * check-in handlers append the app number, so with home "/home/dev" and number "abc" on a
     * Unix-like system the path is "/home/dev/metadata/abc".
     */
    private static final String LOCALPATH = System.getProperty("user.home") + File.separator + "metadata" + File.separator;

    private static final String SVNAUTHCALLBACK = "svnAuthCallBack";

    private static final String GITOPERATEID = "gitoperateid";

    private static final String GITOPERATETYPE = "gitoperatetype";

    private static final String GITOPERATEKEY = "gitoperatekey";

    /**
     * Operation and toolbar keys matched in itemClick. They are protected, so subclasses can use
     * the same keys.
     */
    protected static final String KEY_SVNOPERATE = "svnoperate";

    protected static final String KEY_GITOPERATE = "gitoperate";

    protected static final String KEY_EXPORTAPP = "exportapp";

    protected static final String KEY_IMPORTAPP = "importapp";

    protected static final String KEY_DISENABLEAPP = "disenable";

    protected static final String KEY_ENABLEAPP = "enable";

    protected static final String KEY_SCRIPTMGMT = "scriptmgmt";

    protected static final String KEY_BARITEMMENU = "baritemmenu";

    protected static final String KEY_BARITEMDELETE = "baritedelete";

    protected static final String KEY_CODEMANAGE = "codemanage";

    private static final String BIZAPPID = "bizappid";

    private static final String KEY_BIZCLOUDID = "bizcloudid";

    private static final String BIZAPPNAME = "bizappname";

    private static final String APPID = "appid";

    private static final String Key_ViewIcon = "viewicon";

    private static final String KEY_VIEWLABEL = "viewlabel";

    private static final String Key_PreviewIcon = "previewicon";

    private static final String KEY_PREVIEWLABEL = "previewlabel";

    private static final String Key_DeleteIcon = "deleteicon";

    private static final String KEY_DELETELABEL = "deletelabel";

    private static final String Key_Collection = "collecticon";

    private static final String KEY_COLLEATIONLABEL = "collectlabel";

    private static final String Key_AddCloud = "addcloud";

    private static final String Key_EditCloud = "editcloud";

    private static final String Key_DeleteCloud = "delcloud";

    private static final String Key_SVNCommit = "svncommit";

    private static final String Key_GITCommit = "gitcommit";

    private static final String Key_GITPush = "gitpush";

    // callback event id
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";

    /**
     * The Git callback ids double as method names invoked on GitAppPluginProxy, so a closed-form
     * event carrying one of them is forwarded under the same name. The commit-and-push
     * confirmation passes an empty string instead of an event.
     */
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";

    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";

    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";

    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";

    /**
     * Set on the enable/disable form. On close, handleRefreshAppPublish re-renders the enable
     * style of the row that is still selected.
     */
    private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";

    /**
     * Close id of the extend-app lookup list. closedCallBack takes the first returned row's
     * primary key and calls extendApp with it.
     */
    private static final String SELECTEXTENDAPPLISTCALLBACK = "selectExtendAppListClose";

    private static final String BOS_DEVP_SVNLOGIN = "bos_devp_svnlogin";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    // 生产环境下不允许操作的按钮
    private static List<String> editOp = new ArrayList<>(10);

    static {
        // Keys refused in a production environment. click, beforeDoOperation and itemClick each
        // test their incoming key against this one list, so it mixes control keys, toolbar item
        // keys and operate keys. Keys left out, such as "view", "preview", "refresh", "log" and
        // KEY_EXPORTAPP, stay usable in production. A new editing action needs its key added here
        // to be blocked there.
        editOp.add(Key_DeleteIcon);
        editOp.add(KEY_DELETELABEL);
        editOp.add(Key_AddCloud);
        editOp.add(Key_EditCloud);
        editOp.add(Key_DeleteCloud);
        editOp.add(Key_SVNCommit);
        editOp.add(Key_GITCommit);
        editOp.add(Key_GITPush);
        editOp.add("toextendicon");
        editOp.add("toextendedlabel");
        editOp.add(KEY_IMPORTAPP);
        editOp.add("baritenew");
        editOp.add("barextendapp");
        editOp.add("bariteextends");
        editOp.add(KEY_BARITEMDELETE);
        editOp.add(KEY_SCRIPTMGMT);
        editOp.add("update_app");
        editOp.add("checkinapp");
        editOp.add("gitmgmt");
        editOp.add(COMMIT);
        editOp.add("push");
        editOp.add("revert");
        editOp.add("pull");
        editOp.add(KEY_CODEMANAGE);
        editOp.add("extend");
        editOp.add("delete");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Card icons and labels and the cloud buttons route to click(). An icon and its label
        // share one case there, so adding a new pair means registering both keys here and adding a
        // case in click().
        addClickListeners(new String[] {Key_ViewIcon, KEY_VIEWLABEL, Key_PreviewIcon, KEY_PREVIEWLABEL, Key_DeleteIcon, KEY_DELETELABEL, Key_Collection,
            KEY_COLLEATIONLABEL, Key_AddCloud, Key_EditCloud, Key_DeleteCloud, Key_SVNCommit, Key_GITCommit, Key_GITPush, "extendedlabel",
            "extendicon", "toextendicon", "toextendedlabel"});

        // Items on the tbar_main toolbar route to itemClick, which splits them into actions with
        // and without a selected app.
        addItemClickListeners("tbar_main");

        // 树形表菜单事件
        EntryGrid treeGrid = getView().getControl("treeentryentity");
        // Both grids get the same listeners, so hyperLinkClick and the row-click handlers serve
        // tree view and card view alike. getSelectAppId tells the views apart through the
        // "currview" page-cache entry.
        treeGrid.addHyperClickListener(this);
        treeGrid.addRowClickListener(this);

        // 菜单事件
        EntryGrid grid = getView().getControl("entryentity");
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
    }

    // 点击单据体中的应用名称超链接，查看应用
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // The app shown is the grid's current row as read by getSelectAppId, not the clicked
        // cell's value. If the grid reports no selected row, null is passed on as is.
        MyAppUtils.showAppDetail(this.getView(), getSelectAppId());
    }

    /**
     * Double-clicking a row in either grid opens the same app detail as the name hyperlink.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        MyAppUtils.showAppDetail(this.getView(), getSelectAppId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An empty app id stands for nothing selected when toolbar item visibility is set after
        // binding. entryRowClick redoes this with the real id once a row is clicked.
        MyAppUtils.appBarItemVisibleManager(this.getView(), "");

        // The local-storage read is asynchronous. The value comes back later in clientCallBack
        // under the same name, gitmsg or svnmsg, chosen here by the repository management type.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            clientViewProxy.getClientLocalStorage(GITMSG);
        } else {
            clientViewProxy.getClientLocalStorage(SVNMSG);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, Object> param = e.getParam();
        if (SVNMSG.equals(e.getName())) {
            // The result is read from the "actonResult" entry, spelled that way. With no
            // parameters an empty string is cached, so the session key exists but is blank and
            // later checks treat it as no session.
            if (StringUtils.isNotBlank(param)) {
                String svnSessionId = (String)param.get("actonResult");
                this.getPageCache().put(SVN_SESSIONID, svnSessionId);
            } else {
                this.getPageCache().put(SVN_SESSIONID, "");
            }
        } else if (GITMSG.equals(e.getName())) {
            if (StringUtils.isNotBlank(param)) {
                String gitSessionId = (String)param.get("actonResult");
                this.getPageCache().put(GIT_SESSIONID, gitSessionId);
            } else {
                this.getPageCache().put(GIT_SESSIONID, "");
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Toolbar visibility follows the clicked row. getSelectAppId returns null when the grid
        // has no selected rows.
        String bizAppId = getSelectAppId();
        MyAppUtils.appBarItemVisibleManager(this.getView(), bizAppId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // The guard runs before the switch, so a blocked key shows the error and none of its
        // action runs. EnvTypeHelper decides whether this is a production environment.
        if (editOp.contains(key) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "MyAppListOperatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        switch (key) {
            case Key_ViewIcon:
            case KEY_VIEWLABEL:
                view();
                break;
            case Key_PreviewIcon:
            case KEY_PREVIEWLABEL:
                previewApp();
                break;
            case Key_DeleteIcon:
            case KEY_DELETELABEL:
                // Delete needs a selected app. A blank id stops here with a tip before
                // deleteAppConfirm builds its page-cache key or loads the record.
                String bizAppId = getSelectAppId();
                if (StringUtils.isBlank(bizAppId)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择应用。", "MyAppListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                }
                deleteAppConfirm(bizAppId);
                break;
            case Key_Collection:
            case KEY_COLLEATIONLABEL:
                // The card grid key is passed, so collect_app updates that card's custom
                // properties rather than the tree row's operation items.
                collect_app(getSelectAppId(), "entryentity");
                break;
            case Key_AddCloud:
                editCloud(0);
                break;
            case Key_EditCloud:
                TreeView treeView = this.getControl(Key_TreeView);
                // A missing focus node, or the node with id "0", counts as no cloud selected, and
                // editing is refused with a tip naming the cloud level from getCloudDesc.
                if (treeView.getTreeState().getFocusNode() == null || "0".equals(treeView.getTreeState().getFocusNode().get("id"))) {
                    this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("请先选择一个%s。", "MyAppListOperatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), this.getCloudDesc()));
                    return;
                }
                editCloud(1);
                break;
            case Key_DeleteCloud:
                deleteCloudConfirm();
                break;
            case Key_SVNCommit:
            case Key_GITCommit:
            case Key_GITPush:
                // The key keeps its repository prefix here. checkinCloud cuts the first three
                // characters, so "svncommit" and "gitcommit" both become "commit" and "gitpush"
                // becomes "push".
                checkinCloud(key);
                break;
            case "toextendicon":
            case "toextendedlabel":
                // The selected app id goes straight to extendApp(String), which runs the
                // permission and extension-count checks before opening the extension form.
                this.extendApp(getSelectAppId());
                break;
            case "extendicon":
            case "extendedlabel":
                // Lists the extension apps of the selected app, passing this page's isModel() mode
                // along.
                MyAppUtils.showExtendAppByMaster(this.getView(), getSelectAppId(), this.isModel());
                break;
            default:
                break;
        }
    }

    /**
     * status 0 opens an empty new-cloud form. Any other value edits the cloud focused in the tree,
     * whose presence click() has already checked.
     */
    private void editCloud(int status) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // isModel() chooses between the template-library and the business-cloud form, matching the
        // label from getCloudDesc.
        showParameter.setFormId(isModel() ? "bos_devpn_modelcloud" : "bos_devp_bizcloud_layout");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (status == 0) {
            showParameter.setCaption(ResManager.loadKDString("新建%s", "MyAppListOperatePlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
            // Both branches close with "refreshCloudTree", which rebuilds the tree from the root.
            // It also shows a success note when the form returns msg "success".
            showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCloudTree"));
        } else {
            TreeView treeView = this.getControl(Key_TreeView);
            String cloudId = treeView.getTreeState().getFocusNodeId();
            // 云是否可编辑——开发商校验
            String isv = BizCloudServiceHelp.getIsvByCloudId(cloudId);
            boolean checkedIsv = DevportalUtil.checkIsvPermission(isv);
            if (!checkedIsv) {
                this.getView().showErrorNotification(ResManager.loadKDString("不可编辑。", "MyAppListOperatePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }

            showParameter.setCaption(ResManager.loadKDString("修改%s", "MyAppListOperatePlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(cloudId);
            showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCloudTree"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Handles operations by operate key. Sources that are not Donothing return right after the
     * superclass handler, so their normal execution is left to the framework.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof Donothing)) {
            return;
        }
        Donothing op = (Donothing)args.getSource();
        String key = op.getOperateKey();
        // In production the operation is cancelled as well as refused, so the framework does not
        // go on to run it.
        if (editOp.contains(key) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "MyAppListOperatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            args.setCancel(true);
            return;
        }
        switch (key) {
            case "extend":
                // extendApp() checks for a selected app before delegating to extendApp(String).
                this.extendApp();
                break;
            case "extended":
                MyAppUtils.showExtendAppByMaster(this.getView(), getSelectAppId(), this.isModel());
                break;
            case "view":// 查看
                view();
                break;
            case "delete":// 删除
                String bizAppId = getSelectAppId();
                deleteAppConfirm(bizAppId);
                break;
            case "cancel_collect":
            case "collect":
                // "collect" and "cancel_collect" share one toggle. collect_app decides by whether
                // the shortcut record exists, not by which key was pressed, and updates the tree
                // row.
                collect_app(getSelectAppId(), "treeentryentity");
                break;
            // "inherit" and unknown keys fall through to default with no action here.
            case "inherit": // 继承应用
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        if (editOp.contains(operationKey) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "MyAppListOperatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // First group: items that need no selected app, each returning from the method. Items that
        // do not match fall through to the checks below.
        switch (operationKey) {
            case KEY_IMPORTAPP: // 导入应用
                importApp();
                return;
            case "baritenew": // 新建应用
                createApp();
                return;
            case "refresh": // 刷新
                // Refresh rebuilds the tree from the root, then resets the list and the target
                // marker to id "0" with no app.
                TreeNode rootNode = buildTreeNodes(null);
                TreeView tView = (TreeView)this.getControl(Key_TreeView);
                tView.updateNode(rootNode);
                refreshView("0", "");
                markTargetPage("0", "");
                return;
            case "barextendapp":
                showExtendAPPList();
                return;
            default:
                break;
        }

        // Every item after the first switch needs an app selected in the current view.
        String bizappId = getSelectAppId();
        if (StringUtils.isBlank(bizappId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "MyAppListOperatePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // A row whose app was removed elsewhere stops here, with the id and the entity name filled
        // into the message.
        boolean existApp = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, bizappId);
        if (!existApp) {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。[ID=%1$s,Type=%2$s]",
                        "MyAppListOperatePlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), bizappId, BOS_DEVPORTAL_BIZAPP));
            return;
        }
        switch (operationKey) {
            case "bariteextends":
                this.extendApp();
                break;
            case "preview": // 预览
                previewApp();
                break;
            case KEY_BARITEMDELETE: // 删除
                deleteAppConfirm(bizappId);
                break;
            case "view": // 查看
                this.view();
                break;
            case KEY_EXPORTAPP: // 导出应用
                exportApp(bizappId);
                break;
            case KEY_SCRIPTMGMT:
                this.scriptManage();
                break;
            case KEY_BARITEMMENU:
                DynamicObject app =
                    BusinessDataServiceHelper.loadSingleFromCache(bizappId, BOS_DEVPORTAL_BIZAPP);
                goto_menuManager(app);
                break;
            case KEY_ENABLEAPP: // 启用应用
                // "1" and "2" are the deploy statuses publishApp expects the app to be in before
                // acting. Enabling proceeds only from "1", disabling only from "2".
                publishApp(bizappId, "1");
                break;
            case KEY_DISENABLEAPP: // 禁用应用
                publishApp(bizappId, "2");
                break;
            case "update_app": // 更新
                synchronizedApp();
                break;
            case "checkinapp": // 签入
                checkInApp();
                break;
            case "gitmgmt":
                gitManager();
                break;
            case COMMIT:
            case "push":
            case "revert":
            case "pull":
            // "log" goes through gitOperate like the writing operations, but it is not in editOp,
            // so it stays allowed in production.
            case "log":
                gitOperate(operationKey);
                break;
            case KEY_CODEMANAGE: // SVN\GIT APP管理
                codeManage();
                break;
            default:
                break;
        }

    }

    // 获取当前选中的应用id
    private String getSelectAppId() {
        // Card view stores the app id in "cardid", tree view in "appid".
        return getSelectId("cardid", "appid");
    }

    /*
     * 卡片视图用cardid，树形视图用idKey2
     */
    private String getSelectId(String idKey, String idKey2) {
        // A missing "currview" entry, or "0", means tree view, which is the default.
        String currView = this.getPageCache().get("currview");
        String entryEntityKey = "entryentity";
        if (currView == null || "0".equals(currView)) {
            entryEntityKey = "treeentryentity";
            idKey = idKey2;
        }
        EntryGrid grid = this.getView().getControl(entryEntityKey);

        int[] selRows = grid.getSelectRows();

        // The selection check only tests that some row is selected. The id itself comes from the
        // model's current row index, not from selRows.
        if (selRows == null || selRows.length < 1) {
            return null;
        }

        int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        Object value = this.getModel().getValue(idKey, index);

        if (value == null) {
            return null;
        }

        // A base-data field yields a DynamicObject, whose primary key is returned as text; a
        // referenced app with key 100 gives "100". Other values are returned through toString.
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue().toString();
        }
        return value.toString();
    }

    private void gitOperate(String operateKey) {
        String bizAppId = getSelectAppId();
        // Git operations are allowed on apps of the current developer; others get the
        // no-permission tip.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        String sessionId = this.getPageCache().get(GIT_SESSIONID);
        String type = "app";

        // The Git session id from the page cache travels under "gitmsg", with type "app".
        // GitAppPluginProxy runs its "gitOperate" method with this JSON as its one argument.
        JSONObject arg = new JSONObject();
        arg.put(BIZAPPID, bizAppId);
        arg.put(GITOPERATEKEY, operateKey);
        arg.put(GITNMSG, sessionId);
        arg.put("type", type);

        GitAppPluginProxy.getProxy(this).invoke("gitOperate", new Object[] {arg});

    }

    private void createApp() {
        // The new-app permission is checked against this form's app id with a fixed permission
        // item id. The same id is checked in showExtendAPPList and extendApp.
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有新增权限，请先添加新增权限后再试。", "MyAppListOperatePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        TreeView treeView = this.getControl(Key_TreeView);
        // Null when no node is focused in the tree.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();//没有选中的云，nodeId属性为null
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(isModel() ? "bos_devp_model_layout" : ENTITY_ID_APP_LAYOUT);
        // The business app and unit ids received by this page are forwarded unchanged to the
        // new-app form.
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("bizunitid");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        // The cloud is preset only when the focused node id is neither "-1" nor "0"; otherwise the
        // new-app form opens without a cloud.
        if (focusNode != null && focusNode.get("id") != null && !focusNode.get("id").equals("-1") && !focusNode.get("id").equals("0")) {
            String cloudId = (String)focusNode.get("id");
            parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
        }
        parameter.setCaption(ResManager.loadKDString("新建应用", "MyAppListOperatePlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, "entranceAppWindowClose" refreshes the list so the new app appears.
        CloseCallBack callBack = new CloseCallBack(this, "entranceAppWindowClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    // 扩展应用
    private void showExtendAPPList() {
        // Lets the user pick an app to extend from a lookup list, after the same new-app
        // permission check as createApp.
        boolean isHasPermisson =
            DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有新增权限，请先添加新增权限后再试。", "MyAppListOperatePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // Opens a single-select lookup list over app layouts, filtered by buildQFilter, using the
        // list form's configured F7 form id and a fixed 960 by 580 pixel size.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY_ID_APP_LAYOUT);
        parameter.setShowTitle(false);
        parameter.getListFilterParameter().setQFilters(this.buildQFilter());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(ENTITY_ID_APP_LAYOUT);
        parameter.setFormId(formConfig.getF7ListFormId());
        parameter.setLookUp(true);
        parameter.setF7Style(0);
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        parameter.setCaption(ResManager.loadKDString("扩展应用", "MyAppListOperatePlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));

        String selectCouldId = "";
        TreeView treeView = this.getControl(Key_TreeView);
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();// 没有选中的云，nodeId属性为null
        // Uses the same cloud focus rule as createApp. An empty string is sent as focusCloudId
        // when no cloud node is focused.
        if (focusNode != null && focusNode.get("id") != null && !focusNode.get("id").equals("-1") && !focusNode.get("id").equals("0")) {
            selectCouldId = (String)focusNode.get("id");
        }
        parameter.setCustomParam("focusCloudId", selectCouldId);
        // 选择当前行
        parameter.setSelectedRow(this.getSelectAppId());
        // The chosen row comes back under SELECTEXTENDAPPLISTCALLBACK and is passed to
        // extendApp(String).
        parameter.setCloseCallBack(new CloseCallBack(this, SELECTEXTENDAPPLISTCALLBACK));
        this.getView().showForm(parameter);
    }

    /**
     * Builds a filter that hides apps already named as master by another app. Each non-blank
     * masterid is collected, and those ids are excluded. With apps A and B where B has masterid
     * "A", the filter is id not in {A}. No apps at all returns an empty filter list, so the lookup
     * is unfiltered.
     */
    private List<QFilter> buildQFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        if (allApps == null || allApps.isEmpty()) {
            return qFilters;
        }

        Set<String> masterIds = new HashSet<>(10);
        for (DynamicObject app : allApps) {
            String masterId = app.getString("masterid");
            if (StringUtils.isNotBlank(masterId)) {
                masterIds.add(masterId);
            }
        }

        qFilters.add(new QFilter("id", "not in", masterIds));
        return qFilters;
    }

    private void extendApp() {
        String bizAppId = getSelectAppId();
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "MyAppListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        extendApp(bizAppId);
    }

    private void extendApp(String bizAppId) {

        // App id to app number to runtime info JSON, whose "cloudId" and "cloudNum" give the cloud
        // that the new extension app is placed in.
        String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);

        String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);

        Map<String, Object> currectAppMap = JSONObject.parseObject(currentApp, Map.class);
        String bizCloudId = (String)currectAppMap.get("cloudId");
        String bizCloudNumber = (String)currectAppMap.get("cloudNum");

        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有新增权限，请添加新增权限后再试。", "MyAppListOperatePlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // An app may be extended once. Any count string other than "0" stops the extension with a
        // tip.
        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, BOS_DEVPORTAL_BIZAPP, "parentid");
        if (!"0".equals(countNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("该应用只允许扩展1次。", "MyAppListOperatePlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // Opens the app layout form in ADDNEW state as an EXTEND_APP of the given app, with
        // "devnew" as open type.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(ENTITY_ID_APP_LAYOUT);
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam("bizcloudnumber", bizCloudNumber);
        parameter.setCustomParam("apptype", "EXTEND_APP");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("openType", "devnew");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("扩展应用", "MyAppListOperatePlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, handleAppExtendClose hands the returned map to the extension guide.
        parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
        // The cloud id is cached in the page cache as well as passed to the form.
        this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    private void exportApp(String bizAppId) {
        // Export checks run in this order: export permission, app record still present, app
        // belonging to the current developer.
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4730fc9f000004ae");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有导出权限，请先添加导出权限后再试。", "MyAppListOperatePlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        if (app == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_madeapppack_inh1");
        parameter.setCaption(ResManager.loadKDString("应用导出向导", "MyAppListOperatePlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        // These parameters let the export wizard check attachment download rights for its
        // temporary files.
        parameter.setCustomParam("checkTempAttUrlPerm", Boolean.TRUE);
        parameter.setCustomParam("attDownloadRight_entityNum", "bos_devpn_portal_grid");
        parameter.setCustomParam("attDownloadRight_appId", "devnew");
        // madeappdeploycallback reports "success" or an error text that
        // handleMadeAppDeployCallback shows.
        CloseCallBack callBack = new CloseCallBack(this, "madeappdeploycallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);

        // The log entry is written as soon as the wizard is shown, before its result is known.
        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, ResManager.loadKDString("导出", "MyAppListOperatePlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
            ResManager.loadKDString("导出业务应用", "MyAppListOperatePlugin_75", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
    }

    private void importApp() {
        TreeView treeView = this.getControl(Key_TreeView);
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // Import needs a cloud node focused, using the same "-1"/"0" rule as createApp. This check
        // runs before the permission check.
        if (focusNode == null || focusNode.get("id") == null || focusNode.get("id").equals("-1") || focusNode.get("id").equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择云。", "MyAppListOperatePlugin_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4730fc9f000003ae");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "MyAppListOperatePlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String bizCloudId = (String)focusNode.get("id");
        // The target cloud id is cached and passed to the install form. installappCallBack handles
        // its result.
        this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setFormId("bos_devp_installapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "installappCallBack");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, ResManager.loadKDString("导入", "MyAppListOperatePlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
            ResManager.loadKDString("导入业务应用", "MyAppListOperatePlugin_77", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
    }

    private void previewApp() {
        String bizappid = getSelectAppId();
        if (StringUtils.isBlank(bizappid)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "MyAppListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // Loads the app metadata by id. A null result means the app has been deleted.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappid, true);
        // 应用删除了
        if (appMetadata == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        String bizAppNumber = appMetadata.getNumber();
        // Preview requires deploy status "2" and visible "1". Anything else gets the
        // not-visible-or-not-enabled tip.
        if ("2".equals(appMetadata.getAppElement().getDeployStatus()) && "1".equals(appMetadata.getAppElement().getVisible())) {
            // 扩展应用取原应用编码
            if ("2".equals(appMetadata.getDevType())) {
                AppMetadata oriAppMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
                bizAppNumber = oriAppMetadata.getNumber();
            }
            // With a main form, the form's number is looked up in form metadata and opened in a
            // new window. If that form record is missing, nothing is shown.
            String mainFormId = appMetadata.getAppElement().getMainFormID();
            if (StringUtils.isNotBlank(mainFormId)) {
                DynamicObject mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
                if (mainFormObject != null) {
                    String formNumber = mainFormObject.getString("number");
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setAppId(bizAppNumber);
                    fsp.setFormId(formNumber);
                    fsp.setCustomParam(APPID, bizAppNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    this.getView().showForm(fsp);
                }
            } else {
                // Without a main form, open type "1" opens the home URL, except for one fixed
                // marker value that gets an unsupported tip. Other open types ask for a home page
                // to be configured first.
                String openType = appMetadata.getAppElement().getOpenType();
                if ("1".equals(openType)) {
                    String homeURL = appMetadata.getAppElement().getHomeURL();
                    if ("yzj".equals(homeURL)) {
                        this.getView().showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。", "MyAppListOperatePlugin_24", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    } else {
                        this.getView().openUrl(homeURL);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置应用首页。", "MyAppListOperatePlugin_25", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不可见或未启用的应用不可预览", "MyAppListOperatePlugin_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
    }

    private void deleteAppConfirm(String bizAppId) {
        // The app detail tab's page id is kept under "AppDetailPageId" plus the app id, for
        // example "AppDetailPageId123". While that view is still live, the delete is refused.
        String appPageId = this.getPageCache().get("AppDetailPageId" + bizAppId);
        if (StringUtils.isNotBlank(appPageId) && (this.getView().getView(appPageId) != null)) {
            this.getView().showTipNotification(ResManager.loadKDString("应用已在页签中打开，不能删除。", "MyAppListOperatePlugin_26", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        // 应用已删除
        if (appObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // Delete permission is checked after the existence check, so a removed app reports as
        // deleted rather than as lacking permission.
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4715e1f1000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有删除权限，请先添加删除权限后再试。", "MyAppListOperatePlugin_27", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        String bizAppNumber = appObj.getString("number");
        String pageId = this.getView().getPageId();	// 当前pageid
        DynamicObject bizCloud = (DynamicObject)appObj.getDynamicObject("bizcloud");
        String bizcloudid = bizCloud == null ? "" : bizCloud.getString("id");

        String bizAppName = appObj.getString("name");
        String jSessionId = getPageCache().get(SVN_SESSIONID);

        // These values are read back and removed by handleDeleteAllAppCallBack once the delete
        // dialog returns "delapp". The cached SVN session id is stored as the jsessionid.
        getPageCache().put(BIZAPPID, bizAppId);
        getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        getPageCache().put(PAGEID, pageId);
        getPageCache().put("bizcloudid", bizcloudid);
        getPageCache().put(JSESSIONID, jSessionId);

        // DevportalUtil shows the delete confirmation for this app, with this plugin and view
        // passed along.
        DevportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, this.getView(), this);
    }

    /**
     * Sends the app id and the cached SVN session id to SVNManageUtil.checkInApp, after the
     * ownership check.
     */
    private void checkInApp() {
        String bizAppId = getSelectAppId();
        JSONObject arg = new JSONObject();
        arg.put(BIZAPPID, bizAppId);
        String svnSessionId = getPageCache().get(SVN_SESSIONID);
        arg.put(SVNMSG, svnSessionId);

        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        SVNManageUtil.checkInApp(arg, this);
    }

    /**
     * Toggles the current user's shortcut for the app. An existing shortcut matching app, user and
     * the page filter is deleted; otherwise a new one is saved. The grid row is then updated to
     * show the new state.
     */
    private void collect_app(String bizAppId, String entryEntityKey) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        // 应用已删除
        if (app == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String userid = RequestContext.get().getUserId();
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", " ");
        QFilter[] filters = {q1, q2, q3};
        // The row index is read before saving, so the same row is updated afterwards.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        int iscollected;
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            // queryOne returns a single record, so one shortcut id is deleted per click.
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = new String[] {pkId};
            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            BusinessDataServiceHelper.delete(met, pkIds);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, ResManager.loadKDString("取消收藏", "MyAppListOperatePlugin_28", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("取消应用的收藏", "MyAppListOperatePlugin_78", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            iscollected = 0;
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            obj.set("user", userid);
            obj.set("bizapp", bizAppId);
            obj.set("bizpage", "");
            DynamicObject[] objs = new DynamicObject[] {obj};
            SaveServiceHelper.save(objs);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, ResManager.loadKDString("收藏", "MyAppListOperatePlugin_30", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("添加应用的收藏", "MyAppListOperatePlugin_79", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            iscollected = 1;
        }

        // In the tree grid the iscollected value is set and the operation item that no longer
        // applies is hidden: "collect" after collecting, "cancel_collect" after uncollecting. The
        // row is then redrawn and marked.
        if ("treeentryentity".equals(entryEntityKey)) {
            EntryGrid treeEntryGrid = this.getControl(entryEntityKey);
            List<String> opeIds = new ArrayList<>();
            if (iscollected == 1) {
                opeIds.add("collect");
            } else {
                opeIds.add("cancel_collect");
            }
            this.getModel().setValue("iscollected", iscollected, rowIndex);
            treeEntryGrid.hideOperateItems("operationcolumnap1", rowIndex, opeIds);
            this.getView().updateView(entryEntityKey, rowIndex);
            markTargetPage("", bizAppId);
        } else {
            EntryGrid entryGrid = this.getControl(entryEntityKey);
            if (iscollected == 1) {
                // Cards show the state through custom properties built by genCollectProps.
                entryGrid.setCustomProperties(entryEntityKey, rowIndex, genCollectProps(true));
            } else {
                entryGrid.setCustomProperties(entryEntityKey, rowIndex, genCollectProps(false));
            }
        }
        if (iscollected == 1) {
            this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功。", "MyAppListOperatePlugin_32", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "MyAppListOperatePlugin_33", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Checks a whole cloud in to SVN or Git. The cloud must be focused, exist, belong to the
     * current developer and have a base app bound that still exists.
     */
    private void checkinCloud(String key) {
        // svn git提示语
        boolean isGit = DevportalUtil.isGitManageType();
        // respType only feeds the hint text about where the cloud is checked in.
        String respType = "svn";
        if (isGit) {
            respType = "git";
        }

        TreeView treeView = this.getControl(Key_TreeView);
        if (treeView.getTreeState().getFocusNode() == null || "0".equals(treeView.getTreeState().getFocusNode().get("id"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择一个%s。", "MyAppListOperatePlugin_34", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
            return;
        }
        String bizCloudId = (String)treeView.getTreeState().getFocusNode().get("id");
        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv,name,number");
        if (cloud == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择一个%s。", "MyAppListOperatePlugin_34", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
            return;
        }
        // Strips the three-letter repository prefix from the button key, so "gitpush" becomes
        // "push". Keys of three characters or fewer pass unchanged.
        String operateKey = key.length() > 3 ? key.substring(3) : key;
        String bizCloudNumber = cloud.getString("number");
        String sessionId = "";
        if (!AppUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        String hint = ResManager.loadKDString("%1$s会签入到当前云的基础应用%s路径下，请先在%2$s中绑定基础应用。",
            "MyAppListOperatePlugin_35", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc(), respType, this.getCloudDesc()});
        // The base app id is read from the cloud's "baseapp" field. A blank id, or an app no
        // longer present, gets the binding hint.
        DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp");
        String bizAppId = cloudObject.getString("baseapp_id");
        // 未绑定基础应用
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(hint);
            return;
        }
        // 云里保存的基础应用可能已被删除
        boolean appExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, bizAppId);
        if (!appExist) {
            this.getView().showTipNotification(hint);
            return;
        }

        // 记录session
        if (isGit) {
            // Git asks for confirmation first through GitOperationUtil.gitConfirmOperate. SVN goes
            // straight to SVNManageUtil.checkinCloud with cloud id, number, session id, operate
            // key and the base app id.
            sessionId = this.getPageCache().get(GIT_SESSIONID);
            // git操作需先确认
            GitOperationUtil.gitConfirmOperate(bizCloudId, CLOUD, operateKey, sessionId, this);
        } else {
            sessionId = this.getPageCache().get(SVN_SESSIONID);
            JSONObject arg = new JSONObject();
            arg.put("bizcloudid", bizCloudId);
            arg.put(BIZCLOUDNUMBER, bizCloudNumber);
            arg.put(SVNSESSIONID, sessionId);
            arg.put("operatekey", operateKey);
            SVNManageUtil.checkinCloud(arg, this, bizAppId);
        }
    }

    private void gitManager() {
    }

    private void view() {
        String bizAppId = getSelectAppId();
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "MyAppListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        // A null metadata result is reported with the empty-app-id tip.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMeta == null) {
            this.getView().showTipNotification(ResManager.loadKDString("应用id为空。", "MyAppListOperatePlugin_76", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String parentid = appMeta.getParentId();
        QFilter[] filters = new QFilter[] {new QFilter("parentid", "=", bizAppId)};
        boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
        // The view form opens only when the app has a parent or another app names it as parent;
        // otherwise a message says there are no extension apps.
        if (StringUtils.isNotBlank(parentid) || flag) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_bizappview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            // viewcallback reselects the returned app when the page is in card view.
            CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前应用暂无扩展应用。", "MyAppListOperatePlugin_37", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

    }

    private void scriptManage() {
        String bizAppId = getSelectAppId();
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "MyAppListOperatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appmeta == null) {
            this.getView().showTipNotification(ResManager.loadKDString("应用id为空。", "MyAppListOperatePlugin_76", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // Opens the script editor in a new window with the app and its cloud id and the
        // "fromProFormDesigner" flag set to "true".
        String bizCloudId = appmeta.getBizCloudID();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam("fromProFormDesigner", "true");
        this.getView().showForm(parameter);
    }

    private void goto_menuManager(DynamicObject bizapp) {
        // A null app, as returned when the record is missing, gets the empty-app-id tip and no
        // form.
        if (bizapp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("应用id为空。", "MyAppListOperatePlugin_76", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = bizapp.getString("id");
        String bizAppName = bizapp.getString("name");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 不属于当前开发者的应用，以只读态打开
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        parameter.setFormId("bos_devp_appmenu");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNAME, bizAppName);
        this.getView().showForm(parameter);
    }

    private void publishApp(String bizAppId, String status) {
        // The app id is cached before the existence check, so the entry is set even when the app
        // turns out to be deleted.
        this.getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        // 应用已删除
        if (appObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        String deployStatus = appObj.getString("deploystatus");
        String type = appObj.getString("type");
        // Only apps of type "0" can be enabled or disabled; other types get the source-app tip.
        if (!"0".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源应用", "MyAppListOperatePlugin_38", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // A mismatch means the app is already in the target state. For status "1" (enable) that
        // reads as already enabled, for "2" as already disabled.
        if (!status.equals(deployStatus)) {
            if ("1".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已启用。", "MyAppListOperatePlugin_39", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已禁用。", "MyAppListOperatePlugin_40", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
        } else {
            // Visible may be stored as "1" or "true". Invisible apps can be neither enabled nor
            // disabled, and the message is chosen by the current deploy status.
            boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
            if (!visible) {
                String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。", "MyAppListOperatePlugin_41", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
                    : ResManager.loadKDString("不可见的应用，不能禁用。", "MyAppListOperatePlugin_42", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                this.getView().showMessage(msg);
                return;
            }

            // Both branches open the same upload form with the current deploy status and app id.
            // Only caption and confirmation text differ, and REFRESHAPPLISTCALLBACK re-renders the
            // row on close.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("deploystatus", deployStatus);
            parameter.setCustomParam(APPID, bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devportal_uploadapp");
            String appName = appObj.getLocaleString("name").getLocaleValue();
            if ("1".equals(deployStatus)) {
                parameter.setCaption(ResManager.loadKDString("启用应用", "MyAppListOperatePlugin_43", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定启用%s吗？", "MyAppListOperatePlugin_44", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), appName));
                parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
                this.getView().showForm(parameter);
            } else {
                parameter.setCaption(ResManager.loadKDString("禁用应用", "MyAppListOperatePlugin_45", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定禁用%s吗？", "MyAppListOperatePlugin_46", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), appName));
                parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
                this.getView().showForm(parameter);
            }
        }

    }

    private void synchronizedApp() {
        String bizAppId = getSelectAppId();
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        updateAppWithSVN(bizAppId);
    }

    /**
     * Updates an app from SVN, requiring an SVN path first. A session id that is blank or the text
     * "undefined" or "null", as local storage can return, is replaced by a new UUID and the login
     * form is shown. A session with no stored login, or with blank user or password, also leads to
     * login. With stored credentials they are cached and the resource selection form opens
     * directly.
     */
    private void updateAppWithSVN(String bizAppId) {

        String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "MyAppListOperatePlugin_47", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);

        String jsessionId = this.getPageCache().get(SVN_SESSIONID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = null;
        if (StringUtils.isBlank(jsessionId) || "undefined".equals(jsessionId) || "null".equals(jsessionId)) {
            jsessionId = UUID.randomUUID().toString();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "MyAppListOperatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));

            callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
        } else {
            // Stored login is a JSON string of user name and password, kept under a key built from
            // SVN path and session id in the session store for that session id.
            String sessionKey = AppUtils.getSessionKey(svnPath, jsessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);
            String loginInfo = (String)sessionDao.getAttribute(sessionKey);
            if (StringUtils.isBlank(loginInfo)) {
                parameter.setFormId(BOS_DEVP_SVNLOGIN);
                parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                parameter.setCaption(ResManager.loadKDString("登录SVN", "MyAppListOperatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
            } else {
                JSONObject userLogin = JSONObject.parseObject(loginInfo);
                String userName = userLogin.getString(USERNAME);
                String passWord = userLogin.getString(P);

                if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                    parameter.setFormId(BOS_DEVP_SVNLOGIN);
                    parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                    parameter.setCaption(ResManager.loadKDString("登录SVN", "MyAppListOperatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
                } else {
                    this.getPageCache().put(BIZAPPID, bizAppId);
                    this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
                    this.getPageCache().put(USERNAME, userName);
                    this.getPageCache().put(P, passWord);
                    parameter.setFormId("bos_devp_sourceselect");
                    parameter.setCaption(ResManager.loadKDString("更新资源选择", "MyAppListOperatePlugin_49", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                }
            }
        }
        // Cached on each path that reaches the form. handleSynchrnoizedSvnLoginCallback reads
        // JSESSIONID to store remembered credentials under this session.
        // handleSvnUpdateConfirmCallBack later reads and removes BIZAPPID and JSESSIONID.
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);

        this.getPageCache().put(SVNPATH, svnPath);
        this.getPageCache().put(JSESSIONID, jsessionId);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void codeManage() {
        // The session id is taken from the Git or SVN entry by management type. It is cached under
        // SVNMSG with the app id and number, which handleCodeManageCallback reads back.
        boolean type = DevportalCommonUtil.isGitManageType();
        String svnmsg = null;
        if (type) {
            svnmsg = this.getPageCache().get(GIT_SESSIONID);
        } else {
            svnmsg = this.getPageCache().get(SVN_SESSIONID);
        }
        String bizAppId = getSelectAppId();
        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(SVNMSG, svnmsg);

        boolean flag = DevportalUtil.isGitManageType();
        String codeManageType = "svn";
        if (flag) {
            codeManageType = "git";
        }

        if ("code".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
            this.getView().showForm(parameter);
        } else if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            // With the new Git flow enabled, the proxy's "gitManagerNew" takes the app id, session
            // and number. Otherwise the Git manage dialog opens, with GITMANAGECLOSECALLBACK on
            // close.
            if (DevportalCommonUtil.isEnableNewGit()) {
                // 开启新Git时走新页面逻辑
                JSONObject arg = new JSONObject();
                arg.put(BIZAPPID, bizAppId);
                arg.put(GITMSG, svnmsg);
                arg.put(BIZAPPNUMBER, bizAppNumber);
                GitAppPluginProxy.getProxy(this).invoke("gitManagerNew", new Object[] {arg});
            } else {
                // 原来弹框
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(SVNMSG, svnmsg);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches closed forms by action id. Branches with a null-check skip forms closed
        // without return data; the others check for null themselves or need no data.
        if ("cloudWindowClose".equals(e.getActionId())) {
            refreshView();
        } else if ("viewcallback".equals(e.getActionId())) {
            handleViewCallback(e);
        } else if ("deleteAllAPPCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            // 删除应用回调
            handleDeleteAllAppCallBack(e);
        } else if ("installappCallBack".equals(e.getActionId())) {
            handleInstallAppCallBack(e);
        } else if ("appinstallcallback".equals(e.getActionId())) {
            refreshView();
        } else if ("svnlogincallback".equals(e.getActionId())) {
            // svn登录回调
            handleSvnLoginCallback(e);
        } else if ("svncheckincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            // svn签入回调
            handleAppCheckInWithSVN(e);
        } else if ("svnlogincloudcallback".equals(e.getActionId())) {
            // 云签入svn登录回调
            handleSvnLoginCloudCallback(e);
        } else if (SYNCHRNOIZEDSVNLOGINCALLBACK.equals(e.getActionId())) {
            // 更新时svn回调
            handleSynchrnoizedSvnLoginCallback(e);
        } else if ("synchronizedcallback".equals(e.getActionId())) {
            handleSynchronizedCallback(e);
        } else if ("madeappdeploycallback".equals(e.getActionId())) {
            handleMadeAppDeployCallback(e);
        } else if ("svnmanagecallback".equals(e.getActionId())) {
            handleSvnManageCallback(e);
        } else if ("codemanagecallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleCodeManageCallback(e);
        } else if (GITMANAGECLOSECALLBACK.equals(e.getActionId())) {
            handleGitManageCloseCallback(e);
        } else if (SOURCESELECTCALLBACK.equals(e.getActionId())) {
            handleSourceSelectCallback(e);
        } else if ("callback_app_git_login".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppGitLoginCallback(e);
        } else if ("callback_app_git_check_in".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppCheckInWithGit(e);
        } else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitCommitCallback(e);
        } else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitLoginCallback(e);
        } else if (REFRESHAPPLISTCALLBACK.equals(e.getActionId())) {
            handleRefreshAppPublish();
        } else if ("appExtendsWindowClose".equals(e.getActionId())) {
            handleAppExtendClose(e);
        } else if ("appGuideWindowClose".equals(e.getActionId())) {
            handleAppGuideClose(e);
        } else if ("entranceAppWindowClose".equals(e.getActionId())) {
            refreshView();
        } else if ("refreshCloudTree".equals(e.getActionId())) {
            // The tree is rebuilt whether or not the form returned data. The success note needs
            // msg "success".
            if (e.getReturnData() != null) {
                JSONObject message = (JSONObject)e.getReturnData();
                String msg = message.getString("msg");
                if (SUCCESS.equals(msg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "MyAppListOperatePlugin_50", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                }
            }
            TreeNode rootNode = buildTreeNodes(null);
            TreeView tView = (TreeView)this.getControl(Key_TreeView);
            tView.updateNode(rootNode);
        } else if (SELECTEXTENDAPPLISTCALLBACK.equals(e.getActionId())) {
            // The lookup is single-select, so the first returned row is the chosen app. Closing
            // without a choice returns without action.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            ListSelectedRow row = rows.get(0);
            String bizAppId = (String)row.getPrimaryKeyValue();
            this.extendApp(bizAppId);
        } else if (GIT_COMMIT_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // git新提交
            handleGitCommitNewCallBack(e);
        } else if (GIT_PUSH_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // git新推送
            GitAppPluginProxy.getProxy(this).invoke(GIT_PUSH_NEW_CALLBACK, new Object[] {e});
        } else if (GIT_PULL_CONFLICT_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // 拉取冲突解决
            handleGitPullConflictCallBack(e);
        } else if (GIT_RESTORE_CALL_BACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // 还原回调
            handleGitRestoreCallBack(e);
        } else if ("gitPullUpdateMetaCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            // pull新流程以后的操作
            handleGitPullUpdateMetaCallBack(e);
        }

    }

    /**
     * The returned Git context is a JSON string. Metadata update and local export are separate
     * flags and can both run, with the update first.
     */
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        String gitContext = (String)e.getReturnData();
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        if (context.getPullUpdate()) {
            GitOperationUtils.updateMetadata(context, this);
        }

        // 本地导出
        if (context.isExportToLocal()) {
            GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
            saveFileHandler.handler(context, this);
        }

    }

    /**
     * The Git restore, pull-conflict and new-commit callbacks are forwarded to GitAppPluginProxy
     * with the whole event, under their own action ids.
     */
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_RESTORE_CALL_BACK, new Object[] {e});
    }

    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_PULL_CONFLICT_CALLBACK, new Object[] {e});
    }

    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_COMMIT_NEW_CALLBACK, new Object[] {e});
    }

    /**
     * When the guide returns an app id without a cloud id, the cloud is taken from the app record,
     * falling back to empty. The list is then refreshed on that cloud, and afterExtend runs with 1
     * and the ids.
     */
    private void handleAppGuideClose(ClosedCallBackEvent e) {
        Map retMap = (Map)e.getReturnData();
        if (retMap != null) {
            String bizappId = (String)retMap.get("bizappId");
            String cloudId = (String)retMap.get("bizcloudId");
            if (StringUtils.isNotBlank(bizappId) && StringUtils.isBlank(cloudId)) {
                // 返回的无云id，去应用库查
                DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizappId, BOS_DEVPORTAL_BIZAPP);
                DynamicObject cloud = app == null ? null : (DynamicObject)app.get("bizcloud");
                cloudId = cloud == null ? "" : cloud.getString("id");
            }
            this.refreshView(cloudId, "");
            this.afterExtend(1, cloudId, bizappId);
        }
    }

    private void handleAppExtendClose(ClosedCallBackEvent e) {
        // The extension form's return map is handed to MyAppUtils.showExtendGuide together with
        // this plugin.
        if (e.getReturnData() != null) {
            Map retMap = (Map)e.getReturnData();
            MyAppUtils.showExtendGuide(this.getView(), this, retMap);
        }
    }

    private void handleViewCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String currView = this.getPageCache().get("currview");
            String bizappId = ((JSONObject)e.getReturnData()).getString("bizappid");
            // Only card view ("1") reselects: the first card whose cardid equals the returned
            // bizappid is selected.
            if ("1".equals(currView)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                EntryGrid grid = this.getControl("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject info = (DynamicObject)entryEntity.get(i);
                    if (bizappId.equals(info.getString("cardid"))) {
                        grid.selectRows(i, true);
                        return;
                    }
                }
            }
        }
    }

    private void handleRefreshAppPublish() {
        // Uses the same view and id-key choice as getSelectId. A blank deploy status counts as 1
        // before renderEnableStyle draws the row.
        String currView = this.getPageCache().get("currview");
        String entryEntityKey = "entryentity";
        String idKey = "cardid";
        if (currView == null || "0".equals(currView)) {
            entryEntityKey = "treeentryentity";
            idKey = "appid";
        }
        EntryGrid grid = this.getView().getControl(entryEntityKey);

        int[] selRows = grid.getSelectRows();
        if (selRows == null || selRows.length < 1) {
            return;
        }
        int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        String bizappId = (String)this.getModel().getValue(idKey, index);
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizappId, false);
        String status = metadata.getAppElement().getDeployStatus();
        int currentStatus = StringUtils.isBlank(status) ? 1 : Integer.parseInt(status);
        this.renderEnableStyle(currView, currentStatus);

    }

    private void handleInstallAppCallBack(ClosedCallBackEvent e) {
        // Returned JSON: an ERROR entry shows the failure, an installmsg map opens the install
        // result form whose close refreshes the list, and anything else rebuilds the tree. Null
        // data does nothing.
        JSONObject message = (JSONObject)e.getReturnData();
        if (message != null) {
            if (message.get(KEY_ERROR) != null) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("应用导入失败，错误原因：%s", "MyAppListOperatePlugin_51", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {message.getString(KEY_ERROR)}));
            } else if (message.get(INSTALLMSG) != null) {
                Map<String, List<Map<String, String>>> installMsg = (Map)message.get(INSTALLMSG);
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("bos_devp_installappmsg");
                parameter.setCaption(ResManager.loadKDString("应用安装结果", "MyAppListOperatePlugin_52", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                parameter.setCustomParam(INSTALLMSG, installMsg);
                CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
            } else {
                TreeNode rootNode = buildTreeNodes(null);
                TreeView tView = (TreeView)this.getControl(Key_TreeView);
                tView.updateNode(rootNode);
            }
        }
    }

    // 删除应用关闭时，清理应用资源
    private void handleDeleteAllAppCallBack(ClosedCallBackEvent e) {
        // The return data is a JSON string. A non-blank delapp means the app was deleted, so the
        // values cached by deleteAppConfirm are read and removed, so a later delete cannot reuse
        // them. They are passed to deleteAppSource with an empty fourth argument, and the list is
        // then refreshed.
        if (e.getReturnData() != null) {
            JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
            String delapp = returnMsg.getString("delapp");
            if (StringUtils.isNotBlank(delapp)) {
                String bizAppId = getPageCache().get(BIZAPPID);
                String bizAppNum = getPageCache().get(BIZAPPNUMBER);
                String pageId = getPageCache().get(PAGEID);
                String bizcloudid = getPageCache().get("bizcloudid");
                getPageCache().remove(BIZAPPNUMBER);
                getPageCache().remove(BIZAPPID);
                getPageCache().remove(PAGEID);
                getPageCache().remove("bizcloudid");
                DevportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, "", bizcloudid, this.getView());
                this.refreshView();
            }
        }
    }

    // SVN签入登录回调
    private void handleSvnLoginCallback(ClosedCallBackEvent e) {
        // The login form returns a JSON string. When it parses to null, nothing happens.
        JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String checkinType = this.getPageCache().get("checkintype");
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String svnPath = sourceMsg.getString(SVNPATH);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            // When remember is checked, user name and password are stored as JSON in the session
            // store under the SVN-path key of the cached JSESSIONID. That id is written to local
            // storage and the page cache, so later operations can skip login.
            if (ischecked) {
                String uuid = getPageCache().get(JSESSIONID);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                String sessionKey = AppUtils.getSessionKey(svnPath, uuid);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setClientLocalStorage(SVNMSG, uuid);
                this.getPageCache().put(SVN_SESSIONID, uuid);
            }

            // 获取失败消息
            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                // An ERROR entry stops the flow here. Otherwise SVNManageUtil continues with the
                // cached check-in type.
                this.getView().showErrorNotification((String)sourceMsg.get(KEY_ERROR));
            } else {
                SVNManageUtil.svnLoginCallBackView(bizAppId, "", checkinType, this.getView(), this);
            }

        }
    }

    /**
     * Runs an SVN check-in after the diff form closes. Credentials come from the page cache. Page
     * ids, script ids and page units arrive as JSON strings in the return data.
     */
    private void handleAppCheckInWithSVN(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
        String bizAppId = this.getPageCache().get(BIZAPPID);
        String userName = this.getPageCache().get(USERNAME);
        String passWord = this.getPageCache().get(P);
        String annotation = returnMsg.getString(ANNOTATION);
        boolean checkinappFlag = (boolean)returnMsg.get(CHECKINAPPFLAG);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String svnpath = AppUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        String localPath = LOCALPATH + number;

        List<String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get(PAGEIDS), List.class);

        List<String> scriptIds = SerializationUtils.fromJsonString((String)returnMsg.get(SCRIPTIDS), List.class);

        Map<String, String> pageUnits = SerializationUtils.fromJsonString((String)returnMsg.get("pageUnits"), Map.class);
        // The cached password is decoded before use. If decoding throws, the error is logged and
        // shown and the code carries on with the value as read.
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e1) {
            log.error(e1);
            this.getView().showErrorNotification(e1.getMessage());
        }
        // Each page must pass UnitTestServiceHelper.canCheckIn. The first page whose code is not
        // "0" stops the check-in with its message.
        for (String formId : pageIds) {
            String message = UnitTestServiceHelper.canCheckIn(formId);
            JSONObject jsonMsg = (JSONObject)JSONObject.parse(message);
            String msg = jsonMsg.getString("msg");
            String code = jsonMsg.getString("code");
            if (!"0".equals(code)) {
                this.getView().showErrorNotification(ResManager.loadKDString("签入失败。失败原因：%s", "MyAppListOperatePlugin_53", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {msg}));
                return;
            }
        }
        JSONObject checkinReturnMsg = SVNManageUtil.checkIn(bizAppId, APP_TYPE, svnpath, localPath, userName, passWord, annotation, checkinappFlag,
            pageIds, scriptIds, pageUnits);
        // Credentials are removed from the page cache once the check-in has run, whatever its
        // result.
        this.getPageCache().remove(USERNAME);
        this.getPageCache().remove(P);
        // Result keys are tested in the order CONFLICT, ERROR, EMPTY COMMIT, SUCCESS.
        // Authentication and 403 errors offer a new login and keep BIZAPPID cached for
        // handleSvnAuthConfirmCallBack; a missing comment also keeps it. The other outcomes remove
        // it.
        if (StringUtils.isNotBlank(checkinReturnMsg.get("CONFLICT"))) {
            this.getView().showTipNotification((String)checkinReturnMsg.get("CONFLICT"));
            this.getPageCache().remove(BIZAPPID);
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get(KEY_ERROR))) {
            String authenticationError = (String)checkinReturnMsg.get(KEY_ERROR);
            if (authenticationError.contains("Authentication required")) {
                this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "MyAppListOperatePlugin_54", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
            } else if (authenticationError.contains("403 Forbidden")) {
                this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "MyAppListOperatePlugin_54", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
            } else if (authenticationError.contains("Commit must be written comments")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写SVN注释后再试。", "MyAppListOperatePlugin_55", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            } else {
                this.getPageCache().remove(BIZAPPID);
                this.getView().showErrorNotification((String)checkinReturnMsg.get(KEY_ERROR));
            }
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("EMPTY COMMIT"))) {
            this.getPageCache().remove(BIZAPPID);
            this.getView().showTipNotification(ResManager.loadKDString("未成功签入，可能原因：元数据无变化。", "MyAppListOperatePlugin_56", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("SUCCESS"))) {
            this.getPageCache().remove(BIZAPPID);
            this.getView().showSuccessNotification(ResManager.loadKDString("元数据已签入%s。", "MyAppListOperatePlugin_57", BOS_DEVPORTAL_NEW_PLUGIN,
                new Object[] {svnpath}), Integer.valueOf(3000));
        }
    }

    private void handleCodeManageCallback(ClosedCallBackEvent e) {
        // The return data is the chosen repository type, "svn" or "git". App number, session and
        // id come from the values codeManage cached.
        String codeManageType = e.getReturnData().toString();
        String bizAppNumber = this.getPageCache().get(BIZAPPNUMBER);
        String svnmsg = this.getPageCache().get(SVNMSG);
        String bizAppId = this.getPageCache().get(BIZAPPID);
        if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_GITMANAGE);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    private void handleSvnManageCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            // A returned non-blank bizappid switches to the Git manage dialog. Otherwise a
            // "success" result stores the returned SVN session id in local storage and the page
            // cache. The list is refreshed afterwards in either case, also for null return data.
            JSONObject ret = (JSONObject)e.getReturnData();
            // 返回了bizappid时打开git管理
            if (ret != null && ret.getString(BIZAPPID) != null && ret.getString(BIZAPPID).trim().length() > 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, ret.getString(BIZAPPID));
                parameter.setCustomParam(BIZAPPNUMBER, ret.getString(BIZAPPNUMBER));
                parameter.setCustomParam(SVNMSG, ret.getString(SVNMSG));
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            } else {
                JSONObject map = (JSONObject)e.getReturnData();
                if ("success".equals(map.getString("result"))) {
                    String svnmsg = map.getString("svnSessionId");
                    if (StringUtils.isNotBlank(svnmsg)) {
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                        clientViewProxy.setClientLocalStorage(SVNMSG, svnmsg);
                        this.getPageCache().put(SVN_SESSIONID, svnmsg);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("SVN管理保存成功。", "MyAppListOperatePlugin_58", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                }
            }
        }

        refreshView();
    }

    private String getCloudDesc() {
        // Label for the cloud level, chosen by isModel(), used in captions and tips throughout the
        // page.
        return isModel() ? ResManager.loadKDString("模板库", "MyAppListOperatePlugin_59", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
            : ResManager.loadKDString("业务云", "MyAppListOperatePlugin_60", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
    }

    /**
     * Login callback for cloud check-in. It works like handleSvnLoginCallback, but the session id
     * comes from the "svnsessionid" page-cache entry and the cloud from "cloudnumber" and
     * "cloudid".
     */
    private void handleSvnLoginCloudCallback(ClosedCallBackEvent e) {

        JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String svnPath = sourceMsg.getString(SVNPATH);
            String sessionId = this.getPageCache().get("svnsessionid");
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
                String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setClientLocalStorage(SVNMSG, sessionId);
                this.getPageCache().put(SVN_SESSIONID, sessionId);

            }

            // 获取失败消息
            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                this.getView().showErrorNotification((String)sourceMsg.get(KEY_ERROR));
            } else {
                String bizCloudNumber = this.getPageCache().get("cloudnumber");
                String bizCloudId = this.getPageCache().get("cloudid");
                // SVN签入
                FormShowParameter parameter = new FormShowParameter();
                // Opens the SVN diff between the local and head versions for the cloud, in a 1200
                // by 760 modal with a fresh page id.
                parameter.setCaption(ResManager.loadKDString("签入%s", "MyAppListOperatePlugin_61", BOS_DEVPORTAL_NEW_PLUGIN,
                    new Object[] {String.format("%1$s\"%2$s\"", this.getCloudDesc(), bizCloudNumber)}));
                parameter.setFormId("bos_devp_svndiff");
                parameter.setPageId(UUID.randomUUID().toString());
                Map<String, Object> customMap = new HashMap<>();
                customMap.put(BIZAPPID, bizAppId);
                customMap.put("id", bizCloudId);
                customMap.put("type", "cloud");
                customMap.put(SVNPATH, svnPath);
                customMap.put("oldversion", "locale");
                customMap.put("newversion", "head");
                customMap.put("scene", "cloud");
                parameter.setCustomParams(customMap);
                OpenStyle style = new OpenStyle();
                StyleCss cssStyle = new StyleCss();
                cssStyle.setHeight("760");
                cssStyle.setWidth("1200");
                style.setInlineStyleCss(cssStyle);
                style.setShowType(ShowType.Modal);
                parameter.setOpenStyle(style);
                this.getView().showForm(parameter);
            }

            // These entries are removed whether login failed or the diff opened.
            this.getPageCache().remove("svnsessionid");
            this.getPageCache().remove(BIZAPPID);
            this.getPageCache().remove("cloudnumber");
            this.getPageCache().remove("cloudid");
        }
    }

    private void handleMadeAppDeployCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String returnMsg = (String)e.getReturnData();
            // "success" means the package was made. Any other text is shown as the export failure
            // reason.
            if (SUCCESS.equals(returnMsg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("应用工具包制作成功。", "MyAppListOperatePlugin_62", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("应用导出失败，错误原因：%s", "MyAppListOperatePlugin_63", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {returnMsg}));
            }
        }
    }

    private void handleGitManageCloseCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            // The plain string "gitmanage" refreshes the list. Any other return is read as JSON
            // with app id, number and session, and SVN management is reopened with them.
            if ("gitmanage".equals(e.getReturnData().toString())) {
                refreshView();
            } else {
                JSONObject ret = (JSONObject)e.getReturnData();
                String bizAppId = ret.getString(BIZAPPID);
                String bizAppNumber = ret.getString(BIZAPPNUMBER);
                String svnMsg = ret.getString(SVNMSG);
                SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnMsg, this);
            }
        }
    }

    private void handleSourceSelectCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String type = e.getReturnData().toString();
            // "appmeta" asks to revert menus and function groups to the SVN head through
            // svnUpdateCallBack. "formmeta" opens the form metadata update with the credentials
            // cached by updateAppWithSVN or its login callback.
            if ("appmeta".equals(type)) {
                // 将应用信息（菜单、功能分组）恢复到svn最新版本
                this.getView().showConfirm(ResManager.loadKDString("确定要将应用信息（菜单、功能分组）恢复到svn最新版本吗？", "MyAppListOperatePlugin_64", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnUpdateCallBack"));
            } else if ("formmeta".equals(type)) {
                String bizAppId = this.getPageCache().get(BIZAPPID);
                String bizAppNumber = this.getPageCache().get(BIZAPPNUMBER);
                String password = this.getPageCache().get(P);
                String userName = this.getPageCache().get(USERNAME);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_formmetadisplay");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCustomParam(P, password);
                parameter.setCustomParam(USERNAME, userName);
                parameter.setCaption(ResManager.loadKDString("表单元数据更新", "MyAppListOperatePlugin_65", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                CloseCallBack callBack = new CloseCallBack(this, "formmetadisplaycalllback");
                parameter.setCloseCallBack(callBack);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
    }

    private void handleAppGitLoginCallback(ClosedCallBackEvent e) {
        // Git app login. When remember is checked, the returned session id goes to local storage
        // and the page cache; the commit then runs with the returned repository settings and
        // credentials.
        JSONObject sourceMsg = JSONObject.parseObject((String)e.getReturnData());
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);
        String username = sourceMsg.getString(USERNAME);
        String password = sourceMsg.getString(P);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitbranch = sourceMsg.getString("gitbranch");
        String gitrootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setClientLocalStorage(GITMSG, sessionId);
            this.getPageCache().put(GIT_SESSIONID, sessionId);
        }
        GitOperationUtil.commitByApp(bizAppId, gitUrl, gitRepository, gitbranch, gitrootpath, sessionId, this, username, password);
    }

    private void handleAppCheckInWithGit(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());

        // The app id comes from the page cache, falling back to the returned data.
        String bizAppId = this.getPageCache().get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            bizAppId = (String)returnMsg.get(BIZAPPID);
        }
        String userName = (String)returnMsg.get("username");
        String passWord = (String)returnMsg.get("password");
        this.getPageCache().put(USERNAME, userName);
        this.getPageCache().put(P, passWord);
        String annotation = returnMsg.getString(ANNOTATION);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        AppUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        String localPath = LOCALPATH + number;

        List<String> pageIds = SerializationUtils.fromJsonString((String)returnMsg.get(PAGEIDS), List.class);
        Map<String, String> pageUnits = SerializationUtils.fromJsonString((String)returnMsg.get("pageUnits"), Map.class);
        Map<String, String> scriptUnits = SerializationUtils.fromJsonString((String)returnMsg.get("scriptUnits"), Map.class);

        // Page, script and unit-test id lists and the unit maps are reserialized into a commit
        // parameter JSON kept in the page cache under "commitParams". beforeGitOperate then runs
        // with the returned operate key, type and session.
        JSONObject commitParams = new JSONObject();
        commitParams.put(GITOPERATEKEY, COMMIT);
        commitParams.put(BIZAPPID, bizAppId);
        commitParams.put("type", "app");
        commitParams.put(ANNOTATION, annotation);
        commitParams.put(PAGEIDS, SerializationUtils.toJsonString(pageIds));

        List<String> scriptIds = SerializationUtils.fromJsonString((String)returnMsg.get(SCRIPTIDS), List.class);
        commitParams.put(SCRIPTIDS, SerializationUtils.toJsonString(scriptIds));

        List<String> unitTestIds = SerializationUtils.fromJsonString((String)returnMsg.get("unittestids"), List.class);
        commitParams.put("unittestids", SerializationUtils.toJsonString(unitTestIds));

        commitParams.put(CHECKINAPPFLAG, returnMsg.get(CHECKINAPPFLAG));
        commitParams.put("pageUnits", SerializationUtils.toJsonString(pageUnits));
        commitParams.put("scriptUnits", SerializationUtils.toJsonString(scriptUnits));
        this.getPageCache().put("commitParams", commitParams.toJSONString());

        String type = (String)returnMsg.get("type");
        String gitOperateKey = (String)returnMsg.get(GITOPERATEKEY);
        String sessionId = (String)returnMsg.get(GITMSG);

        GitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
    }

    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        // "nochange" and "nochange_commitandpush" report nothing to commit, "success" reports the
        // commit, and "success_commitandpush" goes on to push. Any other value is shown as the
        // failure text.
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "MyAppListOperatePlugin_66", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else if (SUCCESS.equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("提交成功。", "MyAppListOperatePlugin_67", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

        else if ("success_commitandpush".equals(result)) {
            // fileArray starts empty, and the same instance goes to beforePush and then to push.
            // push runs only when beforePush returns true.
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString(GITURL);
            String personalGitRepository = returnResult.getString("personalgitrepository");
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString(USERNAME);
            String passWord = returnResult.getString(P);
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString(BIZAPPID);
            Boolean flag =
                GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString("gitrepository");
                String projectURL = returnResult.getString("projecturl");
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type,
                    this, fileArray);
            }

        } else {

            this.getView().showErrorNotification(ResManager.loadKDString("提交失败：%s", "MyAppListOperatePlugin_68", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {result}));
        }
    }

    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(P);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);

        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);
        // The Git operation runs first with the returned settings. The session id is remembered
        // afterwards, when remember is checked.
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey,
            gitOperateId, gitOperateType, this);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setClientLocalStorage(GITMSG, sessionId);
            this.getPageCache().put(GIT_SESSIONID, sessionId);
        }
    }

    private void handleSynchrnoizedSvnLoginCallback(ClosedCallBackEvent e) {
        // Login during app update from SVN, with the same remember logic as
        // handleSvnLoginCallback. On success the resource selection form opens with the
        // credentials cached.
        JSONObject loginMsg = JSONObject.parseObject((String)e.getReturnData());
        if (loginMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String userName = loginMsg.getString(USERNAME);
            String passWord = loginMsg.getString(P);
            String svnPath = loginMsg.getString(SVNPATH);
            Boolean ischecked = loginMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                String uuid = getPageCache().get(JSESSIONID);
                String sessionKey = AppUtils.getSessionKey(svnPath, uuid);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setClientLocalStorage(SVNMSG, uuid);
                this.getPageCache().put(SVN_SESSIONID, uuid);
            }

            // 获取失败消息
            if (StringUtils.isNotBlank(loginMsg.get(KEY_ERROR))) {
                this.getView().showErrorNotification((String)loginMsg.get(KEY_ERROR));
            } else {
                this.getPageCache().put(BIZAPPID, bizAppId);
                this.getPageCache().put(USERNAME, userName);
                this.getPageCache().put(P, passWord);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_sourceselect");
                parameter.setCaption(ResManager.loadKDString("更新资源选择", "MyAppListOperatePlugin_49", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
            }
        }
    }

    private void handleSynchronizedCallback(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String)e.getReturnData());
        if (returnMsg != null && returnMsg.size() > 0) {
            // The traceid path is cut at the first "metadata", so "x/y/metadata/z" becomes "x/y/".
            // When the resulting file exists it is deleted. The file built from apppath's last
            // name element is then deleted as well if it lists as empty.
            String appPath = returnMsg.getString("apppath");
            String traceIdPath = returnMsg.getString("traceidpath");
            traceIdPath = traceIdPath.split("metadata")[0];
            File traceIdFile = new File(FilenameUtils.getName(traceIdPath));

            if (traceIdFile.exists()) {
                // 删除traceid目录，应用目录为空时一并删除
                AppUtils.deleteKd(traceIdFile);
                File appNumberFile = new File(FilenameUtils.getName(appPath));
                File[] appFiles = appNumberFile.listFiles();
                if (appFiles != null && appFiles.length == 0) {
                    boolean appDelete = appNumberFile.delete();
                    if (appDelete) {
                        log.info(appNumberFile + "delete:" + appDelete);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Yes answers trigger the cloud delete, SVN update, Git operate or commit-and-push. The
        // SVN authentication prompt is handled for both answers.
        if ("cloudDeleteCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // The cloud id cached by deleteCloudConfirm is removed before deletion, so a repeated
            // answer finds no id.
            String bizCloudId = this.getPageCache().get("bizcloudid");
            this.getPageCache().remove("bizcloudid");
            this.deleteCloud(bizCloudId);

        } else if (SVNAUTHCALLBACK.equals(e.getCallBackId())) {
            handleSvnAuthConfirmCallBack(e);
        } else if ("svnUpdateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // 将应用信息（菜单、功能分组）恢复到svn最新版本
            handleSvnUpdateConfirmCallBack();
        } else if ("gitOperateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitOperateConfirmCallBack();
        } else if ("gitCommitAndPushConfirmBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitCommitAndPushConfirmBack();
        }

    }

    private void handleGitCommitAndPushConfirmBack() {
        GitAppPluginProxy.getProxy(this).invoke(GIT_COMMIT_PUSH_CONFIRM_BACK, new Object[] {""});
    }

    /**
     * Checks before deleting a cloud. A cloud node must be focused and the cloud must exist. A
     * cloud whose isv is a fixed vendor value may be deleted only when DevportalUtil's account
     * check passes. Clouds that still hold apps are refused.
     */
    private void deleteCloudConfirm() {
        TreeView treeView = this.getControl(Key_TreeView);
        if (treeView.getTreeState().getFocusNode() == null || "0".equals(treeView.getTreeState().getFocusNode().get("id"))) {
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("请先选择一个%s。", "MyAppListOperatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), this.getCloudDesc()));
            return;
        }

        String bizCloudId = (String)treeView.getTreeState().getFocusNode().get("id");
        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv,name");
        if (cloud == null) {
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("请先选择一个%s。", "MyAppListOperatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), this.getCloudDesc()));
            return;
        }

        if (!DevportalUtil.acctIsvIsKingdee()) {
            if ("kingdee".equals(cloud.getString("isv"))) {
                this.getView().showMessage(ResManager.loadKDString("金蝶原厂云不可删除。", "MyAppListOperatePlugin_69", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return;
            }
        }

        boolean isHaveApp = isHaveApp(bizCloudId);
        if (isHaveApp) {
            this.getView().showMessage(ResManager.loadKDString("当前%s下存在应用，不允许删除。", "MyAppListOperatePlugin_70", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
            return;
        }

        String cloudName = cloud.getString("name");
        // The id waits in the page cache until cloudDeleteCallBack reads it.
        this.getPageCache().put("bizcloudid", bizCloudId);
        this.getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "MyAppListOperatePlugin_71", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), cloudName),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("cloudDeleteCallBack"));
    }

    private boolean isHaveApp(String bizCloudId) {
        // True when at least one app references the cloud through its bizcloud field.
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = {q};
        return QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
    }

    private void deleteCloud(String bizCloudId) {
        Object[] ids = {bizCloudId};
        IDataEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZCLOUD);
        // After the delete, the tree is rebuilt and the root is focused, so the removed node is
        // not left selected. The action is then logged.
        DeleteServiceHelper.delete(type, ids);
        this.getView().showMessage(ResManager.loadKDString("删除成功。", "MyAppListOperatePlugin_72", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode rootNode = buildTreeNodes(null);
        TreeView tView = (TreeView)this.getControl(Key_TreeView);
        tView.updateNode(rootNode);
        tView.focusNode(rootNode);
        AppUtils.addLog(BOS_DEVPORTAL_BIZCLOUD, ResManager.loadKDString("删除", "MyAppListOperatePlugin_73", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
            ResManager.loadKDString("删除%s", "MyAppListOperatePlugin_80", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {this.getCloudDesc()}));
    }

    private void handleSvnUpdateConfirmCallBack() {
        // Reads and removes the app id and session cached by updateAppWithSVN, then starts an SVN
        // revert of the app.
        String bizAppId = this.getPageCache().get(BIZAPPID);
        String sessionId = this.getPageCache().get(JSESSIONID);
        this.getPageCache().remove(BIZAPPID);
        this.getPageCache().remove(JSESSIONID);
        SvnOperationUtil.beforeSvnOperate("svnrevert", bizAppId, "app", sessionId, false, this);
    }

    private void handleSvnAuthConfirmCallBack(MessageBoxClosedEvent e) {
        // Yes opens the SVN login form for the cached app, closing into svnlogincallback. No
        // clears the app id.
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            // 切换账号重新登录
            String bizAppId = this.getPageCache().get(BIZAPPID);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "MyAppListOperatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "svnlogincallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else {
            this.getPageCache().remove(BIZAPPID);
        }

    }

    private void handleGitOperateConfirmCallBack() {
        // The pending Git operation is read from the "gitinfo" JSON and removed before
        // beforeGitOperate runs with its id, type, key and session.
        JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
        String id = gitInfo.getString(GITOPERATEID);
        String type = gitInfo.getString(GITOPERATETYPE);
        String operateKey = gitInfo.getString(GITOPERATEKEY);
        String sessionId = gitInfo.getString("gitoperatesessionid");
        this.getPageCache().remove("gitinfo");

        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }
}
