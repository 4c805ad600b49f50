// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;
    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }
    public ConfirmCallBackListener(String callBackId, Object plugin) { this.callBackId = callBackId; this.plugin = plugin; }
    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
    public ConfirmCallBackListener() { this(null, null); }
}
