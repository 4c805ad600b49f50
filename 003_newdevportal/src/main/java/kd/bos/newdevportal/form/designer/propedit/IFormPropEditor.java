/*
 * Contract for a property-page editor: it handles events through fireEditorEvent and returns the
 * edited value through getValue.
 */
package kd.bos.newdevportal.form.designer.propedit;

import java.util.EventObject;

/**
 * 属性编辑器：属性页上一项属性的编辑控件。页面的事件（加载控件元数据、取实体类型、取控件、注册点击、
 * 绑定数据、点击、子页面关闭等）经 fireEditorEvent 交给编辑器处理，getValue 取编辑后的属性值
 */
public interface IFormPropEditor {

    void fireEditorEvent(EventObject eventObject);

    Object getValue();
}
