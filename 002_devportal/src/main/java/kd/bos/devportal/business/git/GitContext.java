/*
 * Mutable bean with no logic: every String starts null and every boolean starts false until set.
 * Callers fill only the fields their operation needs; nothing here checks which ones are set.
 */
package kd.bos.devportal.business.git;

/**
 * Git操作上下文：一次Git操作（提交、推送、拉取、还原、日志、删除）所需的应用、用户与仓库信息，
 * 以JSON在页面之间传递。
 */
public class GitContext {
    /**
     * The app and business unit the operation works on.
     */
    private String bizAppId;
    private String bizUnitId;
    private String operateKey;
    private String id;
    private String type;
    /**
     * User, password and session are plain String fields returned exactly as set.
     */
    private String sessionId;
    private String userName;
    private String passWord;
    /**
     * Remote URL, repository, branch, the local root path and the personal repository name
     * together locate the working copy.
     */
    private String gitUrl;
    private String gitRepository;
    private String gitBranch;
    private String gitRootPath;
    private String personalGitRepository;
    /**
     * The getter is named getPullUpdate rather than isPullUpdate. It still pairs with
     * setPullUpdate as one bean property, pullUpdate.
     */
    private boolean pullUpdate;
    private boolean exportToLocal;
    /**
     * The id to delete and the outcome of that delete travel together in the same context.
     */
    private String deleteId;
    private boolean deleteResult;

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getBizUnitId() { return bizUnitId; }
    public void setBizUnitId(String bizUnitId) { this.bizUnitId = bizUnitId; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassWord() { return passWord; }
    public void setPassWord(String passWord) { this.passWord = passWord; }
    public String getGitUrl() { return gitUrl; }
    public void setGitUrl(String gitUrl) { this.gitUrl = gitUrl; }
    public String getGitRepository() { return gitRepository; }
    public void setGitRepository(String gitRepository) { this.gitRepository = gitRepository; }
    public String getGitBranch() { return gitBranch; }
    public void setGitBranch(String gitBranch) { this.gitBranch = gitBranch; }
    public String getGitRootPath() { return gitRootPath; }
    public void setGitRootPath(String gitRootPath) { this.gitRootPath = gitRootPath; }
    public String getPersonalGitRepository() { return personalGitRepository; }
    public void setPersonalGitRepository(String personalGitRepository) { this.personalGitRepository = personalGitRepository; }
    public boolean getPullUpdate() { return pullUpdate; }
    public void setPullUpdate(boolean pullUpdate) { this.pullUpdate = pullUpdate; }
    public boolean isExportToLocal() { return exportToLocal; }
    public void setExportToLocal(boolean exportToLocal) { this.exportToLocal = exportToLocal; }
    public String getDeleteId() { return deleteId; }
    public void setDeleteId(String deleteId) { this.deleteId = deleteId; }
    public boolean isDeleteResult() { return deleteResult; }
    public void setDeleteResult(boolean deleteResult) { this.deleteResult = deleteResult; }
}
