/*
 * Base event that the main designer passes to tab plugins; handlers read the main view and the
 * metadata menu id, may cancel with a message, and may append property-setting maps.
 */
package kd.bos.newdevportal.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 设计器主页面发给页签（子页面）插件的事件：带主设计器视图、所属元数据菜单；页签可取消（附原因），
 * 也可附上要同步到主设计器的属性设置数据
 */
public class DesignerTabEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final IFormView mainDesignView;
    private String metaMenuId;
    private boolean cancel;
    private String cancelMsg;
    /**
     * Created once and never replaced, so every handler appends to the same list, and the getter
     * returns this live list.
     */
    private final List<Map<String, Object>> setPropActionDatas = new ArrayList<>();

    public DesignerTabEvent(Object source, IFormView mainDesignView) {
        super(source);
        this.mainDesignView = mainDesignView;
    }

    public IFormView getMainDesignView() {
        return mainDesignView;
    }

    public String getMetaMenuId() {
        return metaMenuId;
    }

    public void setMetaMenuId(String metaMenuId) {
        this.metaMenuId = metaMenuId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    /**
     * The flag and the message are set together; a call with false still overwrites the earlier
     * message.
     */
    public void setCancel(boolean cancel, String cancelMsg) {
        this.cancel = cancel;
        this.cancelMsg = cancelMsg;
    }

    /**
     * A null list is ignored; entries are appended in order and duplicates are kept.
     */
    public void addSetPropActionData(List<? extends Map<String, Object>> datas) {
        if (datas != null) {
            setPropActionDatas.addAll(datas);
        }
    }

    public List<Map<String, Object>> getSetPropActionDatas() {
        return setPropActionDatas;
    }
}
