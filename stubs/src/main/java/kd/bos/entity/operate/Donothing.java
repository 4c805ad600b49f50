// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

/** An operation that runs no service: the plug-ins do its work (e.g. an export). */
public class Donothing extends kd.bos.form.operate.FormOperate {
    public Donothing(String operateKey) { super(operateKey); }
}
