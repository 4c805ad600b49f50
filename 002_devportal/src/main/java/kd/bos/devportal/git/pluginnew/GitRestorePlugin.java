/*
 * A dialog that restores metadata files from a chosen Git commit back into the database. On
 * creation it shows the URL and branch passed in as custom parameters and loads the commit history
 * through the inherited showLog. Clicking a commit row preselects the file rows whose name matches
 * the page or script described by the JSON "gitContext" parameter. The OK button asks for
 * confirmation, and a Yes answer runs restoreMetadata. That method reads each selected file's
 * content at the selected commit, deploys it according to its suffix, writes a metadata log per
 * file, records an operation log, and returns "success" to the parent before closing. Empty
 * content or a deploy failure shows an error and stops the loop, leaving files already processed
 * deployed.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffEntry;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * git还原按钮 <br>
 */
public class GitRestorePlugin extends GitBaseLogPlugin {

    private static final Log log = LogFactory.getLog(GitRestorePlugin.class);
    private static final String MASTERID = "masterid";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String LOG_ENTRY = "logentry";
    private static final String FILE_PATH_ENTRY = "filepathentry";
    private static final String BTN_OK = "btnok";
    /**
     * Page-cache key for the image panel state: "0" means shown, "1" means hidden.
     */
    private static final String PICTURE_STATUS = "pictureStatus";
    private static final String EXPAND = "expand";
    private static final String IMAGEAP = "imagepanel";
    private static final String PICTURE_EXPAND = "0";
    private static final String PICTURE_COLLAPSE = "1";

