/*
 * Event raised before the page binds data. It carries a container that the sender sets after
 * construction; the container is null until then.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;

import kd.bos.form.container.Container;

/**
 * 绑定数据前：编辑器在给出的容器里设置自己控件的可见、锁定等状态
 */
public class BeforBindEditorDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private Container container;

    public BeforBindEditorDataEvent(Object source) {
        super(source);
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }
}
