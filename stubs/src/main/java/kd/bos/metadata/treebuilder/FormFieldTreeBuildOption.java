// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

/** Which field controls a form's field tree shows. */
public class FormFieldTreeBuildOption extends BuildOption {
    private String currentEntityId;
    private boolean includeChildEntity = true;
    private boolean includeParentEntity = true;
    private boolean onlyBillHead;

    public String getCurrentEntityId() { return currentEntityId; }
    public void setCurrentEntityId(String currentEntityId) { this.currentEntityId = currentEntityId; }
    public boolean isIncludeChildEntity() { return includeChildEntity; }
    public void setIncludeChildEntity(boolean includeChildEntity) { this.includeChildEntity = includeChildEntity; }
    public boolean isIncludeParentEntity() { return includeParentEntity; }
    public void setIncludeParentEntity(boolean includeParentEntity) { this.includeParentEntity = includeParentEntity; }
    public boolean isOnlyBillHead() { return onlyBillHead; }
    public void setOnlyBillHead(boolean onlyBillHead) { this.onlyBillHead = onlyBillHead; }
}
