/*
 * Marker event with no payload. The base editor's dispatch has no branch for it, so only
 * overriding editors respond.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;

/**
 * 注册点击监听：需要点击的编辑器（如按钮编辑器）在页面的控件上注册监听
 */
public class RegisterEditorClickListenerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RegisterEditorClickListenerEvent(Object source) {
        super(source);
    }
}
