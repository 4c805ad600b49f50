/*
 * Wraps a JGit RevFilter so that callers of showLog can build commit filters without handling JGit
 * types; instances come only from the static factories and never change.
 */
package kd.bos.devportal.business.git;

import java.util.Date;

import org.eclipse.jgit.revwalk.filter.AndRevFilter;
import org.eclipse.jgit.revwalk.filter.AuthorRevFilter;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * 提交日志过滤条件。
 */
public class GitRevFilter {
    private final RevFilter filter;

    private GitRevFilter(RevFilter filter) { this.filter = filter; }

    public RevFilter getRevFilter() { return filter; }

    /** 提交时间在两个日期之间。 */
    public static GitRevFilter commitTimebetween(Date start, Date end) {
        return new GitRevFilter(CommitTimeRevFilter.between(start, end));
    }

    /** 提交人匹配。 */
    public static GitRevFilter authorMatch(String author) {
        return new GitRevFilter(AuthorRevFilter.create(author));
    }

    /** 同时满足全部条件。 */
    public static GitRevFilter and(GitRevFilter[] filters) {
        // Each wrapper's inner filter is unwrapped for AndRevFilter, so a commit passes only if
        // all of them accept it; AndRevFilter.create requires at least two filters.
        RevFilter[] all = new RevFilter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            all[i] = filters[i].filter;
        }
        return new GitRevFilter(AndRevFilter.create(all));
    }
}
