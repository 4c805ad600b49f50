// Stand-in for the platform host (not the real platform): a form's view that records what plug-ins do.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class StandInView extends kd.bos.mvc.form.FormView implements IFormView {
    private final Host host;
    private final FormShowParameter parameter;
    private final FormDef def;
    private final StandInView parent;
    private final StandInModel model;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    public StandInView(Host host, FormShowParameter parameter, FormDef def, StandInView parent) {
        this.host = host;
        this.parameter = parameter;
        this.def = def;
        this.parent = parent;
        this.pageCache = PageCache.of(parameter.getPageId());
        this.model = new StandInModel(this);
        for (JSONObject c : def.controls.values()) {
            try {
                Control control = (Control) FormDef.controlClass(c.getString("type")).getDeclaredConstructor().newInstance();
                control.setKey(c.getString("key"));
                control.setView(this);
                controls.put(control.getKey(), control);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form " + def.formId + ": control " + c, e);
            }
        }
        // a control's "parent": the container (e.g. a tab) that holds it, in the definition's order
        for (JSONObject c : def.controls.values()) {
            Control holder = c.getString("parent") == null ? null : controls.get(c.getString("parent").toLowerCase());
            if (holder instanceof kd.bos.form.container.Container) ((kd.bos.form.container.Container) holder).getItems().add(controls.get(c.getString("key")));
        }
    }

    public FormDef def() { return def; }
    public List<IFormPlugin> plugins() { return plugins; }
    java.util.Collection<Control> controls() { return controls.values(); }
    private final Map<String, Object> treeModel = new LinkedHashMap<>();
    /** A tree list view's tree model (its root and current node), kept by the view as the host's tree list view does. */
    public Map<String, Object> treeModel() { return treeModel; }
    public Host host() { return host; }
    public boolean isClosed() { return closed; }
    public Object getReturnData() { return returnData; }
    public Boolean isVisible(String key) { return visible.get(key); }
    public Boolean isEnabled(String key) { return enabled.get(key); }
    public ConfirmCallBackListener pendingConfirm() { return pendingConfirm; }

    public void record(String line) { host.record("[" + getFormId() + "] " + line); }

    /** The host's data loading: createNewData, afterCreateNewData, beforeBindData, afterBindData. */
    public void loadData() {
        BizDataEventArgs data = new BizDataEventArgs(this);
        for (IFormPlugin p : plugins) p.createNewData(data);
        if (data.getDataEntity() instanceof DynamicObject) model.setDataEntity((DynamicObject) data.getDataEntity());
        // a bill opened on a primary key shows that row of the store
        Object pk = parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId()
                : parameter instanceof kd.bos.base.BaseShowParameter ? ((kd.bos.base.BaseShowParameter) parameter).getPkId() : null;
        // the definition's "entity": the entity whose rows the form shows, when it is not the form id
        String entity = def.json.getString("entity") != null ? def.json.getString("entity") : getFormId();
        DynamicObject row = pk == null ? null : Store.get().find(entity, pk);
        boolean copying = parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).isCopy();
        if (row != null) {
            // the model holds its own copy of the row, its multi-language fields as such; a save writes it back
            DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
            copy.getValues().putAll(row.getValues());
            // a bill opened as a copy of a stored row: new data with its values
            if (copying) copy.setPkValue(null); else copy.getDataEntityState().setFromDatabase(true);
            for (JSONObject c : def.controls.values()) {
                Object v = copy.get(c.getString("key"));
                if (c.getString("entry") == null && "MulLangTextEdit".equals(c.getString("type")) && v != null && !(v instanceof kd.bos.dataentity.entity.OrmLocaleValue)) copy.set(c.getString("key"), kd.bos.dataentity.entity.OrmLocaleValue.of(v));
            }
            row = copy;
            model.setDataEntity(row);
        }
        if (row != null) for (IFormPlugin p : plugins) if (copying) p.afterCopyData(new EventObject(this)); else p.afterLoadData(new EventObject(this));
        else {
            // as the host, values a plug-in sets while the new data is made fire no propertyChanged
            model.beginInit();
            try {
                for (IFormPlugin p : plugins) p.afterCreateNewData(new EventObject(this));
            } finally {
                model.endInit();
            }
        }
        for (IFormPlugin p : plugins) p.beforeBindData(new EventObject(this));
        for (IFormPlugin p : plugins) p.afterBindData(new EventObject(this));
        // the entries' rows are bound to their grids
        for (Control c : new ArrayList<>(controls.values())) if (c instanceof kd.bos.form.control.EntryGrid) ((kd.bos.form.control.EntryGrid) c).bindData();
    }

    /** A user's answer to the pending confirm: the plug-ins hear confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null) throw new IllegalStateException("no confirm is shown");
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        e.setCustomVaule(pendingCustomValue);
        pendingCustomValue = null;
        if (l.getPlugin() instanceof IFormPlugin) {
            // the plug-in of the callback's class hears it (the one of this request)
            IFormPlugin heard = (IFormPlugin) l.getPlugin();
            for (IFormPlugin p : plugins) if (p.getClass() == heard.getClass()) heard = p;
            heard.confirmCallBack(e);
        }
        else for (IFormPlugin p : new ArrayList<>(plugins)) p.confirmCallBack(e);
    }

    @Override public FormShowParameter getFormShowParameter() { return parameter; }
    @Override public String getPageId() { return parameter.getPageId(); }
    @Override public String getFormId() { return parameter.getFormId(); }
    @Override public IDataModel getModel() { return model; }
    @Override public IPageCache getPageCache() { return pageCache; }
    @SuppressWarnings("unchecked")
    @Override public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && key != null) {
            for (Map.Entry<String, Control> e : controls.entrySet()) if (e.getKey().equalsIgnoreCase(key)) c = e.getValue();
        }
        if (c == null && key != null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            for (IFormPlugin p : new ArrayList<>(plugins)) if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) ((kd.bos.form.plugin.AbstractFormPlugin) p).onGetControl(args);
            c = args.getControl();
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object param) { record("clientAction " + action + " " + JSON.toJSONString(param)); action(action, param); }
                public void removeAction(String action) { record("removeAction " + action); }
                public void setFieldProperty(String key, String property, Object value) { record("property " + key + "." + property + " = " + value); action("setFieldProperty", key, property, value); }
                public void invokeControlMethod(String key, String method, Object... args) {
                    record("invoke " + key + "." + method + " " + JSON.toJSONString(args));
                    action("invokeControlMethod", key, method, args);
                    Control c = getControl(key);
                    if (c instanceof kd.bos.form.control.FormDesigner) ((kd.bos.form.control.FormDesigner) c).clientMethod(method, args);
                }
                public void setClientLocalStorage(String key, String value) { record("localStorage " + key + " = " + value); }
                public kd.bos.form.control.AbstractGrid.EntryGridState getEntryState(String key) {
                    Control grid = getControl(key);
                    return grid instanceof kd.bos.form.control.AbstractGrid ? ((kd.bos.form.control.AbstractGrid) grid).getEntryState() : null;
                }
            };
        }
        if (type == IFormController.class) return (T) new FormController(this);
        if (type == IPageCache.class) return (T) pageCache;
        if (type == IDataModel.class) return (T) model;
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        return null;
    }

    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getView(String pageId) { return host.view(pageId); }
    /** The root page that holds this form's tab; a root page itself has none. */
    @Override public IFormView getMainView() { return parent == null ? null : parent.getMainView() == null ? parent : parent.getMainView(); }

    @Override public void showMessage(String message) { record("message: " + message); action("showMessage", message); }
    @Override public void showErrMessage(String message, String title) { record("error: " + title + " " + message); action("showErrMessage", message, title); }
    /** A tip; one without text (e.g. a rule editor's check that failed with its own tip shown) shows nothing. */
    @Override public void showTipNotification(String message) {
        if (message == null) return;
        record("tip: " + message);
        action("showTipNotification", message);
    }
    @Override public void showErrorNotification(String message) { record("error: " + message); action("showErrorNotification", message); }
    @Override public void showSuccessNotification(String message) { record("success: " + message); action("showSuccessNotification", message); }
    /**
     * The display time is ignored in this stub; on the platform it sets how long the notification
     * stays shown.
     */
    @Override public void showSuccessNotification(String message, Integer time) { showSuccessNotification(message); }
    @Override public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        record("confirm: " + message + " [" + options + "]");
    }
    @Override public void showForm(FormShowParameter p) { host.open(p, this); }
    @Override public void openUrl(String url) { record("openUrl: " + url); action("openUrl", url); }
    @Override public void executeClientCommand(String command, Object... args) { record("clientCommand " + command + " " + JSON.toJSONString(args)); action(command, args); }

    @Override public void setVisible(Boolean value, String... keys) {
        for (String k : keys) visible.put(k, value);
        record("visible " + Arrays.toString(keys) + " = " + value);
    }
    @Override public void setEnable(Boolean value, String... keys) {
        for (String k : keys) enabled.put(k, value);
        record("enable " + Arrays.toString(keys) + " = " + value);
    }
    /**
     * This stub only records the call and keeps no state, so isEnabled never reflects it, unlike
     * the platform, which enables or disables those fields in that entry row.
     */
    @Override public void setEnable(Boolean value, int row, String... keys) {
        record("enable row " + row + " " + Arrays.toString(keys) + " = " + value);
    }
    /** The view sent again: the entries' rows are bound to their grids again. */
    @Override public void updateView() {
        for (Control c : new ArrayList<>(controls.values())) if (c instanceof kd.bos.form.control.EntryGrid) ((kd.bos.form.control.EntryGrid) c).bindData();
    }
    /** A control sent again: an entry grid's rows are bound again. */
    @Override public void updateView(String key) {
        Control c = key == null ? null : controls.get(key.toLowerCase());
        if (c instanceof kd.bos.form.control.EntryGrid) ((kd.bos.form.control.EntryGrid) c).bindData();
    }

    @Override public void returnDataToParent(Object data) {
        returnData = data;
        record("returnData: " + JSON.toJSONString(data));
    }

    /** Closes the form: beforeClosed, then the parent's plug-in named in the close callback hears closedCallBack. */
    @Override public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) p.beforeClosed(before);
        if (before.isCancel() && !closed) record("close cancelled");
        if (before.isCancel() || closed) return;
        closed = true;
        record("close");
        host.closed(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            boolean heard = false;
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) { p.closedCallBack(e); heard = true; }
            }
            // a callback named by a class of its own (no plug-in of the parent): the host makes one and calls it,
            // the closing form's controller as the source
            if (!heard) callBackClass(parameter.getCloseCallBack(), returnData);
        }
    }

    private void callBackClass(kd.bos.form.CloseCallBack callBack, Object data) {
        Class<?> type;
        try {
            type = Class.forName(callBack.getClassName());
        } catch (ClassNotFoundException | RuntimeException e) {
            return; // a plug-in's name that is not loaded here
        }
        if (!kd.bos.form.ICloseCallBack.class.isAssignableFrom(type) || IFormPlugin.class.isAssignableFrom(type)) return;
        try {
            ((kd.bos.form.ICloseCallBack) type.getDeclaredConstructor().newInstance())
                    .closedCallBack(new ClosedCallBackEvent(new kd.bos.mvc.form.FormController(this), callBack.getActionId(), data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("close callback " + callBack.getClassName(), e);
        }
    }
    @Override public void activate() { record("activate"); }
    @Override public void cacheFormShowParameter() { }
    /** This response also carries the other view's pending client actions. */
    @Override public void sendFormAction(IFormView view) {
        if (view == this || !(view instanceof StandInView)) return;
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("pageId", view.getPageId());
        sent.put("actions", view.getActionResult());
        action("sendDynamicFormAction", sent);
    }
    /**
     * The display time is ignored in this stub; on the platform it sets how long the tip stays
     * shown.
     */
    @Override public void showTipNotification(String message, Integer time) { showTipNotification(message); }
    @Override public void showLoading(LocaleString message) { record("loading " + message); }
    @Override public void hideLoading() { record("loading hidden"); }
    @Override public void updateControlMetadata(String key, Map<String, Object> metadata) { record("control metadata " + key + " " + JSON.toJSONString(metadata)); }
    /** The client calls back at once: the plug-ins hear clientCallBack with the name. */
    @Override public void addClientCallBack(String name, int milliseconds) {
        record("clientCallBack " + name + " in " + milliseconds + " ms");
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        for (IFormPlugin p : new ArrayList<>(plugins)) p.clientCallBack(e);
    }

    private FormShowParameter pendingChild;

    /** A form this one showed that has no definition here: it stays as shown until a reply. */
    public void setPendingChild(FormShowParameter child) { pendingChild = child; }

    /** The pending child form closes with the data: the plug-in named in its close callback hears closedCallBack. */
    public void replyOfChild(Object data) {
        FormShowParameter child = pendingChild;
        pendingChild = null;
        if (child == null) throw new IllegalStateException("no form without definition was shown");
        record("reply of " + child.getFormId() + ": " + JSON.toJSONString(data));
        if (child.getCloseCallBack() == null) return;
        // the host form hands its own map (a HashMap), not a JSON object
        if (data instanceof JSONObject) data = new LinkedHashMap<>((JSONObject) data);
        // a list returns the rows picked: their primary keys
        if (child instanceof kd.bos.list.ListShowParameter && data instanceof List) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            for (Object pk : (List<?>) data) rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            data = rows;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), data);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p.getClass().getName().equals(child.getCloseCallBack().getClassName())) p.closedCallBack(e);
        }
    }

    /**
     * Runs an operation: the plug-ins hear beforeDoOperation (which may cancel it), then the host does
     * its part for the operations it knows (save: the form's data into the store under the form id;
     * delete; refresh; close), then afterDoOperation.
     */
    @Override public void invokeOperation(String operateKey) {
        // save and delete run their service; any other key is an operation whose plug-ins do the work
        // a form definition's "donothing" keys are operations whose plug-ins do all the work (e.g. a list's row delete)
        boolean plain = def != null && def.json.getJSONArray("donothing") != null && def.json.getJSONArray("donothing").contains(operateKey);
        kd.bos.form.operate.FormOperate op = plain ? new kd.bos.entity.operate.Donothing(operateKey)
                : "delete".equals(operateKey) ? new kd.bos.entity.operate.Delete()
                : "save".equals(operateKey) ? new kd.bos.form.operate.FormOperate(operateKey) : new kd.bos.entity.operate.Donothing(operateKey);
        op.setView(this);
        if (nextOption != null) op.setOption(nextOption);
        nextOption = null;
        lastCancelled = false;
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : new ArrayList<>(plugins)) p.beforeDoOperation(before);
        if (before.isCancel() || closed) {
            record("operation " + operateKey + " cancelled");
            lastCancelled = true;
            return;
        }
        if (!Validation.pass(this, def, operateKey, model.getDataEntity())) return;
        switch (plain ? "" : operateKey) {
            case "save":
                // the definition's "entity": the entity whose rows the form shows, when it is not the form id
                Store.get().save(def != null && def.json.getString("entity") != null ? def.json.getString("entity") : getFormId(), model.getDataEntity());
                model.setDataChanged(false);
                record("operation save: " + getFormId() + " id " + model.getDataEntity().getPkValue());
                break;
            case "delete":
                Store.get().delete(getFormId(), model.getDataEntity().getPkValue());
                record("operation delete: " + getFormId() + " id " + model.getDataEntity().getPkValue());
                break;
            case "newentry": case "deleteentry": {
                String grid = null;
                for (JSONObject c : def.controls.values()) if ("EntryGrid".equals(c.getString("type"))) { grid = c.getString("key"); break; }
                if (grid == null) { record("operation " + operateKey); break; }
                if ("newentry".equals(operateKey)) model.createNewEntryRow(grid);
                else if (model.getEntryCurrentRowIndex(grid) >= 0) {
                    int row = model.getEntryCurrentRowIndex(grid);
                    model.deleteEntryRow(grid, row);
                    kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs deleted = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(model, grid, new int[] {row});
                    for (IFormPlugin p : new ArrayList<>(plugins)) p.afterDeleteRow(deleted);
                }
                record("operation " + operateKey + ": " + grid + " rows " + model.getEntryRowCount(grid));
                break;
            }
            default:
                record("operation " + operateKey);
        }
        kd.bos.form.events.AfterDoOperationEventArgs after = new kd.bos.form.events.AfterDoOperationEventArgs(op, operateKey);
        for (IFormPlugin p : new ArrayList<>(plugins)) p.afterDoOperation(after);
    }
    /**
     * This overload only records the message, with no client action, so getActionResult never
     * carries it, unlike the one-argument showMessage here; the platform shows it to the user with
     * its detail and type.
     */
    @Override public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) { record("message: " + message + " / " + detail); }
    @Override public void setFormTitle(kd.bos.dataentity.entity.ILocaleString title) { record("title: " + title); }


    private kd.bos.bill.OperationStatus status;

    @Override public IFormView getViewNoPlugin(String pageId) { return host.view(pageId); }

    private final List<Object> actions = new ArrayList<>();
    /** A client action the response carries: {"a": name, "p": parameters}. */
    public void action(String name, Object... params) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", name);
        a.put("p", new ArrayList<>(Arrays.asList(params)));
        actions.add(a);
    }
    /** The pending client actions, taken by the response that carries them. */
    @Override public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    @Override public void setStatus(kd.bos.bill.OperationStatus status) { this.status = status; record("status = " + status); }
    @Override public kd.bos.bill.OperationStatus getStatus() { return status != null ? status : parameter.getStatus(); }
    @Override public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes types, ConfirmCallBackListener listener) { showConfirm(message, options, listener); }
    @Override public void updateView(String key, int row) { record("updateView " + key + " row " + row); }
    private String pendingCustomValue;
    @Override public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types, ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(message, options, listener);
        pendingCustomValue = customValue;
    }
    @Override public void setClientReturnData(Object data) { record("clientReturnData: " + JSON.toJSONString(data)); }

    private kd.bos.dataentity.OperateOption nextOption;
    private boolean lastCancelled;
    /** Runs an operation with its options; it succeeds unless a plug-in cancelled it. */
    @Override public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        nextOption = option;
        invokeOperation(operateKey);
        return new kd.bos.entity.operate.result.OperationResult(!lastCancelled);
    }
    private final kd.bos.form.container.FormRoot rootControl = new kd.bos.form.container.FormRoot();
    @Override public kd.bos.form.control.Control getRootControl() { rootControl.setKey(getFormId()); rootControl.setView(this); return rootControl; }
    private kd.bos.entity.MainEntityType entityType;
    /** The form's entity type as a plug-in gave it (getEntityType), or null. */
    public kd.bos.entity.MainEntityType entityType() { return entityType; }
    public void setEntityType(kd.bos.entity.MainEntityType entityType) { this.entityType = entityType; }
}
