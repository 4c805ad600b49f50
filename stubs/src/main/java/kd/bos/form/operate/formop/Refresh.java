// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate.formop;

/** The refresh operation of a list. */
public class Refresh extends kd.bos.form.operate.FormOperate {
    public Refresh() { super("refresh"); }
    public Refresh(String operateKey) { super(operateKey); }
}
