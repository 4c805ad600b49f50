// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }
    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
    public String getResultValue() { return String.valueOf(result.getValue()); }
    private String customVaule;
    /** The custom value the confirm was shown with. */
    public String getCustomVaule() { return customVaule; }
    public void setCustomVaule(String customVaule) { this.customVaule = customVaule; }
}
