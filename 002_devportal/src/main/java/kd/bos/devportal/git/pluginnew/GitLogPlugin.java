/*
 * Shows the full commit log when the form opens and narrows it when the search button is clicked,
 * reusing GitBaseLogPlugin's grid, cache and click handling. The search builds a commit-time
 * filter from the date range and an author filter from searchauthor, and combines them with and
 * when both are set.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitRevFilter;
import kd.bos.form.control.Control;

public class GitLogPlugin extends GitBaseLogPlugin {
    public static final String BTN_SEARCH = "search";
    public static final String DATE_RANGE_FIELD_START_DATE = "daterangefield_startdate";
    public static final String DATE_RANGE_FIELD_END_DATE = "daterangefield_enddate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SEARCH);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.showLog();
    }

    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        if (BTN_SEARCH.equals(control.getKey())) {
            Date startDate = (Date) this.getModel().getValue(DATE_RANGE_FIELD_START_DATE);
            Date endDate = (Date) this.getModel().getValue(DATE_RANGE_FIELD_END_DATE);
            // The date filter is built only when both dates are set, and the author filter only
            // for a non-blank author.
            GitRevFilter betweenFilter = null, authorMatchFilter = null;
            if (startDate != null && endDate != null) {
                betweenFilter = GitRevFilter.commitTimebetween(startDate, endDate);
            }
            String searchauthor = (String) this.getModel().getValue("searchauthor");
            if (StringUtils.isNotBlank(searchauthor)) {
                authorMatchFilter = GitRevFilter.authorMatch(searchauthor);
            }
            // With neither filter set, the click leaves the grid unchanged instead of reloading
            // the full log.
            if (betweenFilter != null && authorMatchFilter != null) {
                this.showLog(GitRevFilter.and(new GitRevFilter[]{betweenFilter, authorMatchFilter}));
            } else if (betweenFilter != null) {
                this.showLog(betweenFilter);
            } else if (authorMatchFilter != null) {
                this.showLog(authorMatchFilter);
            }
        }
    }
}
