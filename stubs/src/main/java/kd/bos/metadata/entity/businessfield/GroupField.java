// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class GroupField extends BasedataField {
    private String groupTableName;
    public String getGroupTableName() { return groupTableName; }
    public void setGroupTableName(String groupTableName) { this.groupTableName = groupTableName; }
}
