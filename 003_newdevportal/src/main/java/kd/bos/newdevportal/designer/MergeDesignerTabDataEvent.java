/*
 * Merge event that carries the main designer's content map; handlers write their tab data into
 * that same map, for example through mergeFormMeta, so the changes land in the caller's object.
 */
package kd.bos.newdevportal.designer;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 合并页签数据：页签把自己的数据并入主设计器的设计内容
 */
public class MergeDesignerTabDataEvent extends DesignerTabEvent {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> proDesignerContent;

    public MergeDesignerTabDataEvent(Object source, IFormView mainDesignView, Map<String, Object> proDesignerContent) {
        super(source, mainDesignView);
        this.proDesignerContent = proDesignerContent;
    }

    public Map<String, Object> getProDesignerContent() {
        return proDesignerContent;
    }
}