    private static final String ADDRESS = "address";
    private static final String BRANCH = "branch";
    private static final String GITURL = "giturl";
    private static final String GITBRANCH = "gitbranch";
    private static final String GITROOTPATH = "gitrootpath";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    /**
     * Callback id that ties the confirm box raised in click to confirmCallBack.
     */
    private static final String UPDATE_METADATA_TO_DB = "updateMetadataToDb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, EXPAND);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 放上图片
        this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        // The state is set to "0" and then toggled, so the image panel starts hidden with status
        // "1".
        this.expandAndCollapse();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String gitUrl = (String) parameter.getCustomParam(GITURL);
        String gitBranch = (String) parameter.getCustomParam(GITBRANCH);
        // 显示地址信息
        Label address = (Label) this.getControl(ADDRESS);
        address.setText(gitUrl);
        Label branch = (Label) this.getControl(BRANCH);
        branch.setText(gitBranch);
        // 显示日志
        this.showLog();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        Control control = (Control) evt.getSource();
        // A negative row index is ignored.
        if (evt.getRow() < 0) {
            return;
        }
        // Only clicks on the commit log grid preselect files; the first matching row becomes the
        // focused row.
        if (LOG_ENTRY.equals(control.getKey())) {
            // 提交记录表点击显示文件列表
            EntryGrid entryGrid = this.getView().getControl(FILE_PATH_ENTRY);
            int[] selectRows = getSelectRows();
            if (selectRows != null) {
                entryGrid.selectRows(selectRows, selectRows[0]);
            }
        }
    }

    /**
     * Works out the current object's number: for "page" it looks the number up by id; for "script"
     * it takes the first deploy file's name up to its first dot, e.g. "demo.ks" gives "demo".
     * Every file-path row whose last segment, cut at its first dot, equals that number is
     * collected, so "x/demo.dym" and "x/demo.zh_CN.dymx" both match "demo". Returns null for other
     * context types or when nothing matches, so the caller selects nothing.
     */
    private int[] getSelectRows() {
        GitContext context = this.getGitContext();
        String type = context.getType();
        String id = context.getId();
        String number = null;
        if ("page".equals(type)) {
            number = MetadataDao.getNumberById(id);
        } else if ("script".equals(type)) {
            List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(new String[] { id });
            number = scriptDeployFile.get(0).getFileName().split("\\.")[0];
        }
        if (number == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILE_PATH_ENTRY);
        List<Integer> index = new ArrayList<>(2);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            final String txtPath = (String) object.get("txtpath");
            final String[] split = txtPath.split("/");
            final String fileNumber = split[split.length - 1];
            final String removeSuffixNumber = fileNumber.split("\\.")[0];
            if (removeSuffixNumber.equals(number)) {
                index.add(i);
            }
        }
        // Null rather than an empty array, matching the caller's null check.
        return index.size() == 0 ? null : index.stream().mapToInt(x -> x).toArray();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // A restore runs only for this callback id with a Yes result; anything else is ignored.
        if (UPDATE_METADATA_TO_DB.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            restoreMetadata();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // The message warns that restoring may overwrite other users' data; the answer comes
            // back through confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("将所选元数据还原至数据库，可能会导致其他用户数据被覆盖，请确认是否进行还原操作？", "GitRestorePlugin_7",
                    BOS_DEVPORTAL_PLUGIN), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(UPDATE_METADATA_TO_DB, this));
        } else if (EXPAND.equals(key)) {
            this.expandAndCollapse();
        }
    }

    private void expandAndCollapse() {
        String status = this.getPageCache().get(PICTURE_STATUS);
        if (PICTURE_EXPAND.equals(status)) {
            this.getView().setVisible(false, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
        } else {
            this.getView().setVisible(true, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        }
    }

    private void restoreMetadata() {
        // 文件目录entryentity id
        EntryGrid entryGrid = this.getView().getControl(FILE_PATH_ENTRY);
        // A selected file row and a selected commit row are both required before anything is
        // deployed.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要还原的元数据。", "GitRestorePlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 日志表
        EntryGrid logGrid = this.getView().getControl(LOG_ENTRY);
        int[] logGridSelectRows = logGrid.getSelectRows();
        if (logGridSelectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择提交记录。", "GitRestorePlugin_1", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String personalGitRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);

        // 记录点击的日志行
        String sha1 = (String) this.getModel().getValue("txtname", logGridSelectRows[0]);
        // Holds the last processed file name after the loop, so the operation log names only that
        // file, e.g. selecting "a.dym" then "a.zh_CN.dymx" logs "a.zh_CN.dymx".
        String metaNumber = null;
        for (int i = 0; i < selectRows.length; i++) {
            String metaPath = (String) this.getModel().getValue("txtpath", selectRows[i]);
            final String[] split = metaPath.split("/");
            metaNumber = split[split.length - 1];
            // Fetches this path's change in the commit identified by the first selected log row's
            // "txtname" value.
            GitDiffEntry commitDiffEntry = GitOperationUtils.getCommitDiffEntry(personalGitRepository, metaPath, sha1);
            String fileContent;
            // For a file deleted in that commit the content before deletion is restored; otherwise
            // the content after the commit is restored.
            if (commitDiffEntry.getChangeType() == GitDiffEntry.ChangeType.DELETE) {
                fileContent = commitDiffEntry.getOldContent();
            } else {
                fileContent = commitDiffEntry.getNewContent();
            }
            // Blank content stops the whole restore: files earlier in this loop stay deployed, and
            // no operation log or parent reply is produced.
            if (StringUtils.isBlank(fileContent)) {
                String errMsg = ResManager.loadKDString("还原内容为空", "GitRestorePlugin_6", BOS_DEVPORTAL_PLUGIN);
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("还原失败： %s。", "GitRestorePlugin_2", BOS_DEVPORTAL_PLUGIN), errMsg));
                return;
            }
            // A deploy failure likewise shows its message and returns, without closing the dialog.
            try {
                this.deployMetadata(metaPath, fileContent);
            } catch (Exception e) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("还原失败： %s。", "GitRestorePlugin_2", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
                return;
            }
            // 记录日志
            this.writeLog(metaNumber);
        }
        AppUtils.addLog("bos_devp_gitrestore",
                ResManager.loadKDString("还原", "GitRestorePlugin_4", BOS_DEVPORTAL_PLUGIN),
                String.format(ResManager.loadKDString("Git还原%1$s到指定版本%2$s", "GitRestorePlugin_5", BOS_DEVPORTAL_PLUGIN),
                        metaNumber, sha1));
        // The parent gets "success" only after every selected file has been processed.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * Only names ending in ".dym" or ".app" produce a log; others, such as ".zh_CN.dymx" or ".ks",
     * write nothing. The name is cut at its first dot, e.g. "demo.dym" becomes form number "demo",
     * whose id is then looked up. Each log gets a fresh global id. Failures are only logged and do
     * not stop the restore.
     */
    private void writeLog(String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if (formNumber.endsWith(".dym")) {
                formNumber = formNumber.trim().split("\\.")[0];
                String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
                logService.addMetaLog(formId, formNumber, MetaLogType.Deploy.getValue(), fid, MetaType.Form.getValue());
            } else if (formNumber.endsWith(".app")) {
                formNumber = formNumber.trim().split("\\.")[0];
                String appId = BizAppServiceHelp.getAppIdByAppNumber(formNumber);
                logService.addAppMetaLog(appId, MetaLogType.Deploy.getValue(), fid, MetaType.App.getValue());
            }
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + e);
        }
    }

    /**
     * Routes by file suffix. Localized ".zh_CN" variants share their base handler, and ".cr",
     * ".wb" and ".bur" all go through the BOTP deserializer. A name matching no suffix deploys
     * nothing, and the loop still writes its log and continues.
     */
    private void deployMetadata(String fileName, String fileContent) throws Exception {
        if (fileName.endsWith(".dym") || fileName.endsWith(".zh_CN.dymx")) {// XFORM
            this.deployFormMetadata(fileName, fileContent);
        } else if (fileName.endsWith(".app") || fileName.endsWith(".zh_CN.appx")) {// APP
            this.deployAppMetadata(fileContent);
        } else if (fileName.endsWith(".cr") || fileName.endsWith(".zh_CN.crx")) {
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".wb") || fileName.endsWith(".zh_CN.wbx")) {
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".bur") || fileName.endsWith(".zh_CN.burx")) {// BOTP
            this.deployBotpMetadata(fileContent);
        } else if (fileName.endsWith(".ks")) { // 脚本平台
            this.deployKsMetadata(fileContent);
        }  else if (fileName.endsWith(".cld") || fileName.endsWith(".cldx")) {//云原生元数据
            this.deployCloudMetadata(fileContent);
        }
    }
    
    /**
     * In an "app" context the form id is looked up by the file's number; if none exists, the
     * content is deployed as new and runtime metadata is rebuilt from the first returned id.
     * Otherwise the looked-up id, or the context id for other types, is used. Runtime rebuilding
     * targets the form's masterid, falling back to that id when masterid is blank.
     */
    private void deployFormMetadata(String fileName, String fileContent)
            throws Exception {
        GitContext context = this.getGitContext();
        // 数据库中是否有当前页面
        String id = null;
        if (StringUtils.equals("app", context.getType())) {
            String[] split = fileName.split("/");
            String[] split1 = split[split.length - 1].trim().split("\\."); // 当前文件名称(number)
            final String number = split1[0];
            id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            if (id == null) {
                // 数据库不存在则直接部署
                List<String> metadata = MetadataDao.deployMetadata(fileContent);
                MetadataDao.rebuildRuntimeMetaById(metadata.get(0));
                return;
            }
        }
        if (id == null) {
            id = context.getId();
        }
        // 主版本id为空时使用当前页面id
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", MASTERID);
        String masterId = StringUtils.isBlank(loadSingle.getString(MASTERID)) ? id : loadSingle.getString(MASTERID);
        String bizAppId = context.getBizAppId();
        String bizUnitId = context.getBizUnitId();
        MetadataDao.deployMetadata(fileContent, bizUnitId, bizAppId);
        MetadataDao.rebuildRuntimeMetaById(masterId);
    }

    private void deployKsMetadata(String fileContent) throws Exception {
        GitContext context = this.getGitContext();
        String bizAppId = context.getBizAppId();
        String bizUnitId = context.getBizUnitId();
        // Script content is deployed under the business unit and app ids from the git context.
        MetadataDao.deployScript(fileContent, bizUnitId, bizAppId);
    }
    
    // 云原生元数据
    private void deployCloudMetadata(String fileContent){
        MetadataDao.deployCloud(fileContent);
    }

    // 部署应用对象
    private void deployAppMetadata(String fileContent)
            throws Exception {
        GitContext context = this.getGitContext();
        String bizAppId = context.getBizAppId();
        // After deploying the app metadata, runtime metadata is rebuilt for the context's app id
        // rather than one read from the file.
        MetadataDao.deployAppMetadata(fileContent);
        // 重建runtime元数据
        MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
    }

    private void deployBotpMetadata(String fileContent) throws Exception {
        DcxmlSerializer deSerializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        // 反序列化时忽略集合主键值
        deSerializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata) deSerializer.deserializeFromString(fileContent, null);
        // Deployed with null business unit and app ids, unlike form and script deploys, which pass
        // the context's ids.
        MetadataDao.deployMetadata(deployNew, null, null);
    }

    /**
     * Parses the JSON "gitContext" custom parameter on every call; nothing is cached between
     * calls.
     */
    private GitContext getGitContext() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String gitContext = (String) parameter.getCustomParam("gitContext");
        return SerializationUtils.fromJsonString(gitContext, GitContext.class);
    }
}
