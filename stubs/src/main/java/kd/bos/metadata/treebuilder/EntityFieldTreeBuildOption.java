// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

/** Which fields a field tree shows: only matched classes (when any are given), never invalid ones. */
public class EntityFieldTreeBuildOption extends BuildOption {
    private boolean includeBDRefProp = true;
    private boolean onlyBillHead;

    public boolean isIncludeBDRefProp() { return includeBDRefProp; }
    public void setIncludeBDRefProp(boolean includeBDRefProp) { this.includeBDRefProp = includeBDRefProp; }
    public boolean isOnlyBillHead() { return onlyBillHead; }
    public void setOnlyBillHead(boolean onlyBillHead) { this.onlyBillHead = onlyBillHead; }

    private boolean includeAllMasterProps = true;
    private boolean includeBDPropPK;
    private boolean specialTreatmentMulBDProp;
    private boolean testIncludeFiledNumber;
    public void setIncludeAllMasterProps(boolean includeAllMasterProps) { this.includeAllMasterProps = includeAllMasterProps; }
    public boolean isIncludeAllMasterProps() { return includeAllMasterProps; }
    /** Whether a base data field's node lists the referenced object's id as well. */
    public void setIncludeBDPropPK(boolean v) { includeBDPropPK = v; }
    public boolean isIncludeBDPropPK() { return includeBDPropPK; }
    public void setSpecialTreatmentMulBDProp(boolean v) { specialTreatmentMulBDProp = v; }
    public void setTestIncludeFiledNumber(boolean v) { testIncludeFiledNumber = v; }
    private boolean outKey = true;
    public boolean isOutKey() { return outKey; }
    public void setOutKey(boolean outKey) { this.outKey = outKey; }
    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeParentEntity = true;
    public String getCurrentEntity() { return currentEntity; }
    public void setCurrentEntity(String currentEntity) { this.currentEntity = currentEntity; }
    public boolean isIncludeChildEntity() { return includeChildEntity; }
    public void setIncludeChildEntity(boolean includeChildEntity) { this.includeChildEntity = includeChildEntity; }
    public boolean isIncludeParentEntity() { return includeParentEntity; }
    public void setIncludeParentEntity(boolean includeParentEntity) { this.includeParentEntity = includeParentEntity; }
}
