// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;
import kd.bos.form.operate.AbstractOperate;

/** An operation that runs no service: the plug-ins do its work (e.g. an export). */
public class Donothing extends AbstractOperate {
    private final String operateKey;

    public Donothing(String operateKey) { this.operateKey = operateKey; }

    public String getOperateKey() { return operateKey; }
}
