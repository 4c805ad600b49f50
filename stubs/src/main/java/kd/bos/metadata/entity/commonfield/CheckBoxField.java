// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<kd.bos.entity.property.BooleanProp> {
    @Override public int getFieldDBType() { return java.sql.Types.CHAR; }
}
