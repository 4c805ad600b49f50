/*
 * Lists business clouds, or template-library clouds when the form id is "bos_devpn_model", in one
 * of two views: a list grid or a card grid. The page cache key CURRENT_VIEW records which view is
 * shown, and rendering, refresh, search and row selection all read it. Toolbar clicks and
 * Donothing operations go to add, edit, delete and SVN/Git check-in. Each of these first checks
 * for a production environment, then permissions, then that the row still exists. Modal forms and
 * confirm boxes report back through closedCallBack and confirmCallBack, which dispatch by callback
 * id to local handlers or to GitAppPluginProxy.
 */
package kd.bos.newdevportal.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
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
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;

/**
 * Listens for Enter in the search box and for double clicks on either grid, alongside the form's
 * click and operation events.
 */
public class CloudListPlugin extends AbstractFormPlugin implements SearchEnterListener, CellClickListener {

    /**
     * Entity holding the clouds; it is queried, loaded, deleted and logged under this name.
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    /**
     * Entity holding apps; a cloud that any app points to through its bizcloud field cannot be
     * deleted, and a cloud's base app must exist here before check-in.
     */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    //动态资源
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Keys of toolbar and card controls that are wired in initialize and dispatched in click.
     */
    private static final String LISTVIEW = "listview";
    private static final String CARDVIEW = "cardview";
    private static final String REFRESH = "refresh";
    private static final String ADD = "add";
    private static final String MODIFY = "modify";
    private static final String DELETE = "delete";
    private static final String SVNCOMMIT = "svncommit";
    private static final String GITCOMMIT = "gitcommit";
    private static final String GITPUSH = "gitpush";
    /**
     * List grid and card grid; only one is visible at a time, and the page cache value
     * CURRENT_VIEW says which.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String CARD_ENTRYENTITY = "cardentryentity";
    private static final String SEARCHAP = "searchap";
    private static final String BIZCLOUDNUMBER = "bizcloudnumber";
    private static final String SVNSESSIONID = "svnsessionid";
    private static final String KEY_BIZCLOUDID = "bizcloudid";
    private static final String BIZCLOUDNAME = "bizcloudname";
    private static final String ISV = "isv";
    private static final String VERSION = "version";
    private static final String CLOUDID = "cloudid";
    private static final String CLOUD = "cloud";
    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String GITOPERATEKEY = "gitoperatekey";
    private static final String SUCCESS = "success";
    private static final String GITURL = "giturl";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    private static final String DESCRIPTION = "description";
    private static final String IMAGELABEL = "imagelabel";
    private static final String CARDNAME = "cardname";
    private static final String CARDNUMBER = "cardnumber";
    private static final String CARDISV = "cardisv";
    private static final String CARDID = "cardid";
    /**
     * Card icon and label keys; both the icon and its text label start the same action.
     */
    private static final String UPDATEICON = "updateicon";
    private static final String CARDMODIFY = "cardmodify";
    private static final String DELETEICON = "deleteicon";
    private static final String CARDDELETE = "carddelete";
    private static final String SVNICON = "iconsvncommit";
    private static final String GITICON = "icongitcommit";
    private static final String GITPUSHICON = "icongitpush";

    /**
     * Page cache key whose value is LIST "0" or CARD "1"; getSelectCloudId, refresh, search and
     * deleteCloud branch on it.
     */
    private static final String CURRENT_VIEW = "current_view";
    // 分录
    private static final String LIST = "0";
    // 卡片
    private static final String CARD = "1";
    private static final String USERNAME = "username";
    /**
     * JSON key of the password in the login forms' returned data and in the stored credential
     * JSON.
     */
    private static final String P = "password";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String GITMSG = "gitmsg";
    private static final String ISCHECKED = "ischecked";
    private static final String BIZAPPID = "bizappid";
    private static final String SVNPATH = "svnpath";
    private static final String SVNMSG = "svnmsg";
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";

    /**
     * Callback ids shared with the Git helpers; closedCallBack and confirmCallBack match on them.
     */
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";

    /**
     * Page cache keys for the remembered SVN and Git session ids; these strings differ from
     * SVNSESSIONID, which is read by the SVN login handler.
     */
    private static final String SVN_SESSIONID = "svnSessionId";
    private static final String GIT_SESSIONID = "gitSessionId";

