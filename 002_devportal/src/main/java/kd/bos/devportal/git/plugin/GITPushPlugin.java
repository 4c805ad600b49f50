/*
 * Drives a form that lists the files to be pushed to a Git remote, lets the user compare each one
 * against its stored version, and then pushes them all. afterCreateNewData fills the file rows
 * from the custom parameters passed in by the opener. The compare link, from a click or a grid
 * hyperlink, opens the diff form through gotoDiff, and closedCallBack writes the saved or unsaved
 * result back onto the selected row. The push button asks for confirmation. On Yes,
 * confirmCallBack runs beforePush to copy unsaved script, page and BOTP files into the local
 * project, then pulls, pushes and closes the view.
 */
package kd.bos.devportal.git.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * git 下拉数据_推送
 *
 */
public class GITPushPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(GITPushPlugin.class);

    /**
     * Field key of the script number on ide_pluginscript records, used both as the query filter
     * and as the map key read back.
     */
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    private static final String KEY_PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String KEY_NUMBER = "number";
    private static final String CLOUD = "cloud";
    private static final String APP = "app";

    /**
     * Button clicks for push and operate reach click(). The hyperlink listener on the entry grid
     * sends clicks on the operate column to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 点击事件
        this.addClickListeners("push", "operate");
        // The entry grid holds one row per file to push; gotoDiff and closedCallBack read its
        // first selected row.
        AbstractGrid grid = getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // These three values are only copied into header fields for display; the push itself reads
        // its repository settings again from the custom parameters.
        String giturl = (String) formShowParameter.getCustomParam("giturl");
        String gitbranch = (String) formShowParameter.getCustomParam("gitbranch");
        String gitRepository = (String) formShowParameter.getCustomParam("gitrepository");

        getModel().setValue("giturl", giturl);
        getModel().setValue("gitbranch", gitbranch);
        getModel().setValue("gitrepository", gitRepository);

        // filearr is a JSON array of objects, each with a filepath and a type such as DELETE.
        String fileString = (String) formShowParameter.getCustomParam("filearr");

        JSONArray arr = JSONArray.parseArray(fileString);
        fileString = fileString.substring(1, fileString.length() - 1);

        // 批量新增分录
        getModel().batchCreateNewEntryRow("entryentity", arr.size());
        // Rows are created in one batch first, so row i here matches the i-th element of the
        // array.
        for (int i = 0; i < arr.size(); i++) {
            JSONObject fileObj = arr.getJSONObject(i);
            String filePath = fileObj.getString("filepath");
            String type = fileObj.getString("type");
            // The display name is the last path segment, e.g. "src/meta/demo.dym" gives
            // "demo.dym".
            String[] spl = filePath.split("/");
            getModel().setValue("filename", spl[spl.length - 1], i);
            getModel().setValue("action", type, i);
            getModel().setValue("path", filePath, i);
            // Deleted files are marked saved, so beforePush skips them and they get no status or
            // compare link.
            if ("DELETE".equals(type)) {
                getModel().setValue("issave", Boolean.TRUE, i);
            } else {
                getModel().setValue("status", ResManager.loadKDString("未比较", "GITPushPlugin_0", "bos-devportal-plugin", new Object[0]), i);
                getModel().setValue("operate", ResManager.loadKDString("比较", "GITPushPlugin_1", "bos-devportal-plugin", new Object[0]), i);
            }
        }

        // 打开本地工程，打开失败时记录日志
        Git git = null;
        // The local project is opened and closed again at once; a failure to open it is only
        // logged and does not stop the form.
        String projectURL = (String) formShowParameter.getCustomParam("projecturl");
        try {
            git = Git.open(new File(projectURL));
        } catch (Exception e1) {
            logger.error("GITPushPlugin_afterCreateNewData：" + e1.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the diff form's callback is handled, and its return data is the saved flag as text,
        // "true" or "false".
        if (e.getReturnData() != null && "diffCloseCallBack".equals(e.getActionId())) {
            boolean isSave = Boolean.parseBoolean(e.getReturnData().toString());
            EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
            // The result is written to the first selected row, which is the row gotoDiff opened
            // the diff for while it stays selected.
            int row = grid.getSelectRows()[0];
            // 如果已保存，文件状态为"已保存"
            if (isSave) {
                getModel().setValue("status", ResManager.loadKDString("已保存", "GITPushPlugin_2", "bos-devportal-plugin", new Object[0]), row);
                getModel().setValue("issave", Boolean.TRUE, row);
            } else {
                getModel().setValue("status", ResManager.loadKDString("未保存", "GITPushPlugin_3", "bos-devportal-plugin", new Object[0]), row);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("pushConfirmCallBack".equals(e.getCallBackId())) {
            // 选择"是"
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // beforePush fills this set with every row's path, including deleted ones, and
                // push then receives it.
                Set<String> pushFiles = new HashSet<>();
                // A null result means no file update failed; otherwise the collected error text
                // replaces the success message.
                String beforePushMsg = beforePush(pushFiles);

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String personalGitRepository = (String) formShowParameter.getCustomParam(KEY_PERSONALGITREPOSITORY);
                String userName = (String) formShowParameter.getCustomParam("username");
                String passWord = (String) formShowParameter.getCustomParam("password");
                String gitBranch = (String) formShowParameter.getCustomParam("gitbranch");
                String gitRootpath = (String) formShowParameter.getCustomParam("gitrootpath");
                String bizAppId = (String) formShowParameter.getCustomParam("bizappid");

                String successMsg = ResManager.loadKDString("推送成功。", "GITPushPlugin_4", "bos-devportal-plugin", new Object[0]);
                String failMsg = ResManager.loadKDString("推送失败：", "GITPushPlugin_5", "bos-devportal-plugin", new Object[0]);
                // Pulling first brings in remote changes so the push that follows is based on the
                // current remote branch. An IOException or GitAPIException from either call is
                // shown after the fail prefix.
                try {
                    // 推送前先拉取远程更新
                    GITCodeHostingServiceImpl.pull(personalGitRepository, gitBranch, gitRootpath, userName, passWord);
                    // 推送
                    String result = GITCodeHostingServiceImpl.push(bizAppId, personalGitRepository, gitBranch, gitRootpath, userName, passWord, pushFiles);
                    // push reports success with the literal "success"; any other returned text is
                    // treated as the failure reason.
                    if ("success".equals(result)) {
                        this.getView().showMessage(beforePushMsg != null ? beforePushMsg : successMsg);
                    } else {
                        this.getView().showMessage(failMsg + result);
                    }
                } catch (IOException ioException) {
                    this.getView().showMessage(failMsg + ioException.getMessage());
                } catch (GitAPIException gitAPIException) {
                    this.getView().showMessage(failMsg + gitAPIException.getMessage());
                }
                // The form closes after any of the messages above, so the user goes back to the
                // opener.
                this.getView().close();
            }
        }
    }

    /**
     * 自动更新未保存的文件到本地工程
     * @return 报错信息
     */
    private String beforePush(Set<String> pushFiles) {
        // The row count is read once and passed to getNumberAndIdPair, so both loops walk the same
        // rows.
        int size = getModel().getEntryEntity("entryentity").size();
        Map<String, String> numberIdMap = this.getNumberAndIdPair(size, pushFiles);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String personalGitRepository = (String) formShowParameter.getCustomParam(KEY_PERSONALGITREPOSITORY);

        // The message starts with a "push succeeded, with problems" prefix. Each failure's message
        // is appended with no separator, and it is returned only when flag is set.
        StringBuilder exceptionMsg = new StringBuilder(ResManager.loadKDString("推送成功，存在问题", "GITPushPlugin_8", "bos-devportal-plugin", new Object[0])).append(":");
        boolean flag = false;
        for (int i = 0; i < size; i++) {
            pushFiles.add(getModel().getValue("path", i).toString());
            // Rows already saved in the diff form, or marked DELETE, are skipped. Only unsaved
            // rows are read from the personal repository and written to the local project.
            boolean isSave = Boolean.parseBoolean(getModel().getValue("issave", i).toString());
            if (!isSave) {
                String filePath = (String) getModel().getValue("path", i);
                String fileName = (String) getModel().getValue("filename", i);

                // 分析要更新的文件内容，然后更新到本地
                String content = null;
                String type = null;
                // The order of tests decides the type. A name ending in "ks" is a script even if
                // it also contains "dym", and "dym" anywhere else in the name makes it a page.
                if (fileName.endsWith("ks")) {
                    type = "script";
                    content = GitOperationUtil.getScriptFile(personalGitRepository + File.separator + filePath);
                    // The number is the text before the first dot, e.g. "demo.ks" gives "demo".
                    // Without a matching record the file is skipped with no error.
                    String id = numberIdMap.get(fileName.split("\\.")[0]);
                    if (id != null) {
                        try {
                            GitOperationUtil.updateFileToLocal(type, id, content);
                        } catch (Exception e) {
                            exceptionMsg.append(e.getMessage());
                            flag = true;
                        }
                    }
                } else if (fileName.contains("dym")) {
                    type = "page";
                    content = GitOperationUtil.getPageFile(personalGitRepository + File.separator + filePath);
                    String id = numberIdMap.get(fileName.split("\\.")[0]);
                    if (id != null) {
                        try {
                            GitOperationUtil.updateFileToLocal(type, id, content);
                        } catch (Exception e) {
                            exceptionMsg.append(e.getMessage());
                            flag = true;
                        }
                    }
                } else if (fileName.endsWith("cr") || fileName.endsWith("crx")) {
                    // BOTP files are updated with a null id, so no number lookup is needed for
                    // them. Names matching none of the branches are pushed without a local update.
                    type = "botp_cr";
                    // 获取文件内容
                    content = GitOperationUtil.getPageFile(personalGitRepository + File.separator + filePath);
                    try {
                        GitOperationUtil.updateFileToLocal(type, null, content);
                    } catch (Exception e) {
                        exceptionMsg.append(e.getMessage());
                        flag = true;
                    }
                } else if (fileName.endsWith("wb") || fileName.endsWith("wbx")) {
                    type = "botp_wb";
                    // 获取文件内容
                    content = GitOperationUtil.getPageFile(personalGitRepository + File.separator + filePath);
                    try {
                        GitOperationUtil.updateFileToLocal(type, null, content);
                    } catch (Exception e) {
                        exceptionMsg.append(e.getMessage());
                        flag = true;
                    }
                } else if (fileName.endsWith("bur") || fileName.endsWith("burx")) {
                    type = "botp_bur";
                    // 获取文件内容
                    content = GitOperationUtil.getPageFile(personalGitRepository + File.separator + filePath);
                    try {
                        GitOperationUtil.updateFileToLocal(type, null, content);
                    } catch (Exception e) {
                        exceptionMsg.append(e.getMessage());
                        flag = true;
                    }
                }
            }
        }
        // Failures do not stop the loop: every unsaved file is tried, and the push goes ahead
        // afterwards.
        if (flag) {
            return exceptionMsg.toString();
        } else {
            return null;
        }
    }

    /**
     * 获取脚本文件和表单文件的编码和id映射关系
     * @param size 分录大小
     * @param pushFiles 推送文件名称
     * @return 映射关系表
     */
    private Map<String, String> getNumberAndIdPair(int size, Set<String> pushFiles) {
        // Only unsaved rows need ids, so numbers are gathered per type and each type is loaded in
        // one query rather than one per file.
        Set<String> scriptNumberSet = new HashSet<>();
        Set<String> pageNumberSet = new HashSet<>();
        for (int i = 0; i < size; i++) {
            // Paths are added here as well as in beforePush. Because pushFiles is a set, each path
            // ends up in it once.
            pushFiles.add(getModel().getValue("path", i).toString());
            boolean isSave = Boolean.parseBoolean(getModel().getValue("issave", i).toString());
            if (!isSave) {
                String fileName = (String) getModel().getValue("filename", i);
                if (fileName.endsWith("ks")) {
                    String scriptNumber = fileName.split("\\.")[0];
                    scriptNumberSet.add(scriptNumber);
                } else if (fileName.contains("dym")) {
                    String pageNumber = fileName.split("\\.")[0];
                    pageNumberSet.add(pageNumber);
                }
            }
        }
        // Script and page numbers share one map. If a script number equals a page number, the page
        // id loaded second overwrites the script id.
        Map<String, String> numberIdMap = new HashMap<>();
        if (!scriptNumberSet.isEmpty()) {
            // An empty set skips the query entirely, so a push with no unsaved scripts does no
            // script lookup.
            QFilter qFilter = new QFilter(TXT_SCRIPTNUMBER, "in", scriptNumberSet);
            DynamicObject[] scriptDym = BusinessDataServiceHelper.load("ide_pluginscript", "ID,bizappid," + TXT_SCRIPTNUMBER, new QFilter[]{qFilter});
            for (DynamicObject dym : scriptDym) {
                numberIdMap.put(dym.getString(TXT_SCRIPTNUMBER), dym.getString("ID"));
            }
        }
        if (!pageNumberSet.isEmpty()) {
            QFilter qFilter = new QFilter(KEY_NUMBER, "in", pageNumberSet);
            DynamicObject[] pageDym = BusinessDataServiceHelper.load("bos_formmeta", "ID,bizappid," + KEY_NUMBER, new QFilter[]{qFilter});
            for (DynamicObject dym : pageDym) {
                numberIdMap.put(dym.getString(KEY_NUMBER), dym.getString("ID"));
            }
        }
        return numberIdMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys are lowercased before matching, so the case labels must stay lowercase.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "operate":
                this.gotoDiff();
                break;
            case "push":
                // The Yes/No answer comes back through confirmCallBack under the id
                // pushConfirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("所有文件将推送到远程仓，是否继续推送？", "GITPushPlugin_6", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("pushConfirmCallBack"));
                break;
        }
    }

    /**
     * Opens the compare form for the selected row. It passes the repository paths, the saved flag,
     * the file path, a type and, when a record is found, its id and business app id.
     */
    private void gotoDiff() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter parameter = new FormShowParameter();
        // 跳转到文件比较页面
        parameter.setFormId("bos_devp_gitdiff");
        // A fresh page id lets each compare open as a new page instance.
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.setCustomParam("projecturl", formShowParameter.getCustomParam("projecturl"));
        parameter.setCustomParam("gitrepository", formShowParameter.getCustomParam("gitrepository"));
        parameter.setCustomParam(KEY_PERSONALGITREPOSITORY, formShowParameter.getCustomParam(KEY_PERSONALGITREPOSITORY));
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        int row = grid.getSelectRows()[0];
        parameter.setCustomParam("issave", getModel().getValue("issave", row));

        String fileName = (String) getModel().getValue("filename", row);
        String[] split = fileName.trim().split("\\.");
        // Cloud and app files are recognised by the last dot segment, e.g. "demo.cld" has "cld" as
        // its last segment. These tests only apply when the name is neither a script nor a page.
        boolean isCloud = split[split.length - 1].contains("cld");
        boolean isApp = split[split.length - 1].contains("app");

        String type = null;
        DynamicObject dym = null;
        if (fileName.endsWith("ks")) {
            // 脚本插件
            String scriptName = fileName.split("\\.")[0];
            QFilter qFilter = new QFilter("txt_scriptnumber", "=", scriptName);
            dym = BusinessDataServiceHelper.loadSingle("ide_pluginscript", "ID,bizappid", new QFilter[]{qFilter});
            type = "script";
        } else if (fileName.contains("dym")) {
            // 表单元数据
            String pageName = fileName.split("\\.")[0];
            QFilter qFilter = new QFilter("number", "=", pageName);
            dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "ID,bizappid", new QFilter[]{qFilter});
            type = "page";
        } else if (isCloud) {
            // 开发云
            type = CLOUD;
        } else if (isApp) {
            // 应用
            String appNumber = fileName.split("\\.")[0];
            QFilter qFilter = new QFilter("number", "=", appNumber);
            dym = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "ID,bizappid" , new QFilter[]{qFilter});
            type = APP;
        }

        // 获取对象的ID 和 AppId
        if (dym != null) {
            // For an app the bizappid is read from the record's own id, because the app record is
            // itself the business app.
            String id = dym.getString("ID");
            String bizAppId = null;
            if (StringUtils.equals(APP, type)) {
                bizAppId = dym.getString("id");
            } else {
                bizAppId = dym.getString("bizappid");
            }

            parameter.setCustomParam("id", id);
            parameter.setCustomParam("bizappid", bizAppId);
        }
        // A cloud file, or a name that matches no branch, still opens the compare form, with a
        // null id; an unmatched name also gets a null type.
        parameter.setCustomParam("filepath", getModel().getValue("path", row));
        parameter.setCustomParam("type", type);
        parameter.setCaption(ResManager.loadKDString("文件比较", "GITPushPlugin_7", "bos-devportal-plugin", new Object[0]));
        OpenStyle style = new OpenStyle();
        StyleCss cssStyle = new StyleCss();
        cssStyle.setHeight("760");
        cssStyle.setWidth("1200");
        style.setInlineStyleCss(cssStyle);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        // When the compare form closes, closedCallBack receives its saved flag under the id
        // diffCloseCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "diffCloseCallBack"));

        this.getView().showForm(parameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only the operate column's link is acted on; a link in any other column does nothing.
        String key = e.getFieldName();
        switch (key) {
            case "operate":
                this.gotoDiff();
                break;
        }
    }

}
