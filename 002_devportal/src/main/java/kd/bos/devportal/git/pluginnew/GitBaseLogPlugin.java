/*
 * Lists the commits of a personal Git repository under a root path in a log grid, shows a selected
 * commit's full message and changed files, and opens a modal metadata comparison for a clicked
 * file. The showLog variants read the repository and root path from the form's custom parameters,
 * fetch commits through GitOperationUtils and hand them to setLogEntry. setLogEntry fills the grid
 * and caches each commit's message and changed paths in the page cache under its eight-character
 * short name. Row clicks read that cache back, and hyperlink clicks use the selected commit's
 * short name to fetch the diff, so setLogEntry must run before either.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitCommit;
import kd.bos.devportal.business.git.GitDiffEntry;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitRevFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Git基础日志查询插件
 */
public class GitBaseLogPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(GitBaseLogPlugin.class);

    private static final String GITROOTPATH = "gitrootpath";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String GITOPERATETYPE = "gitoperatetype";
    /**
     * Public so other code can refer to this custom parameter key, which holds the id of the page
     * or script whose history is filtered; setLogEntry reads it together with the operate type.
     */
    public static final String GITOPERATEID = "gitoperateid";

    private static final String LOG_ENTRY = "logentry";
    private static final String FILE_PATH_ENTRY = "filepathentry";
    private static final String TXT_DESC = "txtdesc";
    private static final String TXT_AUTHOR = "txtauthor";
    private static final String TXT_COMMIT_DATE = "txtcommitdate";
    private static final String TXT_NAME = "txtname";
    /**
     * Appended to a commit's short name to form the page cache key of its JSON list of changed
     * paths, keeping it apart from the message stored under the bare short name.
     */
    private static final String CACHE_PATH_PREFIX = ".path";
    private static final String M_TXT_DETAIL = "mtxtdetail";
    private static final String TXT_PATH = "txtpath";
    /**
     * Custom parameter keys of the comparison form: showMerge passes the commit's old content
     * under lastDym and its new content under baseDym.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String PAGE = "page";
    private static final String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";

    @Override
    public void registerListener(final EventObject e) {
        // Both grids report row clicks to entryRowClick, but only the file path grid's hyperlinks
        // are routed to hyperLinkClick.
        final EntryGrid logEntryGrid = (EntryGrid) this.getControl(LOG_ENTRY);
        logEntryGrid.addRowClickListener(this);

        final EntryGrid filePathEntry = (EntryGrid) this.getControl(FILE_PATH_ENTRY);
        filePathEntry.addRowClickListener(this);
        filePathEntry.addHyperClickListener(this);
    }

    /**
     * Shows the unfiltered log; because the null filter still goes through showLog(GitRevFilter),
     * setLogEntry runs with page and script filtering on.
     */
    protected void showLog() {
        this.showLog(null);
    }

    protected void showLog(GitRevFilter gitRevFilter) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String gitRootPathParam = (String) parameter.getCustomParam(GITROOTPATH);
        final String personalGitRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
        String gitRootPath = gitRootPathParam;
        // Backslashes in the root path become the platform separator, e.g. a\b becomes a/b on a
        // system that uses a slash.
        if (StringUtils.contains(gitRootPathParam, "\\")) {
            gitRootPath = StringUtils.replace(gitRootPathParam, "\\", File.separator);
        }

        List<GitCommit> gitCommits = new ArrayList<>();
        // A Git failure is only logged; the empty list is then passed on, so the grid is cleared
        // and left empty instead of the call aborting.
        try {
            if (gitRevFilter != null) {
                gitCommits = GitOperationUtils.showLog(personalGitRepository, gitRootPath, gitRevFilter);
            } else {
                gitCommits = GitOperationUtils.showLog(personalGitRepository, gitRootPath);
            }
        } catch (final GitAPIException e) {
            logger.error(e);
        }
        this.setLogEntry(personalGitRepository, gitRootPath, gitCommits, true);
    }

    /**
     * Fetches commits between since and HEAD, then passes isFilter false, so every returned commit
     * is listed without the page or script check.
     */
    protected void showLog(String since, String HEAD) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String gitRootPathParam = (String) parameter.getCustomParam(GITROOTPATH);
        final String personalGitRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
        String gitRootPath = gitRootPathParam;
        if (StringUtils.contains(gitRootPathParam, "\\")) {
            gitRootPath = StringUtils.replace(gitRootPathParam, "\\", File.separator);
        }
        List<GitCommit> gitCommits = new ArrayList<>();
        try {
            gitCommits = GitOperationUtils.showLog(personalGitRepository, gitRootPath, since, HEAD);
        } catch (final GitAPIException e) {
            logger.error(e);
        }
        this.setLogEntry(personalGitRepository, gitRootPath, gitCommits, false);
    }

    /**
     * Rebuilds the log grid. When isFilter is true and the type is page, a commit is kept only if
     * a changed file matches the page number looked up by the operate id. With type script, a
     * changed file must match the script's file name up to its first dot. For each kept commit it
     * writes description, author, date and short name to a new row, and caches the full message
     * and the JSON list of changed paths.
     */
    protected void setLogEntry(String personalGitRepository, String gitRootPath, List<GitCommit> gitCommits,
                               boolean isFilter) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String type = (String) parameter.getCustomParam(GITOPERATETYPE);
        final String gitoperateid = (String) parameter.getCustomParam(GITOPERATEID);
        // Stays empty unless the type is page; a blank number turns the page filter off below.
        String number = "";
        if (PAGE.equalsIgnoreCase(type)) {
            number = MetadataDao.getNumberById(gitoperateid);
        }
        // Cleared first so each search replaces the rows instead of appending to them.
        this.getModel().deleteEntryData(LOG_ENTRY);
        for (final GitCommit gitCommit : gitCommits) {
            final String commitName = gitCommit.getName();
            // Changed paths are fetched for every commit, including ones a filter then drops,
            // because both the filters and the cache need them.
            List<String> changedFilePaths = GitOperationUtils.getChangedFilePaths(personalGitRepository, gitRootPath, commitName);
            // 单据 页面传参 对应的实体业务对象 没有在此提交  退出
            if (isFilter && PAGE.equalsIgnoreCase(type) && StringUtils.isNotBlank(number)) {
                if (!this.isContainsCurrentFileNumber(changedFilePaths, number)) {
                    continue;
                }
            }
            // 传脚本
            if (isFilter && "script".equalsIgnoreCase(type)) {
                List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(new String[]{gitoperateid});
                // The script number is the first deploy file's name up to its first dot, e.g.
                // myscript.js gives myscript.
                String scriptNumber = scriptDeployFile.get(0).getFileName().split("\\.")[0];
                if (!this.isContainsCurrentFileNumber(changedFilePaths, scriptNumber)) {
                    continue;
                }
            }

            final int row = this.getModel().createNewEntryRow(LOG_ENTRY);
            this.getModel().setValue(TXT_DESC, gitCommit.getShortMessage(), row);
            this.getModel().setValue(TXT_AUTHOR, gitCommit.getAuthorName(), row);
            this.getModel().setValue(TXT_COMMIT_DATE, gitCommit.getCommitDateTime(), row);
            // The first eight characters of the commit name become both the shown id and the page
            // cache key that entryRowClick and hyperLinkClick read back.
            final String shortName = commitName.substring(0, 8);
            this.getModel().setValue(TXT_NAME, shortName, row);
            this.getPageCache().put(shortName, gitCommit.getFormatFullMessage());
            this.getPageCache().put(shortName + CACHE_PATH_PREFIX, SerializationUtils.toJsonString(changedFilePaths));
        }
    }

    //在跟踪的路径下的提交，在只筛选出当前单据的日志
    private boolean isContainsCurrentFileNumber(List<String> changedFilePaths, String number) {
        // Compares the number with each path's last slash segment cut at its first dot, so
        // app/bill_a.dymx and app/bill_a.zh_CN.dymx both match bill_a. Returns true on the first
        // match and false for an empty list.
        boolean flag = false;
        for (String path : changedFilePaths) {
            String[] split = path.split("/");
            String formNumber = split[split.length - 1];
            String removeSuffix = formNumber.split("\\.")[0];
            if (removeSuffix.equals(number)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void entryRowClick(final RowClickEvent evt) {
        final Control control = (Control) evt.getSource();
        // Negative row indexes are ignored before any cache lookup.
        if (evt.getRow() < 0) {
            return;
        }
        if (LOG_ENTRY.equals(control.getKey())) {
            // 此时需要显示日志详细信息和改动的文件
            // 显示日志详细信息
            final String shortName = (String) this.getModel().getValue(TXT_NAME, evt.getRow());
            // Reads the full message that setLogEntry cached under this row's short name.
            final String detail = this.getPageCache().get(shortName);
            this.getModel().setValue(M_TXT_DETAIL, detail);
            // 显示改动的文件
            final String changedFilePathStr = this.getPageCache().get(shortName + CACHE_PATH_PREFIX);
            final List<String> changedFilePaths = SerializationUtils.fromJsonStringToList(changedFilePathStr, String.class);
            this.getModel().deleteEntryData(FILE_PATH_ENTRY);
            // Guards against a null list; the file grid has already been cleared, so it stays
            // empty in that case.
            if (changedFilePaths != null) {
                for (final String changedFilePath : changedFilePaths) {
                    final int row = this.getModel().createNewEntryRow(FILE_PATH_ENTRY);
                    this.getModel().setValue(TXT_PATH, changedFilePath, row);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent evt) {
        final String fieldName = evt.getFieldName();
        if (TXT_PATH.equals(fieldName)) {
            final EntryGrid logGrid = (EntryGrid) this.getView().getControl(LOG_ENTRY);
            final int[] selectRows = logGrid.getSelectRows();//提交记录行
            // The commit comes from the first selected log row, and without a selection the click
            // does nothing.
            if (selectRows.length < 1) {
                return;
            }

            FormShowParameter parameter = this.getView().getFormShowParameter();
            final String personalGitRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
            final int rowIndex = evt.getRowIndex();
            // TXT_NAME holds only the eight-character short name, and that is what
            // getCommitDiffEntry receives as sha1.
            String sha1 = (String) this.getModel().getValue(TXT_NAME, selectRows[0]);//取commitId
            String filePath = (String) this.getModel().getValue(TXT_PATH, rowIndex);//取filePath
            GitDiffEntry commitDiffEntry = GitOperationUtils.getCommitDiffEntry(personalGitRepository, filePath, sha1);
            boolean showMerge = this.isShowMerge(filePath);
            // Both branches open the same comparison form. isNotShowTree is "false" only for a
            // .dym, .dymx, .app or .appx file whose old and new contents are both non-blank and
            // whose new content lacks PrintMetadata. For example, a .dym file with blank old
            // content gets "true".
            if (showMerge
                    &&  StringUtils.isNotBlank(commitDiffEntry.getOldContent())
                    && StringUtils.isNotBlank(commitDiffEntry.getNewContent())
                    && !commitDiffEntry.getNewContent().contains("PrintMetadata")
            ) {
                this.showMerge(commitDiffEntry, filePath,"false");
            }else{
                this.showMerge(commitDiffEntry, filePath,"true");
            }
        }
    }




    /**
     * Opens the comparison form modally with both commit ids, the tree flag and the file path;
     * setCustomParam adds the type, language and number parameters first.
     */
    private void showMerge(GitDiffEntry commitDiffEntry, String fileName,String isNotShowTree) {
        final String oldContent = commitDiffEntry.getOldContent();
        final String newContent = commitDiffEntry.getNewContent();

        final String oldCommitId = commitDiffEntry.getOldCommitId();
        final String newCommitId = commitDiffEntry.getNewCommitId();

        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        this.setCustomParam(fileName, parameter);

        parameter.setCustomParam("newCommitId", newCommitId);
        parameter.setCustomParam("oldCommitId", oldCommitId);
        parameter.setCustomParam("isNotShowTree",isNotShowTree);
        parameter.setCustomParam(LAST_DYM, oldContent);
        parameter.setCustomParam(BASE_DYM, newContent);
        parameter.setCustomParam("filePath", fileName);
        this.getView().showForm(parameter);
    }


    /**
     * True only when the name ends in one of the four metadata suffixes; a .dymx name does not end
     * in .dym, so each suffix is checked on its own.
     */
    private boolean isShowMerge(String fileName) {

        if (!fileName.endsWith(".dym")
                && !fileName.endsWith(".dymx")
                && !fileName.endsWith(".app")
                && !fileName.endsWith(".appx")
        ) {
            return false;
        }
        return true;
    }

    /**
     * Derives metaType, multiLang, localeId and number from the path. For app/bill.zh_CN.dymx it
     * sets metaType page, multiLang true, localeId zh_CN and number bill.zh_CN.dymx. The number
     * keeps the whole last segment including its suffix, and other suffixes get only the number.
     */
    private void setCustomParam(String fileName, FormShowParameter parameter) {
        if (fileName.endsWith(".dym") || fileName.endsWith(".dymx")) {
            parameter.setCustomParam("metaType", "page");
        } else if (fileName.endsWith(".app") || fileName.endsWith(".appx")) {
            parameter.setCustomParam("metaType", "app");
        }
        String[] split = fileName.split("/");
        String fileNumber = split[split.length - 1];

        if (fileName.endsWith(".dymx") || fileName.endsWith(".appx")) {
            parameter.setCustomParam("multiLang",
                    "true"
            );
            // localeId is the second dot-separated part, so the name is expected in the form
            // number.locale.suffix.
            String[] split1 = fileNumber.split("\\.");
            parameter.setCustomParam("localeId", split1[1]);
        }
        parameter.setCustomParam("number", fileNumber);
    }
}
