// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

/** Which fields an entity's field tree shows: the option's classes, the current entity, its parent and child entities. */
public class EntityFieldTreeBuildOption extends BuildOption {
    private boolean includeBDRefProp = true;
    private boolean onlyBillHead;
    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeParentEntity = true;

    public boolean isIncludeBDRefProp() { return includeBDRefProp; }
    public void setIncludeBDRefProp(boolean includeBDRefProp) { this.includeBDRefProp = includeBDRefProp; }
    public boolean isOnlyBillHead() { return onlyBillHead; }
    public void setOnlyBillHead(boolean onlyBillHead) { this.onlyBillHead = onlyBillHead; }
    public String getCurrentEntity() { return currentEntity; }
    public void setCurrentEntity(String currentEntity) { this.currentEntity = currentEntity; }
    public boolean isIncludeChildEntity() { return includeChildEntity; }
    public void setIncludeChildEntity(boolean includeChildEntity) { this.includeChildEntity = includeChildEntity; }
    public boolean isIncludeParentEntity() { return includeParentEntity; }
    public void setIncludeParentEntity(boolean includeParentEntity) { this.includeParentEntity = includeParentEntity; }
}
