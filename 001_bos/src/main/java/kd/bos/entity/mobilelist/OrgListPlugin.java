/*
 * Drives a mobile organization picker: it builds a filtered organization tree, shows it one level
 * at a time, and sends each level to the "orglist" control as maps of id, name and flags. When the
 * page is created, it resolves the organization view from custom parameters or the "01" defaults
 * and stores it in the page cache. It then positions the tree at an optional initial organization
 * and sends either a placeholder node or the initial id with its ancestor path. Paging, back
 * presses, searches and selection conversion all go through the OrgMobileTree from getOrgTree,
 * which keeps its root node in the page cache between requests.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.OrgList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list of organizational structure extends the mobile framework class (adaptive PC and mobile terminal).
 */
public class OrgListPlugin extends AbstractBaseMobListPlugin {

    /**
     * ORG_FUNC_ID and ORG_VIEW_SCHEME_NUMBER are read as custom show-parameter names and also used
     * as page cache keys; ORG_VIEW_SCHEME_ID is only a cache key.
     */
    private static final String ORG_FUNC_ID = "orgFuncId";
    private static final String ORG_VIEW_SCHEME_ID = "orgViewSchemeId";
    private static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
    /**
     * The id of the orglist.
     */
    public final static String ORG_LIST = "orglist";
    /**
     * Key under which the list of child organization maps is sent to the client.
     */
    private final static String SUB_ORG = "orgs";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Listeners are only registered when the form actually contains the orglist control.
        OrgList orgList = (OrgList) this.getView().getControl(ORG_LIST);
        if (orgList != null) {
            orgList.addListSelectedListener(this);
            this.addClickListeners(ORG_LIST);
        }
    }

    @Override
    protected String getEntityNumber() {
        return "bos_org";
    }

    @Override
    public void afterCreateNewMobData(EventObject e) {
        // Get the id of the organization to position on initially
        long initOrgId = 0;
        // A blank or missing initOrgId leaves 0, which makes OrgMobileTree start from the view's
        // default root; a non-numeric value makes parseLong throw.
        Object initOrgIdParam = this.getView().getFormShowParameter().getCustomParam("initOrgId");
        if (StringUtils.isNotBlank(initOrgIdParam)) {
            initOrgId = Long.parseLong(initOrgIdParam.toString());
        }
        OrgMobileTree orgTree = this.getOrgTree();
        TreeNode rootNode = orgTree.initialize(initOrgId, this.getCacheOrgIdRange());
        Map<String, Object> dataMap = new HashMap<>(4);
        // A blank root id marks the placeholder node that OrgMobileTree builds when nothing is in
        // range, so the placeholder is bound as a one-entry list instead of a tree.
        if (StringUtils.isBlank(rootNode.getId())) {
            // Cannot find data
            List<Map<String, Object>> dataMapList = new ArrayList<>(1);
            dataMapList.add(this.convertToDataMap(rootNode));
            dataMap.put(SUB_ORG, dataMapList);
            this.bindData(dataMap, MobEventType.NONE);
        } else {
            dataMap.put("k", ORG_LIST);
            dataMap.put("initOrgId", rootNode.getId());
            // The ancestor path comes from the long number, e.g. "A!B!C" yields nodes A, B and C
            // ordered by level, so the client can show the path down to the initial organization.
            dataMap.put("initOrgHistory", this.convertToDataMapList(orgTree.queryParentNodeByNumber(rootNode.getLongNumber())));
            this.updateControlStates(dataMap, MobEventType.NONE);
        }
    }

    @Override
    protected Object backPressedData(Object param) {
        // Returns null when the param is blank, when the node is not in the cached tree, or when
        // it has no parent id (the root).
        if (StringUtils.isBlank(param)) {
            return null;
        }
        String parentId = null;
        TreeNode rootNode = this.getOrgTree().getRootNode();
        if (rootNode != null) {
            TreeNode treeNode = rootNode.getTreeNode(param.toString());
            if (treeNode != null && StringUtils.isNotBlank(treeNode.getParentid())) {
                parentId = treeNode.getParentid();
            }
        }
        return parentId;
    }

    @Override
    protected Object query(QFilter filter) {
        // Searches use orgId 0, so the whole view is listed flat and narrowed only by the given
        // filter; each result carries just id and name, without the tree flags.
        List<TreeNode> treeNodes = this.getOrgTree().query(0, filter);
        List<Map<String, Object>> dataList = new ArrayList<>(treeNodes.size());
        for (TreeNode treeNode : treeNodes) {
            Map<String, Object> dataMap = new HashMap<>(2);
            dataMap.put("id", treeNode.getId());
            dataMap.put("name", treeNode.getText());
            dataList.add(dataMap);
        }
        return dataList;
    }

    @Override
    protected Set<Long> cacheInitFilter() {
        // Restrict to the current organization view
        this.addFilter(new QFilter("structure.view", "=", this.getOrgViewId()));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Add custom filter
        Object customeQfilterParams = customParams.get("OrgEditCustomFilter");
        // The custom filter parameter is parsed by MobileListPluginUtils and added like the
        // built-in filters.
        this.addFilter(MobileListPluginUtils.analysisCustomParam(customeQfilterParams));
        // Add isLeaf filter
        if (Boolean.parseBoolean(customParams.getOrDefault("isOnlyDisplayOrgLeaves", Boolean.FALSE).toString())) {
            this.addFilter(new QFilter("structure.isleaf", "=", Boolean.TRUE));
        }
        // Whether to show frozen organizations
        if (!Boolean.parseBoolean(customParams.getOrDefault("isshowdisabled", Boolean.FALSE).toString())) {
            this.addFilter(new QFilter("structure.isfreeze", "=", Boolean.FALSE));
        }

        // All addFilter calls happen before cacheIdRange, which produces the returned id set.
        return this.cacheIdRange(false, "id");
    }

    @Override
    protected void bindData(Object param) {
        TreeNode rootTreeNode = this.getOrgTree().getRootNode();
        // The event type is HOME only when param equals the root id exactly; any other key,
        // including a blank one that getPageOrgData maps to the root, is sent as PAGE.
        this.bindData(this.getPageOrgData(param, rootTreeNode), Objects.equals(rootTreeNode.getId(), param) ? MobEventType.HOME : MobEventType.PAGE);
    }

    private void bindData(Map<String, Object> dataMap, MobEventType type) {
        // Wraps the page data under "data", with the control key under "k", for
        // updateControlStates.
        Map<String, Object> returnDataMap = new HashMap<>(2);
        returnDataMap.put("k", ORG_LIST);
        returnDataMap.put("data", dataMap);
        this.updateControlStates(returnDataMap, type);
    }

    /**
     * Get the bind data under the page
     */
    private Map<String, Object> getPageOrgData(Object selectKey, TreeNode rootTreeNode) {
        // Determine whether it is a home page
        if (StringUtils.isBlank(selectKey)) {
            // A blank key means the home page, so the root organization is shown.
            selectKey = rootTreeNode.getId();
        }
        // The key must be a numeric organization id here.
        long orgId = Long.parseLong(selectKey.toString());
        //The current organization of the master key information
        TreeNode treeNode = rootTreeNode.getTreeNode(selectKey.toString());
        Map<String, Object> currentDataMap = this.convertToDataMap(treeNode);

        boolean isRootOrg = Objects.equals(rootTreeNode.getId(), selectKey);
        if (isRootOrg) {
            // On the root page the root entry is also prepended to its own child list below, and
            // it is flagged as having no children there.
            currentDataMap.put("hc", Boolean.FALSE);
        }
        //Top -level layout section, plus some settings for the base function
        Map<String, Object> dataMap = new HashMap<>(16);
        // Config settings and the current organization's fields share the top level of the map, so
        // a clashing key from the organization overwrites the config key.
        dataMap.put("config", this.getConfig());
        dataMap.putAll(currentDataMap);

        //Get sub -organization data under the current organization
        List<TreeNode> children = this.getOrgTree().query(orgId, this.getCacheOrgIdRange());
        List<Map<String, Object>> dataMapList = this.convertToDataMapList(children, isRootOrg ? currentDataMap : null);
        dataMap.put(SUB_ORG, dataMapList);
        return dataMap;
    }

    private List<Map<String, Object>> convertToDataMapList(List<TreeNode> children) {
        return this.convertToDataMapList(children, null);
    }

    /**
     * Null or empty children give an empty list; rootDataMap, when given, goes first, e.g. root R
     * with children A and B yields [R, A, B].
     */
    private List<Map<String, Object>> convertToDataMapList(List<TreeNode> children, Map<String, Object> rootDataMap) {
        if (CollectionUtils.isEmpty(children)) {
            children = new ArrayList<>(0);
        }
        List<Map<String, Object>> dataMapList = new ArrayList<>(children.size());
        if (rootDataMap != null) {
            dataMapList.add(rootDataMap);
        }
        for (TreeNode childNode : children) {
            Map<String, Object> orgDataMap = this.convertToDataMap(childNode);
            dataMapList.add(orgDataMap);
        }
        return dataMapList;
    }

    private Map<String, Object> convertToDataMap(TreeNode treeNode) {
        Map<String, Object> dataMap = new HashMap<>(8);
        if (treeNode == null) {
            return dataMap;
        }
        dataMap.put("id", treeNode.getId());
        dataMap.put("name", treeNode.getText());
        // hp is true when a parent id exists. hc is true when the children list is non-null:
        // OrgMobileTree gives a non-leaf root an empty list and stores null for an opened node
        // without children.
        dataMap.put("hp", StringUtils.isNotBlank(treeNode.getParentid()));
        dataMap.put("hc", treeNode.getChildren() != null);
        // ca is only written when the node is not checkable; otherwise the key is absent.
        if (!treeNode.isCheckable()) {
            dataMap.put("ca", Boolean.FALSE);
        }
        return dataMap;
    }

    @Override
    protected Object convertSelected(List<Long> selectedIds) {
        // Selected ids are passed as the id range of a flat query from orgId 0 and returned
        // without the root entry.
        return this.convertToDataMapList(this.getOrgTree().query(0, selectedIds));
    }

    /**
     * Get the ID of the organizational structure solution.
     * Only calculate the page initialization call once to reduce query
     */
    @Override
    protected long getOrgViewId() {
        // On a cache miss the view is resolved once by initializeOrgView; later calls only parse
        // the cached id.
        String orgViewSchemeId = this.getPageCache().get(ORG_VIEW_SCHEME_ID);
        if (orgViewSchemeId == null) {
            return this.initializeOrgView();
        } else {
            return Long.parseLong(orgViewSchemeId);
        }
    }

    /**
     * Calculate or obtain the organizational form ID
     *
     * @return Return the ID of the organization form
     */
    private long initializeOrgView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgFuncId = (String) formShowParameter.getCustomParam(ORG_FUNC_ID);
        String orgViewSchemeNumber = (String) formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER);
        String orgFuncPropName = "fisadministrative";
        // These defaults apply only when neither custom parameter is given: view id 1, function
        // "01", scheme "01" and property "fisadministrative".
        long orgViewSchemeId = 1L;
        if (StringUtils.isBlank(orgFuncId) && StringUtils.isBlank(orgViewSchemeNumber)) {
            orgFuncId = "01";
            orgViewSchemeNumber = "01";
        } else {
            QFilter[] filters;
            // Without a scheme number, the default scheme of the given function type is loaded.
            // With a number, the number alone selects the scheme, and orgFuncId is then replaced
            // by the loaded value.
            if (StringUtils.isBlank(orgViewSchemeNumber)) {
                QFilter treeTypeFilter = new QFilter("treetype", "=", orgFuncId);
                QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
                filters = new QFilter[]{treeTypeFilter, defaultFilter};
            } else {
                QFilter numberFilter = new QFilter("number", "=", orgViewSchemeNumber);
                filters = new QFilter[]{numberFilter};
            }
            DynamicObject viewObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                    "number,treetypeid.fnumber,treetypeid.propertyname", filters);
            // When no scheme matches the filters, a KDBizException with a localized message stops
            // the page.
            if (viewObject == null) {
                String msg = ResManager.loadKDString("组织职能类型不能为空，请确认参数是否正确。", "OrgListPlugin_0",
                        "bos-designer-plugin", new Object[0]);
                throw new KDBizException(msg);
            } else {
                orgViewSchemeId = viewObject.getLong("id");
                orgFuncId = viewObject.getString("treetypeid.fnumber");
                orgViewSchemeNumber = viewObject.getString("number");
                orgFuncPropName = viewObject.getString("treetypeid.propertyname");
            }
        }
        // All four values are cached together, though getOrgViewId only reads the id back.
        this.getPageCache().put(ORG_VIEW_SCHEME_ID, Long.toString(orgViewSchemeId));
        this.getPageCache().put(ORG_FUNC_ID, orgFuncId);
        this.getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewSchemeNumber);
        this.getPageCache().put("orgFuncPropName", orgFuncPropName);
        return orgViewSchemeId;
    }

    @Override
    protected String getDataListKey() {
        return ORG_LIST;
    }

    @Override
    protected String getDefaultNameProperty() {
        // The organization name display property is looked up from the view by
        // MobileListPluginUtils.
        return MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_org");
    }

    @Override
    protected List<Long> getCacheIdRange() {
        return this.getCacheOrgIdRange();
    }

    @Override
    protected String getBizExtCaseNumber() {
        // Class name of the extension handler used for organization mobile lists.
        return "kd.bos.base.mobile.AbstractOrgMobileExtendHandler";
    }

}
