/*
 * Marker event with no payload; AbstractPropEditor reacts to it by calling bindData.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;

/**
 * 新建页面数据：编辑器把属性的当前值（或缺省值）写入页面的数据模型
 */
public class CreateEditorDateEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CreateEditorDateEvent(Object source) {
        super(source);
    }
}
