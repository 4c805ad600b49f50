/*
 * Carries the page's custom-control loading arguments and a mutable meta slot. AbstractPropEditor
 * fills the slot with the map from createMeta, which holds id, key, type, name, visible and lock
 * entries.
 */
package kd.bos.newdevportal.form.designer.propedit.event;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.LoadCustomControlMetasArgs;

/**
 * 加载编辑控件的元数据：编辑器把自己控件的元数据放入 meta，页面随即取走（同一事件对象会给下一个编辑器再用）
 */
public class LoadEditorMetaEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final LoadCustomControlMetasArgs args;
    private Map<String, Object> meta;

    public LoadEditorMetaEvent(Object source, LoadCustomControlMetasArgs args) {
        super(source);
        this.args = args;
    }

    public LoadCustomControlMetasArgs getArgs() {
        return args;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }
}
