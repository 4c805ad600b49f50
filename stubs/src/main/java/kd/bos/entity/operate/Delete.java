// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

/** The delete operation. */
public class Delete extends kd.bos.form.operate.FormOperate {
    public Delete() { super("delete"); }
}
