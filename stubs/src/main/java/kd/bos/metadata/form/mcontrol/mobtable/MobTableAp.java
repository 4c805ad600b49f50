// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.mcontrol.mobtable;

public class MobTableAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private java.util.Map<String, Object> mobTableDataSource;
    private String mobTableType;
    public java.util.Map<String, Object> getMobTableDataSource() { return mobTableDataSource; }
    public void setMobTableDataSource(java.util.Map<String, Object> v) { this.mobTableDataSource = v; }
    public String getMobTableType() { return mobTableType; }
    public void setMobTableType(String mobTableType) { this.mobTableType = mobTableType; }
}
