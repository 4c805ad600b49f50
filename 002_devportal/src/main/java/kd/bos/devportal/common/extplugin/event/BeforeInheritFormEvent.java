/*
 * Mutable event handed to plugins before a form is inherited. The caller supplies the args, and a
 * plugin may set cancel with an optional message for the caller to check and show.
 */
package kd.bos.devportal.common.extplugin.event;

import java.util.Map;

/**
 * 扩展插件事件：携带操作参数，扩展插件可取消操作并给出提示
 */
public class BeforeInheritFormEvent {

    private Map<String, Object> args;

    /**
     * Defaults to false, so inheriting goes ahead unless a plugin sets it to true.
     */
    private boolean cancel;

    private String cancelMessage;

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
