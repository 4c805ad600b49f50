package kd.bos.newdevportal.entity;

import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.form.control.events.PropertyEvent;

/**
 * 实体设计器插件的基类：属性编辑按钮打开属性编辑界面（见 AbstractFormDesignerPlugin），
 * 设计器取属性别名、设置属性后的处理由子类按需覆盖
 */
public abstract class AbstractEntityDesignerPlugin extends AbstractFormDesignerPlugin {

    /**
     * 设计器取属性的别名（属性栏中显示的文字）
     */
    public void getPropertyAlias(PropertyEvent e) {
    }

    /**
     * 设计器设置属性之后
     */
    public void afterSetProperty(PropertyEvent e) {
    }
}
