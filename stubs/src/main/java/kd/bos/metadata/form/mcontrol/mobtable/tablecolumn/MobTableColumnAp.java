// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumnAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String mobTableField;
    public String getMobTableField() { return mobTableField; }
    public void setMobTableField(String mobTableField) { this.mobTableField = mobTableField; }
}
