/*
 * Mutable bean with no comparison logic. It carries the two sides of a file comparison and where
 * the file sits, with every field null until set.
 */
package kd.bos.devportal.business.git;

/**
 * 文件比较上下文：比较的两个版本（提交id与内容）及文件所在的仓库位置。
 */
public class GitDiffContext {
    private String gitRootPath;
    private String personalGitRepository;
    private String fileName;
    private String filePath;
    /**
     * The old and new commits pair with oldContent and newContent by prefix, so the two sides must
     * be filled consistently.
     */
    private String oldCommit;
    private String newCommit;
    private String oldContent;
    private String newContent;

    public String getGitRootPath() { return gitRootPath; }
    public void setGitRootPath(String gitRootPath) { this.gitRootPath = gitRootPath; }
    public String getPersonalGitRepository() { return personalGitRepository; }
    public void setPersonalGitRepository(String personalGitRepository) { this.personalGitRepository = personalGitRepository; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getOldCommit() { return oldCommit; }
    public void setOldCommit(String oldCommit) { this.oldCommit = oldCommit; }
    public String getNewCommit() { return newCommit; }
    public void setNewCommit(String newCommit) { this.newCommit = newCommit; }
    public String getOldContent() { return oldContent; }
    public void setOldContent(String oldContent) { this.oldContent = oldContent; }
    public String getNewContent() { return newContent; }
    public void setNewContent(String newContent) { this.newContent = newContent; }
}
