// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** What an org tree query asks: the org (0: the view's root), the range of orgs, more filters, the order. */
public class OrgTreeParam {
    private long id;
    private long orgViewId;
    private OrgTreeBuildType treeBuildType;
    private String nameProperty;
    private String orderBy;
    private boolean buildRootNodeInRange;
    private boolean returnTreeNodeOrMap;
    private boolean checkAbleInRange;
    private boolean includeDisable;
    private boolean includeFreeze;
    private List<Long> orgRangeList;
    private final List<QFilter> customFilterList = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getOrgViewId() { return orgViewId; }
    public void setOrgViewId(long orgViewId) { this.orgViewId = orgViewId; }
    public OrgTreeBuildType getTreeBuildType() { return treeBuildType; }
    public void setTreeBuildType(OrgTreeBuildType treeBuildType) { this.treeBuildType = treeBuildType; }
    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public void setBuildRootNodeInRange(boolean v) { this.buildRootNodeInRange = v; }
    public void setReturnTreeNodeOrMap(boolean v) { this.returnTreeNodeOrMap = v; }
    public void setCheckAbleInRange(boolean v) { this.checkAbleInRange = v; }
    public void setIncludeDisable(boolean v) { this.includeDisable = v; }
    public void setIncludeFreeze(boolean v) { this.includeFreeze = v; }
    public List<Long> getOrgRangeList() { return orgRangeList; }
    public void setOrgRangeList(List<Long> orgRangeList) { this.orgRangeList = orgRangeList; }
    public List<QFilter> getCustomFilterList() { return customFilterList; }
}
