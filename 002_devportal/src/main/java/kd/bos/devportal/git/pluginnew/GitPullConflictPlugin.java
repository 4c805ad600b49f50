/*
 * Shows the files that conflicted during a Git pull, lets the user compare each one in a separate
 * difference form, and commits the resolved files to the personal repository. The file list and a
 * serialized GitContext arrive as custom parameters of the form, and viewConflict fills one entry
 * row per file when the form is created. Clicking a row's operate link opens the difference form
 * modally. Its close callback sets that row's issave flag when the form returns "true". The row
 * index passes between those two steps through the page cache, so only one comparison is tracked
 * at a time. The OK button commits only after every row is flagged, then returns "success" to the
 * parent form and closes.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;

public class GitPullConflictPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(GitPullConflictPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FILE_NAME = "filename";
    private static final String PICTURE_STATUS = "pictureStatus";
    private static final String EXPAND = "expand";
    private static final String IMAGEAP = "imagepanel";
    /**
     * Page-cache values for the picture status: "0" means the image panel is shown and "1" means
     * it is hidden.
     */
    private static final String PICTURE_EXPAND = "0";
    private static final String PICTURE_COLLAPSE = "1";
    private static final String OPERATE = "operate";
    private static final String KEY_GITROOTPATH="gitrootpath";
    public static final String GITBRANCH = "gitbranch";
    public static final String PERSONALGITREPOSITORY = "personalgitrepository";

    private static final String LAST = "last";

    private static final String CURRENT = "current";

    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";

    private static final String KEY_NUMBER = "number";

    private static final String CLOUD = "cloud";

    private static final String APP = "app";

    private static final String COMMIT_ID = "commitId";

    private static final String CURRENT_COMMIT_ID = "currentCommitId";

    /**
     * Per-row flag that the difference form's close callback sets; it gates both the commit check
     * and which files get staged.
     */
    private static final String ISSAVE="issave";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        this.addClickListeners(BTN_OK,EXPAND);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts in the shown state, so the first click on expand hides the image panel.
        getPageCache().put(PICTURE_STATUS,PICTURE_EXPAND);
        viewConflict();
    }

    @Override
    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (EXPAND.equals(key)){
            expandAndCollapse();
        }else if (BTN_OK.equals(key)){
            conflictResolution();
        }
    }


    private void expandAndCollapse() {
        // Any status other than "0", including a missing cache entry, counts as hidden, so the
        // next click shows the panel.
        String status = this.getPageCache().get(PICTURE_STATUS);
        if (PICTURE_EXPAND.equals(status)){
            this.getView().setVisible(false,IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS,PICTURE_COLLAPSE);
        }else {
            this.getView().setVisible(true,IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS,PICTURE_EXPAND);
        }
    }

    /**
     * 解决冲突
     */
    private void conflictResolution(){
        // Every row must be flagged before committing; an empty table passes this check.
        if(!isResolutionConflict()){
            this.getView().showTipNotification(ResManager.loadKDString("请先解决完所有冲突文件后在点击提交。", "GitPullConflictPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        FormShowParameter parameter = getView().getFormShowParameter();
        String gitContext = (String) parameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        String personalGitRepository = context.getPersonalGitRepository();
        // Git.open is pointed at the .git directory inside the personal repository, and the file
        // names below are staged relative to that repository's root.
        String path = personalGitRepository+ File.separator+".git";
        boolean isCommit= false;
        try (Git git = Git.open(new File(path))){
            AddCommand addCommand = git.add();
            // Only flagged rows are staged, each by its stored file name used as a path pattern.
            for (DynamicObject object : entryEntity) {
                boolean save = object.getBoolean(ISSAVE);
                if(save){
                    //add
                    String fileName = object.getString(FILE_NAME);
                    addCommand.addFilepattern(fileName);
                    isCommit=true;
                }
            }
            // With no staged rows (an empty table), no commit is made, yet the form still reports
            // "success" and closes.
            if(isCommit) {
                addCommand.call();
                // The author name is the context's user name, and the e-mail is built from that
                // same name.
                git.commit()
                        .setMessage("conflict resolution")
                        .setAuthor(context.getUserName(),context.getUserName()+"@devportal.example")
                        .call();
            }
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (IOException e) {
            log.error(e);
        } catch (NoFilepatternException e) {
            log.error("file not find "+e);
        } catch (GitAPIException e) {
            log.error("git error"+e);
        }
    }

    /**
     * Returns false at the first unflagged row and true when there are no rows at all.
     */
    private boolean isResolutionConflict() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject object : entryEntity) {
            boolean isSave = object.getBoolean(ISSAVE);
            if(!isSave){
                return false;
            }
        }
        return true;
    }

    private void viewConflict() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String fileListJson = (String)parameter.getCustomParam("fileList");

        // The JSON is decoded into a Set and copied to a list so rows can be filled by index; row
        // order follows the set's iteration order.
        Set<String> fileList = SerializationUtils.fromJsonString(fileListJson, Set.class);
        List<String> list = new ArrayList<>(fileList);
        // An empty list leaves any existing rows untouched.
        if (fileList.isEmpty()){
            return;
        }
        // Clears the table and then creates exactly one row per file, so for three files rows 0 to
        // 2 receive list entries 0 to 2.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,fileList.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < fileList.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            object.set(FILE_NAME,list.get(i));
            // The operate column holds link text; hyperLinkClick reacts only to clicks in this
            // column.
            object.set(OPERATE,ResManager.loadKDString("比较", "GitPullConflictPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (OPERATE.equals(fieldName)){
            int rowIndex = evt.getRowIndex();
            // Remembers the clicked row so closedCallBack knows which row to flag when the
            // difference form closes.
            getPageCache().put("index",String.valueOf(rowIndex));
            String metaPath =(String) this.getModel().getValue(FILE_NAME,rowIndex);
            showDiff(rowIndex, metaPath);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the difference form's callback with the string "true" flags the row; any other
        // return value or null leaves it unchanged.
        if("diffCloseCallBack".equals(event.getActionId())&&event.getReturnData()!=null){
            String result=(String)event.getReturnData();
            if("true".equals(result)){
                String index = getPageCache().get("index");
                this.getModel().setValue(ISSAVE ,true,Integer.parseInt(index));
            }
        }
    }

    /**
     * Builds the parameters for the difference form. "last" holds the file as it is in the remote
     * branch's last commit, and "current" holds the file from the personal repository's working
     * directory; both are passed through Encrypters.encode.
     */
    private void showDiff(int row,String metaPath ) {
        GitContext context = this.getGitContext();
        FormShowParameter parameter=new FormShowParameter();
        parameter.setFormId("bos_devp_gitdifference");
        parameter.setPageId(UUID.randomUUID().toString());
        String rootPath = context.getGitRootPath();
        String personalRepository = context.getPersonalGitRepository();
        String commitId = GitOperationUtils.getCommitId(personalRepository);
        parameter.setCustomParam(COMMIT_ID,"Remote＿Version");
        // The current commit id is read from the personal repository.
        parameter.setCustomParam(CURRENT_COMMIT_ID,commitId);
        //冲突文件
        String lastContent = getConflictContent(metaPath);
        parameter.setCustomParam(LAST,Encrypters.encode(lastContent));
        //当前版本
        String currentContent = getRemoteContent(metaPath);
        parameter.setCustomParam(CURRENT,Encrypters.encode(currentContent));

        parameter.setCustomParam(PERSONALGITREPOSITORY,personalRepository);
        parameter.setCustomParam(KEY_GITROOTPATH,rootPath );

        String fileName =(String) this.getModel().getValue(FILE_NAME, row);
        // The type is chosen by file name, in this order: a name ending in "ks" is a script, any
        // name containing "dym" is a page, and then the last dot segment is checked for "cld"
        // (cloud) or "app" (app). For example, "demo.dym" looks up bos_formmeta by number "demo",
        // the text before the first dot, while "x.cld" gets type cloud with no lookup. An
        // unmatched name leaves type null.
        String[] split = fileName.trim().split("\\.");
        boolean isCloud = split[split.length -1].contains("cld");
        boolean isApp = split[split.length -1].contains("app");
        String type =null;
        DynamicObject bizObject=null;
        if(fileName.endsWith("ks")){
            String scriptName = fileName.split("\\.")[0];
            QFilter qFilter=new QFilter(TXT_SCRIPTNUMBER ,"=",scriptName);
            bizObject = BusinessDataServiceHelper.loadSingle("ide_pluginscript", "ID,bizappid", new QFilter[]{qFilter});
            type="script";
        }else if(fileName.contains("dym")){
            String pageName = fileName.split("\\.")[0];
            QFilter qFilter=new QFilter(KEY_NUMBER ,"=",pageName);
            bizObject = BusinessDataServiceHelper.loadSingle("bos_formmeta", "ID,bizappid", new QFilter[]{qFilter});
            type="page";
        } else if (isCloud) {
            type=CLOUD;
        } else if(isApp) {
            String appNumber = fileName.split("\\.")[0];
            QFilter qFilter=new QFilter(KEY_NUMBER ,"=",appNumber);
            bizObject = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "ID,bizappid", new QFilter[]{qFilter});
            type=APP;
        }
        // id and bizappid are sent only when a record was found; for the app type, the app
        // record's own id is sent as bizappid.
        if(bizObject!=null){
            String id = bizObject.getString("ID");
            String bizAppId =null;
            if(StringUtils.equals(APP,type)){
                bizAppId = bizObject.getString("id");
            }else {
                bizAppId = bizObject.getString("bizappid");
            }
            parameter.setCustomParam("id",id);
            parameter.setCustomParam("bizappid",bizAppId);
        }
        parameter.setCustomParam("filepath",this.getModel().getValue(FILE_NAME,row));
        parameter.setCustomParam("type", type);
        parameter.setCaption(ResManager.loadKDString("文件比较", "GITPushPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // Opens as a 1200 by 760 modal, and its close routes to closedCallBack under the action id
        // "diffCloseCallBack".
        OpenStyle style=new OpenStyle();
        StyleCss cssStyle=new StyleCss();
        cssStyle.setHeight("760");
        cssStyle.setWidth("1200");
        style.setInlineStyleCss(cssStyle );
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        parameter.setCloseCallBack(new CloseCallBack(this,"diffCloseCallBack"));
        this.getView().showForm(parameter );
    }

    private GitContext getGitContext() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        return SerializationUtils.fromJsonString(gitContext, GitContext.class);
    }

    /**
     * Reads the file from the personal repository's working directory, at the path given by
     * joining the repository path and metaPath.
     */
    private String getRemoteContent(String metaPath) {
        GitContext context=this.getGitContext();
        String personalGitRepository = context.getPersonalGitRepository();
        String path=personalGitRepository+File.separator+metaPath;
        return getContent(path);
    }

    /**
     * Reads the file's content at the last commit of remotes/origin/<branch>, using the branch
     * from the context.
     */
    private String getConflictContent(String metaPath) {
        GitContext context=this.getGitContext();
        String personalGitRepository = context.getPersonalGitRepository();
        String remoteBranch="remotes/origin/"+context.getGitBranch();
        return GitOperationUtils.getRemoteLastCommitFile(personalGitRepository, metaPath, remoteBranch);
    }

    /**
     * Reads the whole file as UTF-8 into a buffer sized from file.length(). An empty file gives an
     * empty string, and any exception, such as a missing file, gives null.
     */
    private String getContent(String filePath) {
        byte[] content = null;
        File file = new File(filePath);
        try(FileInputStream inputStream = new FileInputStream(file)) {
            long length=file.length();
            content = new byte[(int)length];
            int count = 0;
            String messageText = "";
            while((count = inputStream.read(content))>0){
                messageText = new String(content, StandardCharsets.UTF_8);
            }
            return messageText;
        } catch (Exception e) {
            return null;
        }
    }
}
