/*
 * Tab switch event without extra data; a tab being left can attach property settings through the
 * inherited list.
 */
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

/**
 * 切换页签：离开的页签把未同步的修改交给主设计器
 */
public class SwitchDesignerTabEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    public SwitchDesignerTabEvent(Object source, IFormView mainDesignView) {
        super(source, mainDesignView);
    }
}