    /**
     * Control and operation keys that change metadata; click and beforeDoOperation refuse every
     * one of them in a production environment.
     */
    private static List<String> editOp = new ArrayList<>(10);

    static {
        editOp.add(ADD);
        editOp.add(UPDATEICON);
        editOp.add(CARDMODIFY);
        editOp.add(DELETEICON);
        editOp.add(CARDDELETE);
        editOp.add(SVNICON);
        editOp.add(SVNCOMMIT);
        editOp.add(GITICON);
        editOp.add(GITCOMMIT);
        editOp.add(GITPUSHICON);
        editOp.add(GITPUSH);
        editOp.add(DELETE);
        editOp.add(MODIFY);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(LISTVIEW, CARDVIEW, REFRESH, ADD, UPDATEICON, CARDMODIFY, DELETEICON, CARDDELETE, SVNICON, SVNCOMMIT, GITICON, GITCOMMIT, GITPUSHICON, GITPUSH);

        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);

        // True means Git mode and false means SVN mode; the lambda captures this value once, at
        // initialize time.
        boolean type = DevportalCommonUtil.isGitManageType();
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operationcolumnap".equals(((OperationColumn) pkEvent.getSource()).getKey())) {
                    // The operation column's formatted value is its item list, and visibility and
                    // lock are set per row on these items.
                    List<OperationColItem> opItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem item : opItems) {
                        // In Git mode the SVN commit item is hidden, and in SVN mode both Git
                        // items are hidden, so a row shows only one version-control style.
                        if (type && "svncommit".equals(item.getOperationKey())) {
                            item.setVisible(false);
                        }
                        if (!type && ("gitcommit".equals(item.getOperationKey()) || "gitpush".equals(item.getOperationKey()))) {
                            item.setVisible(false);
                        }
                        // Version-control items stay visible but are locked on rows whose isv
                        // differs from the current developer's id.
                        if ("svncommit".equals(item.getOperationKey()) || "gitcommit".equals(item.getOperationKey()) || "gitpush".equals(item.getOperationKey())) {
                            String isv = (String) pkEvent.getRowData().get("isv");
                            String currentIsv = ISVService.getISVInfo().getId();
                            if (!StringUtils.equals(currentIsv, isv)) {
                                item.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addCellClickListener(this);
        CardEntry cardGrid = this.getView().getControl(CARD_ENTRYENTITY);
        cardGrid.addCellClickListener(this);
    }

    /**
     * Caption word used in messages and form titles; it follows the same mode test as isModel.
     */
    private String getTitle() {
        if (isModel()) {
            return ResManager.loadKDString("模板库", "CloudListPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        } else {
            return ResManager.loadKDString("业务云", "CloudListPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        }
    }

    /**
     * Template-library mode is chosen only by the opening form id; it changes the title, the
     * ismodel filter and which edit form is opened.
     */
    private boolean isModel() {
        return "bos_devpn_model".equals(this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //默认为分录面板
        this.getView().setVisible(true, new String[]{ENTRYENTITY});
        this.getView().setVisible(false, new String[]{CARD_ENTRYENTITY});
        //默认为分录方式
        this.getPageCache().put(CURRENT_VIEW, "0");
        //列表选中
        this.currentViewStyle(LISTVIEW);
        //默认刷新分录
        renderEntity("");

        boolean type = DevportalCommonUtil.isGitManageType();
        // The client answers asynchronously; the value comes back in clientCallBack under the name
        // GITMSG or SVNMSG.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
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
            if (StringUtils.isNotBlank(param)) {
                String svnSessionId = (String) param.get("actonResult");
                this.getPageCache().put(SVN_SESSIONID, svnSessionId);
            } else {
                this.getPageCache().put(SVNSESSIONID, "");
            }
        } else if (GITMSG.equals(e.getName())) {
            if (StringUtils.isNotBlank(param)) {
                String gitSessionId = (String) param.get("actonResult");
                this.getPageCache().put(GIT_SESSIONID, gitSessionId);
            } else {
                this.getPageCache().put(GIT_SESSIONID, "");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (editOp.contains(key) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "CloudListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        switch (key) {
            // Switching to list view sets the cache to "0" before rendering, so later row reads
            // use the list grid.
            case LISTVIEW:
                this.getView().setVisible(true, new String[]{ENTRYENTITY});
                this.getView().setVisible(false, new String[]{CARD_ENTRYENTITY});

                this.getPageCache().put(CURRENT_VIEW, "0");
                this.currentViewStyle(LISTVIEW);
                this.renderEntity("");

                break;

            // cardView runs before renderCardEntry so the icons for the inactive version-control
            // style are hidden before rows appear.
            case CARDVIEW:
                this.getView().setVisible(false, new String[]{ENTRYENTITY});
                this.getView().setVisible(true, new String[]{CARD_ENTRYENTITY});

                this.getPageCache().put(CURRENT_VIEW, "1");
                cardView();
                this.currentViewStyle(CARDVIEW);
                this.renderCardEntry("");
                break;

            case REFRESH:
                refresh();
                break;

            case ADD:
                addCloud();
                break;

            // Both edit triggers act on the focused row of whichever grid CURRENT_VIEW names.
            case UPDATEICON:
            case CARDMODIFY:
                String cloudId = getSelectCloudId();
                editCloud(cloudId);
                break;

            case DELETEICON:
            case CARDDELETE:
                deleteCloudConfirm();
                break;

            // The raw key is passed on, icon keys included; checkinCloud strips the prefix to get
            // the operation.
            case SVNICON:
            case SVNCOMMIT:
            case GITICON:
            case GITCOMMIT:
            case GITPUSHICON:
            case GITPUSH:
                checkinCloud(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing operate = (Donothing) args.getSource();
            String key = operate.getOperateKey();
            if (editOp.contains(key) && EnvTypeHelper.isProductEnv()) {
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "CloudListPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
                return;
            }
            switch (key) {
                case MODIFY:
                    String id = getSelectCloudId();
                    editCloud(id);
                    break;
                case DELETE:
                    deleteCloudConfirm();
                    break;
                case SVNCOMMIT:
                case GITCOMMIT:
                case GITPUSH:
                    checkinCloud(key);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        String view = this.getPageCache().get(CURRENT_VIEW);
        if (StringUtils.equals(LIST, view)) {
            this.renderEntity(searchText);
        } else {
            this.renderCardEntry(searchText);
        }
    }

    /**
     * In card view the controls for the inactive version-control style are hidden or blanked: the
     * SVN icon and label in Git mode, and both Git icons and labels in SVN mode.
     */
    private void cardView() {
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            getView().setVisible(false, new String[]{SVNICON});
            Label label = this.getView().getControl(SVNCOMMIT);
            label.setText("");
        } else {
            getView().setVisible(false, new String[]{GITICON});
            Label label = this.getView().getControl(GITCOMMIT);
            label.setText("");
            Label label2 = this.getView().getControl(GITPUSH);
            label2.setText("");
            getView().setVisible(false, new String[]{GITPUSHICON});
        }
    }

    /**
     * Re-renders the current view without a search filter, so any typed search text is dropped.
     */
    private void refresh() {
        String view = this.getPageCache().get(CURRENT_VIEW);
        if (StringUtils.equals(LIST, view)) {
            this.renderEntity("");
        } else {
            this.renderCardEntry("");
        }
    }

    /**
     * Reads the cloud id of the focused row. A CURRENT_VIEW of "0" uses the list grid; any other
     * value, including a missing one, uses the card grid's CARDID field.
     */
    private String getSelectCloudId() {
        String cloudId;
        if ("0".equals(this.getPageCache().get(CURRENT_VIEW))) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            cloudId = (String) this.getModel().getValue(CLOUDID, rowIndex);
        } else {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(CARD_ENTRYENTITY);
            cloudId = (String) this.getModel().getValue(CARDID, rowIndex);
        }
        return cloudId;
    }

    /**
     * Checks edit permission, then that the row still exists in the database, then opens the
     * layout form in EDIT status for that id.
     */
    private void editCloud(String cloudId) {
        Boolean isHasPermisson = DevpPermissionUtils.hasBizCloudPermission(this.getView().getFormShowParameter().getAppId(),
                "4715a0df000000ac");
        if (!isHasPermisson) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有业务云的修改权限，请添加权限后操作。", "CloudListPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        if (!isExist()) {
            this.getView().showMessage(ResManager.loadKDString("当前%s可能已被其他用户删除，请刷新列表后重试。", "CloudListPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{getTitle()}));
            return;
        }
        DynamicObject cloud = BizCloudServiceHelp.getBizCloudByID(cloudId);
        String isv = cloud.getString(ISV);
        String currentIsv = ISVService.getISVInfo().getId();
        // This warning does not return, so a developer other than the cloud's isv still gets the
        // form, with the tip shown.
        if (currentIsv != null && !currentIsv.equals(isv)) {
            this.getView().showTipNotification(ResManager.loadKDString("非当前开发商只能查看,无法修改", "CloudListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        // Template-library clouds open a different edit form from business clouds.
        showParameter.setFormId(isModel() ? "bos_devpn_modelcloud" : "bos_devp_bizcloud_layout");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("修改%s", "CloudListPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getTitle()));
        // The refreshCloud close callback re-renders the list only when the form returns data.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCloud"));
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(cloudId);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks add permission, then opens the same form as edit, without a pk id and with the
     * ismodel flag passed as a custom parameter.
     */
    private void addCloud() {
        Boolean isHasPermisson = DevpPermissionUtils.hasBizCloudPermission(this.getView().getFormShowParameter().getAppId(),
                "47156aff000000ac");
        if (!isHasPermisson) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有业务云的新增权限，请添加权限后操作。", "CloudListPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(isModel() ? "bos_devpn_modelcloud" : "bos_devp_bizcloud_layout");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("新建%s", "CloudListPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getTitle()));
        showParameter.setCustomParam("ismodel", isModel());
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCloud"));
        this.getView().showForm(showParameter);
    }

    /**
     * Runs its checks in order before asking: delete permission, that the row exists, the
     * protected isv value, and that no app belongs to the cloud.
     */
    private void deleteCloudConfirm() {
        Boolean isHasPermisson = DevpPermissionUtils.hasBizCloudPermission(this.getView().getFormShowParameter().getAppId(),
                "4715e1f1000000ac");
        if (!isHasPermisson) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有业务云的删除权限，请添加权限后操作。", "CloudListPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        if (!isExist()) {
            this.getView().showMessage(ResManager.loadKDString("当前%s可能已被其他用户删除，请刷新列表后重试。", "CloudListPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{getTitle()}));
            return;
        }
        String bizCloudId = getSelectCloudId();
        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv,name");
        // Clouds whose isv equals this literal can be deleted only when
        // DevportalUtil.acctIsvIsKingdee returns true.
        if (!DevportalUtil.acctIsvIsKingdee() && "kingdee".equals(cloud.getString(ISV))) {
            this.getView().showMessage(ResManager.loadKDString("金蝶%s不可删除。", "CloudListPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{getTitle()}));
            return;
        }
        if (isHaveApp(bizCloudId)) {
            this.getView().showMessage(ResManager.loadKDString("当前%s下存在应用，不允许删除。", "CloudListPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{getTitle()}));
            return;
        }
        String cloudName = cloud.getString("name");
        // Deletion happens in confirmCallBack on Yes, which reads the selected row again at that
        // moment.
        this.getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "CloudListPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), cloudName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cloudDeleteCallBack"));
    }

    /**
     * True when any app row has its bizcloud field equal to the given id.
     */
    private boolean isHaveApp(String bizCloudId) {
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = {q};
        return QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
    }

    /**
     * Queries the database rather than the grid, so a row another user deleted after rendering is
     * caught here.
     */
    private boolean isExist() {
        String cloudId = getSelectCloudId();
        QFilter qFilter = new QFilter(ID, "=", cloudId);
        QFilter[] qFilters = {qFilter};
        return QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, qFilters);
    }

    /**
     * Starts SVN check-in or a Git commit/push for the selected cloud, after checking existence,
     * ownership and that a base app is bound.
     */
    private void checkinCloud(String key) {
        if (!isExist()) {
            this.getView().showMessage(ResManager.loadKDString("当前云已被其他用户删除，请刷新列表后重试。", "CloudListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        boolean isGit = DevportalUtil.isGitManageType();
        // The type word is used only inside the hint message below.
        String type = "svn";
        if (isGit) {
            type = "git";
        }
        String bizCloudId = getSelectCloudId();

        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv,name,number");
        // Keeps everything after the first three characters of the key, so "svncommit" and
        // "gitcommit" both give "commit" and "gitpush" gives "push". The icon keys give a
        // same suffix once their "icon" prefix is skipped, for example "icongitcommit" gives "commit".
        String operateKey = key.startsWith("icon") ? key.substring(7) : key.substring(3);
        String bizCloudNumber = cloud.getString(NUMBER);
        String sessionId = "";
        JSONObject arg = new JSONObject();
        arg.put(KEY_BIZCLOUDID, bizCloudId);
        arg.put(BIZCLOUDNUMBER, bizCloudNumber);
        arg.put("operatekey", operateKey);

        // A developer who does not own the cloud is stopped here, after the request JSON is built
        // but before anything is sent.
        if (!AppUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        // The same hint is shown for both failures below: no base app bound, or a bound base app
        // id that no longer exists.
        String hint = String.format(ResManager.loadKDString("%1$s会签入到当前云的基础应用%2$s路径下，请先在%3$s中绑定基础应用。", "CloudListPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getTitle(), type, getTitle());
        // Loads the cloud itself rather than from cache, so a base app bound a moment ago is seen.
        DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp");
        String bizAppId = cloudObject.getString("baseapp_id");
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(hint);
            return;
        } else {
            boolean appExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, bizAppId);
            if (!appExist) {
                this.getView().showTipNotification(hint);
                return;
            }
        }
        // Git passes the cloud id and operation to GitOperationUtil; SVN passes the JSON args plus
        // the base app id. Each uses the session id that clientCallBack or a login handler put in
        // the page cache.
        if (isGit) {
            sessionId = this.getPageCache().get(GIT_SESSIONID);
            GitOperationUtil.gitConfirmOperate(bizCloudId, CLOUD, operateKey, sessionId, this);
        } else {
            sessionId = this.getPageCache().get(SVN_SESSIONID);
            arg.put(SVNSESSIONID, sessionId);
            SVNManageUtil.checkinCloud(arg, this, bizAppId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("cloudDeleteCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            String bizCloudId = getSelectCloudId();
            deleteCloud(bizCloudId);
        } else if ("gitOperateCallBack".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult()))
                handleGitOperateConfirmCallBack();
        } else if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult()))
                handleGitCommitAndPushConfirmBack();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("gitcommitcallback".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitCommitCallback(e);
            }
        } else if ("gitlogincallback".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitLoginCallback(e);
            }

        } else if ("svnlogincloudcallback".equals(e.getActionId())) {
            handleSvnLoginCloudCallback(e);

        } else if ("refreshCloud".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                refresh();
            }
        } else if (GIT_COMMIT_NEW_CALLBACK.equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitCommitNewCallBack(e);
            }
        } else if (GIT_PUSH_NEW_CALLBACK.equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                // The push-new result goes straight to the Git plugin proxy by method name, with
                // the event as the only argument.
                GitAppPluginProxy.getProxy(this).invoke("gitPushNewCallBack", new Object[]{e});
            }
        } else if (GIT_PULL_CONFLICT_CALLBACK.equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitPullConflictCallBack(e);
            }

        } else if (GIT_RESTORE_CALL_BACK.equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitRestoreCallBack(e);
            }
        } else if ("gitPullUpdateMetaCallBack".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                handleGitPullUpdateMetaCallBack(e);
            }
        }
    }

    /**
     * The commit-and-push confirm passes an empty string, not an event, to the proxy method.
     */
    private void handleGitCommitAndPushConfirmBack() {
        GitAppPluginProxy.getProxy(this).invoke("gitCommitAndPushConfirmBack", new Object[]{""});
    }

    /**
     * The returned JSON is a serialized GitContext. Its two flags are independent: if both are
     * set, metadata is updated first and the files are then saved locally.
     */
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        String gitContext = (String) e.getReturnData();
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        if (context.getPullUpdate()) {
            GitOperationUtils.updateMetadata(context, this);
        }
        if (context.isExportToLocal()) {
            GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
            saveFileHandler.handler(context, this);
        }
    }

    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke("gitRestoreCallBack", new Object[]{e});
    }

    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke("gitPullConflictCallBack", new Object[]{e});
    }

    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke("gitCommitNewCallBack", new Object[]{e});
    }

    /**
     * Colors the active view switch blue and the other grey through control metadata. Any value
     * other than CARDVIEW counts as list: "listview" makes listview #3987ed and cardview #999999.
     */
    private void currentViewStyle(String view) {
        String viewStr = CARDVIEW;
        String activeKey = LISTVIEW;
        if (StringUtils.isNotBlank(view) && CARDVIEW.equals(view)) {
            activeKey = CARDVIEW;
            viewStr = LISTVIEW;
        }
        final Map<String, Object> select = new HashMap<>();
        select.put("fc", "#3987ed");
        final Map<String, Object> other = new HashMap<>();
        other.put("fc", "#999999");

        getView().updateControlMetadata(activeKey, select);
        getView().updateControlMetadata(viewStr, other);
    }

    /**
     * Reads the pending Git operation from the page cache JSON under "gitinfo" and removes it
     * before starting, so the stored request is used once.
     */
    private void handleGitOperateConfirmCallBack() {
        JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
        String id = gitInfo.getString(GITOPERATEID);
        String type = gitInfo.getString(GITOPERATETYPE);
        String operateKey = gitInfo.getString(GITOPERATEKEY);
        String sessionId = gitInfo.getString("gitoperatesessionid");
        this.getPageCache().remove("gitinfo");
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }

    /**
     * Handles the commit form's "result" value: "nochange" variants show a message, "success"
     * confirms, "success_commitandpush" goes on to push, and any other value is shown as the error
     * text.
     */
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");

        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "CloudListPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else if (SUCCESS.equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("提交成功。", "CloudListPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else if ("success_commitandpush".equals(result)) {
            // The same empty array is handed to beforePush and then to push, so both calls share
            // whatever beforePush puts into it.
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString(GITURL);
            String personalGitRepository = returnResult.getString(PERSONALGITREPOSITORY);
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString("username");
            String passWord = returnResult.getString("password");
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString(BIZAPPID);
            // push runs only when beforePush returns true.
            Boolean flag = GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString("gitrepository");
                String projectURL = returnResult.getString("projecturl");
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, this, fileArray);
            }

        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "CloudListPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), result));
        }
    }

    /**
     * Runs the requested Git operation with the returned credentials. When ischecked is true, it
     * stores the session id in client local storage and the page cache, so afterBindData and
     * clientCallBack bring it back on the next open.
     */
    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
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
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);

        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setClientLocalStorage(GITMSG, sessionId);
            this.getPageCache().put(GIT_SESSIONID, sessionId);
        }
    }

    /**
     * Keeps the SVN credentials in the page cache and the SVN diff session. When ischecked is true
     * it also stores them under a session key for the path and the session id in client storage.
     * Without an ERROR entry it then opens the diff form.
     */
    private void handleSvnLoginCloudCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String svnPath = sourceMsg.getString(SVNPATH);
            String sessionId = this.getPageCache().get(SVNSESSIONID);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                // The remembered login is written as username/password JSON under a key derived
                // from the SVN path and session id.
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

            // These credentials are written for the diff form on every login, whether or not
            // ischecked is set.
            JSONObject userInfo = new JSONObject();
            userInfo.put(USERNAME, userName);
            userInfo.put(P, passWord);
            String oldsessionId = AppUtils.getSessionIdForSvnDiff("");
            String sessionKey = AppUtils.getSessionKeyForSvnDiff(svnPath, oldsessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(oldsessionId);
            sessionDao.setAttribute(sessionKey, userInfo.toJSONString());

            if (StringUtils.isNotBlank(sourceMsg.get("ERROR"))) {
                this.getView().showErrorNotification((String) sourceMsg.get("ERROR"));
            } else {
                String bizCloudNumber = this.getPageCache().get("cloudnumber");
                String bizCloudId = this.getPageCache().get(CLOUDID);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCaption(String.format(ResManager.loadKDString("签入%1$s\"%2$s\"", "CloudListPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getTitle(), bizCloudNumber));
                parameter.setFormId("bos_devp_svndiff");
                // A random page id makes every check-in open a fresh diff page instead of reusing
                // one.
                parameter.setPageId(UUID.randomUUID().toString());
                Map<String, Object> customMap = new HashMap<>();
                customMap.put(BIZAPPID, bizAppId);
                customMap.put(ID, bizCloudId);
                customMap.put("type", "cloud");
                customMap.put(SVNPATH, svnPath);
                // The diff compares the local copy ("locale") against the repository "head" for a
                // cloud-scope check-in.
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
            // The cached cloud and app values are cleared on both the error and the success path,
            // so a later login cannot reuse them.
            this.getPageCache().remove(SVNSESSIONID);
            this.getPageCache().remove(BIZAPPID);
            this.getPageCache().remove("cloudnumber");
            this.getPageCache().remove(CLOUDID);
        }
    }

    /**
     * Deletes through DeleteServiceHelper, notifies the user, re-renders whichever view is active,
     * then writes an operation log entry.
     */
    private void deleteCloud(String bizCloudId) {
        Object[] ids = {bizCloudId};
        IDataEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZCLOUD);
        DeleteServiceHelper.delete(type, ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CloudListPlugin_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));

        String view = this.getPageCache().get(CURRENT_VIEW);
        if (StringUtils.equals(LIST, view)) {
            this.renderEntity("");
        } else {
            this.renderCardEntry("");
        }
        AppUtils.addLog(BOS_DEVPORTAL_BIZCLOUD, ResManager.loadKDString("删除", "CloudListPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), ResManager.loadKDString("删除%s", "CloudListPlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{getTitle()}));
    }

    /**
     * 使用查询得到的数据，遍历赋值。
     */

    private void renderEntity(String searchText) {
        // The grid is cleared first; on an empty result the method returns right after clearing,
        // without creating rows.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection clouds = getCloudsFilter(searchText);
        int size = clouds.size();
        if (size == 0) {
            return;
        }

        // Rows are created in one batch and then filled by index, so grid order equals query
        // order, newest modifydate first.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        for (int index = 0; index < size; index++) {
            DynamicObject cloudInfo = clouds.get(index);
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            renderRow(cloudInfo, row);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Copies the query columns into list-grid fields; the cloud id goes to CLOUDID, which
     * getSelectCloudId reads back.
     */
    private void renderRow(DynamicObject cloud, DynamicObject row) {
        row.set(BIZCLOUDNUMBER, cloud.getString(NUMBER));
        row.set(BIZCLOUDNAME, cloud.getString(NAME));
        row.set(ISV, cloud.getString(ISV));
        row.set(VERSION, cloud.getString(VERSION));
        row.set(CLOUDID, cloud.getString(ID));
        row.set(DESCRIPTION, cloud.getString(DESCRIPTION));
    }

    /**
     * Same clear, query, batch-create and fill sequence as renderEntity, but for the card grid.
     */
    private void renderCardEntry(String searchText) {
        this.getModel().deleteEntryData(CARD_ENTRYENTITY);
        DynamicObjectCollection clouds = getCloudsFilter(searchText);
        int size = clouds.size();
        if (size == 0) {
            return;
        }

        this.getModel().batchCreateNewEntryRow(CARD_ENTRYENTITY, size);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CARD_ENTRYENTITY);
        for (int index = 0; index < size; index++) {
            DynamicObject cloudInfo = clouds.get(index);
            DynamicObject row = (DynamicObject) entryEntity.get(index);
            renderCardRow(cloudInfo, row);
        }
        this.getView().updateView(CARD_ENTRYENTITY);
    }

    private void renderCardRow(DynamicObject cardInfo, DynamicObject row) {
        String domainUrl = UrlService.getDomainContextUrl();
        String image = cardInfo.getString(IMAGE);
        // Puts a leading slash on relative image paths before the domain URL is prepended:
        // "img/a.png" becomes domainUrl + "/img/a.png".
        if (StringUtils.isNotBlank(image) && !image.startsWith("/")) {
            image = "/" + image;
        }
        row.set(CARDID, cardInfo.getString(ID));
        row.set(IMAGELABEL, domainUrl + image);
        row.set(CARDNAME, cardInfo.getString(NAME));
        row.set(CARDNUMBER, cardInfo.getString(NUMBER));
        row.set(CARDISV, cardInfo.getString(ISV));
    }

    /**
     *  增加云过滤
     *  黑名单过滤
     *  模型 根据ismodel和 2HGKCE94QELW 过滤
     */
    private DynamicObjectCollection getCloudsFilter(String searchText) {
        // Columns read by renderRow and renderCardRow; image feeds only the card view.
        String fields = "id, number, version, name, isv, image, description";
        List<QFilter> qFilters = new ArrayList<>(16);
        // Blacklist filters on the id field are added only when the service returns a non-empty
        // array.
        QFilter[] cloudBlackFilter = RunModeServiceHelper.getCloudIdBlacklistFilters(null, "id");
        if (!(cloudBlackFilter == null || cloudBlackFilter.length == 0)) {
            qFilters.addAll(Arrays.asList(cloudBlackFilter));
        }

        if (StringUtils.isNotBlank(searchText)) {
            // Wraps the text for a contains match on number or name: "fin" becomes "%fin%".
            String text = String.format("%s%s%s", "%", searchText, "%");
            QFilter qFilter = new QFilter(NUMBER, "like", text);
            QFilter qFilter1 = new QFilter(NAME, "like", text);
            QFilter filter = qFilter.or(qFilter1);
            qFilters.add(filter);

        }
        // 业务云界面有模板库、 业务云的区分
        qFilters.add(new QFilter("ismodel", isModel() ? "=" : "!=", "1"));
        // 根据云id排除指定云
        qFilters.add(new QFilter(ID, "!=", "2HGKCE94QELW"));
        return QueryServiceHelper.query(BOS_DEVPORTAL_BIZCLOUD, fields, qFilters.toArray(new QFilter[0]), "modifydate desc");
    }

    /**
     * Returns q2 as is when q1 is null, otherwise a new array of q1 followed by q2; lengths 2 and
     * 1 give 3.
     */
    private QFilter[] concat(QFilter[] q1, QFilter[] q2) {
        if (q1 == null) {
            return q2;
        } else {
            QFilter[] q3 = new QFilter[q1.length + q2.length];
            System.arraycopy(q1, 0, q3, 0, q1.length);
            System.arraycopy(q2, 0, q3, q1.length, q2.length);
            return q3;
        }
    }

    /**
     * Single clicks do nothing; row navigation happens only on double click.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
    }


    /**
     * Takes the cloud id from the clicked row of whichever grid fired, and navigates only when an
     * id was found.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        Control source = (Control) evt.getSource();
        String cloudId = "";
        if ("entryentity".equals(source.getKey())) {
            cloudId = (String) getModel().getValue(CLOUDID, evt.getRow());
        }
        if ("cardentryentity".equals(source.getKey())) {
            cloudId = (String) getModel().getValue(CARDID, evt.getRow());
        }
        if (StringUtils.isNotBlank(cloudId))
            this.gotoBizApp(cloudId);
    }

    /**
     * Opens the app list filtered by the cloud. It uses a new tab in the root page's
     * "_submaintab_" when that root view exists, otherwise a modal over this form; sendFormAction
     * sends the root view's queued actions to the client.
     */
    private void gotoBizApp(String cloudId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("bizcloudId", cloudId);
        fsp.setFormId("bos_devpn_applist_my");
        IFormView parentView = this.getView().getView(this.getView().getFormShowParameter().getRootPageId());
        if (parentView != null) {
            fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            fsp.getOpenStyle().setTargetKey("_submaintab_");
            parentView.showForm(fsp);
            this.getView().sendFormAction(parentView);
        } else {
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getOpenStyle().setTargetKey("");
            this.getView().showForm(fsp);
        }
    }
}
