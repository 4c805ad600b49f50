/*
 * Answers two single-record lookups and builds a cloud/app tree by querying the form metadata, app
 * and cloud entities through QueryServiceHelper. Each lookup returns null when no record matches.
 * The tree builder reads the clouds, then for each cloud its apps under the requested filters, and
 * tags each node's data as root, cloud or app.
 */
package kd.bos.devportal.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务应用服务的实现，读表单元数据(bos_formmeta)、应用(bos_devportal_bizapp)和云(bos_devportal_bizcloud)。
 */
public class BizAppServiceImpl implements BizAppService {

    private static final String FORM_META = "bos_formmeta";
    private static final String BIZ_APP = "bos_devportal_bizapp";
    private static final String BIZ_CLOUD = "bos_devportal_bizcloud";

    @Override
    public String getAppIdByFormNum(String formNum) {
        // Unlike the app lookup below, there is no blank check here; the number is put straight
        // into the filter.
        DynamicObject form = QueryServiceHelper.queryOne(FORM_META, "bizappid", new QFilter[] {new QFilter("number", "=", formNum)});
        return form == null ? null : form.getString("bizappid");
    }

    @Override
    public String getAppNumberByAppId(String appId) {
        // A blank id returns null before any query runs.
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne(BIZ_APP, "number", new QFilter[] {new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("number");
    }

    @Override
    public Object getSubsysTree(String cloudId, String appId, String isv, String level, boolean includeEmptyCloud,
            boolean onlyDeployed, boolean onlyExtended) {
        TreeNode root = new TreeNode("", "0", "");
        root.setData("root");
        // A blank cloudId leaves the filter null instead of limiting the query to one cloud id.
        QFilter cloudFilter = StringUtils.isBlank(cloudId) ? null : new QFilter("id", "=", cloudId);
        for (DynamicObject cloud : QueryServiceHelper.query(BIZ_CLOUD, "id,name", new QFilter[] {cloudFilter})) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            cloudNode.setData("cloud");
            boolean hasApp = false;
            // Apps are queried when the tree goes down to apps, or when empty clouds must be left
            // out and so their apps must be counted; with level cloud and includeEmptyCloud true
            // no app query runs.
            if ("app".equalsIgnoreCase(level) || !includeEmptyCloud) {
                QFilter appFilter = new QFilter("bizcloud", "=", cloud.getPkValue());
                if (StringUtils.isNotBlank(appId)) {
                    appFilter.and(new QFilter("id", "=", appId));
                }
                if (StringUtils.isNotBlank(isv)) {
                    appFilter.and(new QFilter("isv", "=", isv));
                }
                if (onlyDeployed) {
                    appFilter.and(new QFilter("deploystatus", "=", "2"));
                }
                if (onlyExtended) {
                    appFilter.and(new QFilter("type", "=", "1"));
                }
                for (DynamicObject app : QueryServiceHelper.query(BIZ_APP, "id,name", new QFilter[] {appFilter})) {
                    hasApp = true;
                    // At any other level the loop only records that the cloud has a matching app.
                    if ("app".equalsIgnoreCase(level)) {
                        TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                        appNode.setData("app");
                        cloudNode.addChild(appNode);
                    }
                }
            }
            // With includeEmptyCloud false and level cloud, a cloud with one matching app is added
            // without children, and one with none is left out.
            if (includeEmptyCloud || hasApp) {
                root.addChild(cloudNode);
            }
        }
        return root;
    }
}
