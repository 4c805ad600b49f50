/*
 * Loads the svnmanage record holding an app's Git settings, always filtered by app id and by a
 * managetype of git, and by business unit when one is given. getSetting tries up to three queries
 * from narrow to broad and returns the first hit. isNewGitOperate reads a system property.
 */
package kd.bos.devportal.business.git;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Git设置（svnmanage中managetype为git的记录）的读取。
 */
public class GitSettingDao {
    private static final String ENTITY = "svnmanage";
    private static final String FIELDS = "id,bizappid,bizunitid,giturl,gitrepository,gitbranch,gitrootpath,gitusername,managetype";

    /**
     * 取应用（及业务单元）的Git设置：先取该Git用户的设置，没有时取不分用户的设置。
     */
    public DynamicObject getSetting(String bizAppId, String bizUnitId, String userName) {
        DynamicObject setting = null;
        // The order is this Git user's record, then a record whose gitusername is empty, then any
        // git record of the app; a blank user name skips the first step.
        if (StringUtils.isNotBlank(userName)) {
            setting = load(bizAppId, bizUnitId, new QFilter("gitusername", "=", userName));
        }
        if (setting == null) {
            setting = load(bizAppId, bizUnitId, new QFilter("gitusername", "=", ""));
        }
        if (setting == null) {
            setting = load(bizAppId, bizUnitId, null);
        }
        return setting;
    }

    private DynamicObject load(String bizAppId, String bizUnitId, QFilter userFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizappid", "=", bizAppId));
        filters.add(new QFilter("managetype", "=", "git"));
        // A blank unit id leaves the unit out of the filter, so records of any unit match.
        if (StringUtils.isNotBlank(bizUnitId)) {
            filters.add(new QFilter("bizunitid", "=", bizUnitId));
        }
        if (userFilter != null) {
            filters.add(userFilter);
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 是否使用新的Git操作方式（提交、推送、拉取等在独立页面中完成），默认是。
     */
    public boolean isNewGitOperate() {
        // Only the value false, in any letter case, turns it off; an unset or any other value
        // means on.
        return !"false".equalsIgnoreCase(System.getProperty("devportal.git.newoperate", "true"));
    }
}
