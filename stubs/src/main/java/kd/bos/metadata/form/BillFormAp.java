// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** A bill's form: its mobile layout, when it has one. */
public class BillFormAp extends FormAp {
    private FormMetadata mobMeta;
    public FormMetadata getMobMeta() { return mobMeta; }
    public void setMobMeta(FormMetadata mobMeta) { this.mobMeta = mobMeta; }
}
