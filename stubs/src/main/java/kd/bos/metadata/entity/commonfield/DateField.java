// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<DateField> {
    @Override public int getFieldDBType() { return java.sql.Types.DATE; }
}
