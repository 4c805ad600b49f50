/*
 * Refresh event with no data of its own; tab plugins receive it through fireRefreshTabEvent.
 */
package kd.bos.newdevportal.designer;

import kd.bos.form.IFormView;

/**
 * 刷新页签：页签重新加载数据
 */
public class DesignerTabRefreshEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    public DesignerTabRefreshEvent(Object source, IFormView mainDesignView) {
        super(source, mainDesignView);
    }
}
