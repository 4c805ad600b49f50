/*
 * Copies a JGit RevCommit's id, short and full messages, author name and commit time once, at
 * construction. After that it no longer needs the RevCommit.
 */
package kd.bos.devportal.business.git;

import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * 一条提交日志。
 */
public class GitCommit {
    private final String name;
    private final String shortMessage;
    private final String fullMessage;
    private final String authorName;
    private final Date commitDateTime;

    public GitCommit(RevCommit commit) {
        this.name = commit.getName();
        this.shortMessage = commit.getShortMessage();
        this.fullMessage = commit.getFullMessage();
        this.authorName = commit.getAuthorIdent().getName();
        // getCommitTime is in seconds since the epoch. Multiplying by 1000L in long arithmetic
        // gives milliseconds without int overflow: 1,700,000,000 s becomes 1,700,000,000,000 ms.
        this.commitDateTime = new Date(commit.getCommitTime() * 1000L);
    }

    public String getName() { return name; }
    public String getShortMessage() { return shortMessage; }
    public String getAuthorName() { return authorName; }
    public Date getCommitDateTime() { return commitDateTime; }

    /** 完整提交说明，附提交人与时间。 */
    public String getFormatFullMessage() {
        // %tF prints the date as yyyy-MM-dd and %<tT reuses the same argument for HH:mm:ss. %n is
        // the platform line separator, and the full message follows one blank line. The full
        // message is readable only through this method.
        return String.format("commit %s%nAuthor: %s%nDate: %tF %<tT%n%n%s", name, authorName, commitDateTime, fullMessage);
    }
}
