// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The host's base of an operation parameter page: it shows the parameter passed as "Parameter", and on
 * "btnok" checks it, returns the edited parameter to the designer and closes.
 */
public abstract class AbstractOpParameterPlugin<T extends OperationParameter> extends AbstractFormPlugin implements ClickListener {
    protected abstract T createNewOpParameter();
    protected abstract void showParameter(T parameter);
    protected abstract void returnParameter(T parameter);
    protected IDataEntityType getDataEntityType() { return null; }
    public boolean check(StringBuilder sbMsg) { return true; }

    @Override
    public void registerListener(EventObject e) { addClickListeners("btnok"); }

    @Override
    public void afterBindData(EventObject e) {
        if (getView().getFormShowParameter().getCustomParam("Parameter") != null) showParameter(loadParameter());
    }

    @SuppressWarnings("unchecked")
    protected T loadParameter() {
        Object p = getView().getFormShowParameter().getCustomParam("Parameter");
        T blank = createNewOpParameter();
        return p == null ? blank : (T) JSON.parseObject(JSON.toJSONString(p), blank.getClass());
    }

    /** The metadata of the entity being designed: the first list of "MetaContext". */
    @SuppressWarnings("unchecked")
    protected EntityMetadata getEntityMetadata() {
        List<Object> ctx = (List<Object>) getView().getFormShowParameter().getCustomParam("MetaContext");
        return EntityMetadataUtil.getEntityMetadata(ctx == null || ctx.isEmpty() ? null : (List<Map<String, Object>>) ctx.get(0));
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((kd.bos.form.control.Control) e.getSource()).getKey())) return;
        StringBuilder msg = new StringBuilder();
        if (!check(msg)) {
            getView().showTipNotification(msg.toString());
            return;
        }
        T parameter = createNewOpParameter();
        returnParameter(parameter);
        getView().returnDataToParent(JSON.toJSON(parameter));
        getView().close();
    }
    /** The parameter as the page's data now give it. */
    public T get() {
        T parameter = createNewOpParameter();
        returnParameter(parameter);
        return parameter;
    }
}
