// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * A form rule action's settings page, embedded in the action editor: it gets the saved setting as
 * "value" and the entity's items as "context", checks and gives the edited setting.
 */
public interface IBizRuleEditor {
    IFormView getView();

    String getOutConfig();

    default boolean checkConfig() { return true; }

    /** A failed check's text is the editor's "closeFailed" (none where the editor showed its own tip). */
    default CheckResultInfo checkConfigAndReturn() {
        CheckResultInfo r = new CheckResultInfo();
        r.setSuccess(checkConfig());
        if (!r.isSuccess()) r.setInfo(new ErrorInfo(getView().getPageCache().get("closeFailed")));
        return r;
    }

    default Object getInputConfig() { return getView().getFormShowParameter().getCustomParam("value"); }

    /** The entity's items: "context", or its first list when it holds lists. */
    @SuppressWarnings("unchecked")
    default List<Map<String, Object>> getEntityItems() {
        List<Object> ctx = (List<Object>) getView().getFormShowParameter().getCustomParam("context");
        if (ctx != null && !ctx.isEmpty() && ctx.get(0) instanceof List) return (List<Map<String, Object>>) ctx.get(0);
        return (List<Map<String, Object>>) (List<?>) ctx;
    }
}
