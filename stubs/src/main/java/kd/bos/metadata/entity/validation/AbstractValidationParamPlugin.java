// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The host's base of a validation rule's parameter page: it shows the validation passed as "Parameter",
 * and on "btnok" checks it, returns the edited validation to the designer and closes.
 */
public abstract class AbstractValidationParamPlugin<T> extends AbstractFormPlugin implements ClickListener {
    private static final String CACHE_TREE = "fieldtree";

    protected abstract T getNewValidation();
    protected abstract void showValidation(T validation);
    protected abstract void returnValidation(T validation);
    public boolean checkValidation(StringBuilder msg) { return true; }
    protected TreeNode buildFieldTree() { return null; }
    protected IDataEntityType getValidateElementType() { return null; }

    @Override
    public void registerListener(EventObject e) { addClickListeners("btnok"); }

    @Override
    public void afterBindData(EventObject e) {
        if (getView().getFormShowParameter().getCustomParam("Parameter") != null) showValidation(loadParameter());
    }

    /** The validation passed in, or a new one. */
    @SuppressWarnings("unchecked")
    protected T loadParameter() {
        Object p = getView().getFormShowParameter().getCustomParam("Parameter");
        T blank = getNewValidation();
        return p == null ? blank : (T) JSON.parseObject(JSON.toJSONString(p), blank.getClass());
    }

    /** The designer's items of the entity: the first list of "MetaContext". */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getDesignItems() {
        List<Object> ctx = (List<Object>) getView().getFormShowParameter().getCustomParam("MetaContext");
        return ctx == null || ctx.isEmpty() ? null : (List<Map<String, Object>>) ctx.get(0);
    }

    protected void cacheTreeNode(TreeNode root) { getPageCache().put(CACHE_TREE, SerializationUtils.toJsonString(root)); }
    protected TreeNode loadCacheTreeNode() { return SerializationUtils.fromJsonString(getPageCache().get(CACHE_TREE), TreeNode.class); }

    /** A field's value posted back from the client. */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) { }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((Control) e.getSource()).getKey())) return;
        StringBuilder msg = new StringBuilder();
        if (!checkValidation(msg)) {
            getView().showTipNotification(msg.toString());
            return;
        }
        T validation = getNewValidation();
        returnValidation(validation);
        getView().returnDataToParent(JSON.toJSON(validation));
        getView().close();
    }
}
