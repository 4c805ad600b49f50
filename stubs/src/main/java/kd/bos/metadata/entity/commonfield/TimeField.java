// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

/** A time of day field, stored as seconds. */
public class TimeField extends Field<Object> {
    @Override
    public int getFieldDBType() { return java.sql.Types.INTEGER; }
}
