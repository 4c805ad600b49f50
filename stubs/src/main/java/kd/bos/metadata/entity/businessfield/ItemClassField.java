// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;
import kd.bos.metadata.entity.commonfield.Field;

/** A field whose base data type is given by another field. */
public class ItemClassField extends kd.bos.metadata.entity.commonfield.Field<Object> {
    @Override
    public int getFieldDBType() { return java.sql.Types.BIGINT; }
    private String typeFieldId;
    public String getTypeFieldId() { return typeFieldId; }
    public void setTypeFieldId(String typeFieldId) { this.typeFieldId = typeFieldId; }
}
