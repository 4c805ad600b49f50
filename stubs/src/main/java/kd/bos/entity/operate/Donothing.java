// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

/** An operation that runs no service: the plug-ins do its work (e.g. an export). */
public class Donothing {
    private final String operateKey;

    public Donothing(String operateKey) { this.operateKey = operateKey; }

    public String getOperateKey() { return operateKey; }
}
