// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
    private String tableName;

    /** The table holding the selected base data of each row. */
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
