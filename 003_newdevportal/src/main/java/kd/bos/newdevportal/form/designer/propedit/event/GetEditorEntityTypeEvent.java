/*
 * Wraps the page's entity-type arguments. Editors read the new entity type from them and register
 * their properties on it, as AbstractPropEditor does when the key is missing.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;

/**
 * 取页面的实体类型：编辑器把自己字段的属性注册到页面的新实体类型上
 */
public class GetEditorEntityTypeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final GetEntityTypeEventArgs args;

    public GetEditorEntityTypeEvent(Object source, GetEntityTypeEventArgs args) {
        super(source);
        this.args = args;
    }

    public GetEntityTypeEventArgs getArgs() {
        return args;
    }
}
