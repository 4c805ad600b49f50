/*
 * Mutable bean for one file's change in a commit, with every field null until set and no checks
 * between the change type and the fields filled.
 */
package kd.bos.devportal.business.git;

/**
 * 一次提交中某个文件的变更：变更类型、变更前后的提交id与内容。
 */
public class GitDiffEntry {
    /**
     * The constants are declared in this order. ordinal() follows it, so inserting a constant in
     * the middle shifts the ordinals of those after it.
     */
    public enum ChangeType { ADD, MODIFY, DELETE, RENAME, COPY }

    private ChangeType changeType;
    private String oldCommitId;
    private String newCommitId;
    private String oldContent;
    private String newContent;

    public ChangeType getChangeType() { return changeType; }
    public void setChangeType(ChangeType changeType) { this.changeType = changeType; }
    public String getOldCommitId() { return oldCommitId; }
    public void setOldCommitId(String oldCommitId) { this.oldCommitId = oldCommitId; }
    public String getNewCommitId() { return newCommitId; }
    public void setNewCommitId(String newCommitId) { this.newCommitId = newCommitId; }
    public String getOldContent() { return oldContent; }
    public void setOldContent(String oldContent) { this.oldContent = oldContent; }
    public String getNewContent() { return newContent; }
    public void setNewContent(String newContent) { this.newContent = newContent; }
}
