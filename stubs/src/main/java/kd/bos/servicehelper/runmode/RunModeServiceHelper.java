// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

/** The run mode's black lists of apps and clouds; the stand-in lists none. */
public class RunModeServiceHelper {
    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String idField) { return filters; }
    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String idField) { return filters; }
}
