/*
 * Property edit plugin for the query list designer. Before an edit form opens, it passes the
 * current form and entity metadata to that form as a two-element "context" list.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;

/**
 * 查询列表设计器的属性编辑：打开属性编辑界面时带上设计器中的表单和实体元素。
 */
public class QueryListDesigner extends AbstractFormDesignerPlugin {

    private static final String CONTEXT = "context";
    private static final String ITEMS = "Items";

    @SuppressWarnings("unchecked")
    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        FormDesigner designer = getView().getControl(getDesignerKey());
        Map<String, Object> content = designer == null ? null : designer.getContent();
        // Without a designer control or content, the edit form opens without a context.
        if (content == null) {
            return;
        }
        List<Object> context = new ArrayList<>(2);
        // The list order is fixed: index 0 holds the form items and index 1 the entity items. A
        // map section contributes its Items, and any other value, including null, is passed
        // through as is.
        for (String metaType : new String[] {"formmeta", "entitymeta"}) {
            Object meta = content.get(metaType);
            context.add(meta instanceof Map ? ((Map<String, Object>) meta).get(ITEMS) : meta);
        }
        showParameter.setCustomParam(CONTEXT, context);
    }
}
