/*
 * Carries the page's control-lookup arguments in and the editor's answer out through setControl.
 * The control stays null until an editor sets it, so null means no editor supplied one.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;

/**
 * 取编辑控件：页面不认识的控件标识由编辑器给出控件
 */
public class GetEditorControlEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final OnGetControlArgs args;
    private Control control;

    public GetEditorControlEvent(Object source, OnGetControlArgs args) {
        super(source);
        this.args = args;
    }

    public OnGetControlArgs getArgs() {
        return args;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
