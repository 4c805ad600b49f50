// Stand-in for the platform host (not the real platform): opens forms, runs their plug-ins' lifecycle
// and replays a user's steps on them.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import com.alibaba.fastjson.JSONObject;

public class Host {

    private final List<String> transcript = new ArrayList<>();
    private final Map<String, StandInView> views = new LinkedHashMap<>();

    public void record(String line) { transcript.add(line); }
    public List<String> transcript() { return transcript; }
    public StandInView view(String pageId) { return views.get(pageId); }

    private StandInView active;

    /** The form a user's next step acts on: the one opened or focused last, or the parent of one closed. */
    public StandInView active() { return active; }

    /** A user's switch to the open form with the id, as to another tab. */
    public StandInView focus(String formId) {
        for (StandInView v : views.values()) if (!v.isClosed() && v.getFormId().equals(formId)) active = v;
        return active;
    }

    /** Opens a form by id, as the host's start does. */
    public StandInView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        openParams(p);
        // a parameter "@FORMID" stands for the page id of that open form (e.g. the designer page a result page reports to)
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            if (!(e.getValue() instanceof String) || !((String) e.getValue()).startsWith("@")) continue;
            for (StandInView v : views.values()) if (!v.isClosed() && v.getFormId().equals(((String) e.getValue()).substring(1))) e.setValue(v.getPageId());
        }
        return open(p, null);
    }

    /**
     * Opens a form: its plug-ins hear initialize, registerListener, preOpenForm (which may cancel the
     * open), then the data loading. A form with no definition is only recorded as shown.
     */
    public StandInView open(FormShowParameter p, StandInView parent) {
        if (p.getPageId() == null) p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        if (p.getRootPageId() == null) p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        if (parent != null) {
            // The host passes a child's custom parameters as JSON, as between requests: enums become their names.
            Map<String, Object> passed = JSON.parseObject(JSON.toJSONString(p.getCustomParams()));
            p.getCustomParams().clear();
            p.getCustomParams().putAll(passed);
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
            parent.record("showForm " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ") params " + JSON.toJSONString(p.getCustomParams()));
        }
        FormDef def = FormDef.load(p.getFormId());
        if (def == null) {
            if (parent == null) throw new IllegalArgumentException("no form definition forms/" + p.getFormId() + ".json");
            parent.setPendingChild(p);
            return null;
        }
        // the host gives every form its configuration; a form with no caption of its own is captioned by its id
        if (p.getFormConfig().getCaption() == null) p.getFormConfig().setCaption(new kd.bos.dataentity.entity.LocaleString(p.getFormId()));
        StandInView view = def.json.getBooleanValue("list") ? new kd.bos.mvc.list.ListView(this, p, def, parent)
                : def.json.getBooleanValue("bill") ? new kd.bos.mvc.bill.BillView(this, p, def, parent) : new StandInView(this, p, def, parent);
        view.getPageCache().put("FormShowParameter", showParameterJson(p));
        plugIns(view);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        for (IFormPlugin plugin : view.plugins()) plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            record("[" + p.getFormId() + "] cancelled: " + pre.getCancelMessage());
            return null;
        }
        // the host asks for the controls and the entity type the plug-ins add at run time
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view, new kd.bos.entity.MainEntityType(p.getFormId()));
        for (IFormPlugin plugin : view.plugins()) {
            if (!(plugin instanceof kd.bos.form.plugin.AbstractFormPlugin)) continue;
            ((kd.bos.form.plugin.AbstractFormPlugin) plugin).loadCustomControlMetas(metas);
            ((kd.bos.form.plugin.AbstractFormPlugin) plugin).getEntityType(typeArgs);
        }
        if (!metas.getItems().isEmpty()) view.record("customControls " + JSON.toJSONString(metas.getItems()));
        if (typeArgs.getNewEntityType() != null) view.setEntityType(typeArgs.getNewEntityType());
        views.put(p.getPageId(), view);
        // A form shown inside a container of its parent is part of the parent's page: the parent stays active.
        if (parent == null || p.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) active = view;
        view.record("open, caption: " + p.getCaption());
        dynamicPage(view, p);
        view.loadData();
        return view;
    }

    /** Makes the form's plug-ins, as the host does for each request: they hear initialize and registerListener. */
    private static void plugIns(StandInView view) {
        FormDef def = view.def();
        view.plugins().clear();
        for (String className : def.plugins) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
        for (IFormPlugin plugin : view.plugins()) plugin.initialize();
        for (IFormPlugin plugin : view.plugins()) plugin.registerListener(new EventObject(view));
        for (com.alibaba.fastjson.JSONObject c : def.controls.values()) {
            // the main toolbar of a bill or list: every plug-in hears its items
            if (c.getBooleanValue("main") && view.getControl(c.getString("key")) instanceof Toolbar) {
                for (IFormPlugin plugin : view.plugins()) ((Toolbar) view.getControl(c.getString("key"))).addItemClickListener((kd.bos.form.control.events.ItemClickListener) plugin);
            }
        }
    }

    /**
     * A new request: each open form's plug-ins are made afresh (their state lives in the page cache), its controls
     * forgetting the listeners the former ones registered.
     */
    private void request() {
        for (StandInView v : new ArrayList<>(views.values())) {
            if (v.isClosed()) continue;
            for (Control c : v.controls()) {
                for (Class<?> k = c.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                    for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                        if (!java.util.Collection.class.isAssignableFrom(f.getType()) || !(f.getGenericType().getTypeName() + f.getName()).toLowerCase().contains("listener")) continue;
                        try {
                            f.setAccessible(true);
                            ((java.util.Collection<?>) f.get(c)).clear();
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            plugIns(v);
        }
    }

    void closed(StandInView view) {
        if (active == view) active = (StandInView) view.getParentView();
    }

    public void click(StandInView view, String key) { control(view, key).click(); }

    public void itemClick(StandInView view, String toolbarKey, String itemKey) {
        Control bar = control(view, toolbarKey);
        if (bar instanceof kd.bos.form.container.Tab) ((kd.bos.form.container.Tab) bar).itemClick(itemKey); // a tab page's menu item
        else ((Toolbar) bar).itemClick(itemKey, itemKey);
    }

    public void search(StandInView view, String key, String text) { ((Search) control(view, key)).search(text); }

    public void setValue(StandInView view, String field, Object value) {
        com.alibaba.fastjson.JSONObject c = view.def().controls.get(field.toLowerCase());
        if (c != null && value instanceof String && String.valueOf(c.getString("type")).endsWith("CheckBoxEdit")) value = Boolean.valueOf((String) value);
        // the value posts back: the plug-ins hear beforeFieldPostBack, which may change or cancel it
        kd.bos.form.events.BeforeFieldPostBackEvent post = new kd.bos.form.events.BeforeFieldPostBackEvent(view, field, value);
        for (IFormPlugin plugin : new ArrayList<>(view.plugins())) plugin.beforeFieldPostBack(post);
        if (post.isCancel()) return;
        view.getModel().setValue(field, post.getValue());
    }

    /** A user's answer to the confirm shown; as the host, the OK button answers Yes. */
    public void confirm(StandInView view, String result) { view.answerConfirm("OK".equals(result) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(result)); }

    private Control control(StandInView view, String key) {
        Control c = view.getControl(key);
        if (c == null) throw new IllegalArgumentException("form " + view.getFormId() + " has no control " + key);
        return c;
    }

    /**
     * Replays one step on the active form: click:KEY, item:TOOLBAR/ITEM, set:FIELD=VALUE,
     * search:KEY=TEXT, confirm:Yes|No|OK|Cancel, return:JSON (the form returns data and closes), close,
     * focus:FORMID (switch to that open form), tab:TAB=PAGE (select a tab page), listitem:LIST=OP:JSON (an action on an item of a custom list), row:ENTRY=N / dblrow:ENTRY=N (click / double-click a grid row),
     * node:TREE=ID / dblnode:TREE=ID (click / double-click a tree node), checknodes:TREE=ID,ID (check tree nodes),
     * listbox:KEY=ITEM (click a list box item), colall:ENTRY=COLUMN (check a column's "all" box).
     * listbox:KEY=ITEM (click a list box item).
     * focus:FORMID (switch to that open form), row:ENTRY=ROW (click an entry row), select:ENTRY=ROW,ROW (select rows; none: no row),
     * link:ENTRY.FIELD=ROW (click a hyperlink cell), node:TREE=ID (click a tree node), check:TREE=ID and uncheck:TREE=ID
     * (tick a tree node), remove:LIST=VALUE (remove an item of a selected list; no value: remove all), button:FIELD (a field's button),
     * show:FORMID=JSON or show:FORMID/ACTIONID=JSON (the active form shows a form with these custom parameters, as
     * the designer opens an editor; with an action id its first plug-in hears the close), op:KEY (the form
     * runs operation KEY: beforeDoOperation, then afterDoOperation unless a plug-in cancelled), list:LIST=COL,COL (the list
     * shows its entity's rows in these columns).
     * the designer opens an editor; with an action id its first plug-in hears the close), op:KEY (run an operation),
     * open:FORMID (open another form as the host's start does), pick:ROW,ROW (select rows of a list),
     * listlink:FIELD@ROW (click a list cell's hyperlink), upload:KEY=[urls or {name,url}] (upload files to a button
     * or attachment panel), rows:ENTRY (print an entry's rows), gpt:CLASS/ACTION=JSON (the GPT chat service calls the
     * GPT action class back with its answer, PAGE_ID being the active form's page), collect:CLASS (the host's data
     * collection calls a data collect service's collectData and collectBatchData), wspush:CLASS=JSON (the host's
     * web-socket pusher hands the script debugger's message to a message pusher; PAGE_ID is the active form's page),
     * convert:CLASS=ID (the host reads the entity design of that page through a metadata converter), erd:CLASS=ID/TABLE
     * (the client's ER diagram asks the ER data class for the entity's tables and links, that table active).
     */
    public void step(String step) {
        request();
        StandInView view = active();
        if (view == null && !step.startsWith("open:") && !step.startsWith("focus:")) throw new IllegalStateException("no form is open");
        kd.bos.context.RequestContext.beginRequest(); // each step is a request of its own
        for (StandInView v : views.values()) v.getActionResult(); // the client actions went with the last response
        int colon = step.indexOf(':');
        String kind = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        String left = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String right = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
        switch (kind) {
            case "click": click(view, arg); break;
            case "item": itemClick(view, arg.substring(0, arg.indexOf('/')), arg.substring(arg.indexOf('/') + 1)); break;
            case "set": setValue(view, left, right); break;
            case "search": search(view, left, right); break;
            case "confirm": confirm(view, arg); break;
            case "return": view.returnDataToParent(JSON.parse(arg)); view.close(); break;
            case "close": view.close(); break;
            case "focus": focus(arg); break;
            case "tab": ((kd.bos.form.container.Tab) control(view, left)).select(right); break;
            case "listitem": ((kd.bos.list.BizCustomList) control(view, left)).itemClick(right.substring(0, right.indexOf(':')), right.substring(right.indexOf(':') + 1)); break;
            case "row": ((kd.bos.form.control.AbstractGrid) control(view, left)).rowClick(Integer.parseInt(right)); break;
            case "dblrow": ((kd.bos.form.control.AbstractGrid) control(view, left)).rowDoubleClick(Integer.parseInt(right)); break;
            case "node": ((kd.bos.form.control.TreeView) control(view, left)).nodeClick(right); break;
            case "dblnode": ((kd.bos.form.control.TreeView) control(view, left)).nodeDoubleClick(right); break;
            case "listbox": ((kd.bos.ext.form.control.Listbox) control(view, left)).listboxClick(right); break;
            case "colall": ((kd.bos.form.control.EntryGrid) control(view, left)).colAllChecked(right, true); break;
            case "checknodes": ((kd.bos.form.control.TreeView) control(view, left)).check(java.util.Arrays.asList(right.split(","))); break;
            case "select": ((kd.bos.form.control.AbstractGrid) control(view, left)).select(right.isEmpty() ? new int[0] : java.util.Arrays.stream(right.split(",")).mapToInt(Integer::parseInt).toArray()); break;
            case "link": ((kd.bos.form.control.AbstractGrid) control(view, left.substring(0, left.indexOf('.')))).hyperLinkClick(left.substring(left.indexOf('.') + 1), Integer.parseInt(right)); break;
            case "check": ((kd.bos.form.control.TreeView) control(view, left)).nodeCheck(right, true); break;
            case "uncheck": ((kd.bos.form.control.TreeView) control(view, left)).nodeCheck(right, false); break;
            case "remove": ((kd.bos.list.F7SelectedList) control(view, left)).removeClick(right == null || right.isEmpty() ? null : right); break;
            case "show": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(left.contains("/") ? left.substring(0, left.indexOf('/')) : left);
                if (left.contains("/")) {
                    Object listener = view.plugins().isEmpty() ? "standin" : view.plugins().get(0);
                    p.setCloseCallBack(new kd.bos.form.CloseCallBack(listener, left.substring(left.indexOf('/') + 1)));
                }
                if (right != null) p.setCustomParams(JSON.parseObject(right));
                view.showForm(p);
                break;
            }
            case "reply": view.replyOfChild(JSON.parse(arg)); break;
            case "list": ((kd.bos.list.BillList) control(view, left)).load(right.split(",")); break;
            case "button": ((kd.bos.form.field.FieldEdit) control(view, arg)).buttonClick(); break;
            case "op": view.invokeOperation(arg); break;
            case "gpt": gpt(view, left, right); break;
            case "collect": collect(arg); break;
            case "wspush": wspush(view, left, right); break;
            case "convert": convert(left, right); break;
            case "erd": erd(view, left, right.substring(0, right.indexOf('/')), right.substring(right.indexOf('/') + 1)); break;
            case "open": open(arg); break;
            case "endselect": ((kd.bos.list.MobileList) control(view, left)).endSelect(JSON.parse(right)); break;
            case "mob": ((kd.bos.list.MobileList) control(view, left)).fire(right.substring(0, right.indexOf(':')), JSON.parse(right.substring(right.indexOf(':') + 1))); break;
            case "pick": ((kd.bos.mvc.list.ListView) view).select(java.util.Arrays.stream(arg.split(",")).mapToInt(Integer::parseInt).toArray()); break;
            case "listlink": ((kd.bos.mvc.list.ListView) view).hyperLinkClick(arg.substring(0, arg.indexOf('@')), Integer.parseInt(arg.substring(arg.indexOf('@') + 1))); break;
            case "upload": upload(control(view, left), JSON.parseArray(right).toArray()); break;
            case "rows": { // rows:ENTRY prints the entry's rows (rows: prints the form's header data)
                if (arg.isEmpty()) { view.record("data " + view.getModel().getDataEntity()); break; }
                kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(arg);
                for (int r = 0; r < rows.size(); r++) view.record(arg + " row " + r + ": " + rows.get(r).getValues());
                break;
            }
            case "bar": designerBar(view, left, right); break;
            case "drop": { // drop:DESIGNER=[ITEM,CONTAINER]: the user drops an entity item on a container of the designer
                com.alibaba.fastjson.JSONArray dropped = JSON.parseArray(right);
                ((kd.bos.form.control.FormDesigner) control(view, left)).dropEntityItem(dropped.getJSONObject(0), dropped.getJSONObject(1));
                break;
            }
            case "dcall": designerCall(view, left, right); break;
            case "progress": progress(view, arg); break;
            case "code": ((kd.bos.form.control.KingScriptEdit) control(view, left)).type(right); break;
            case "editor": editorAction(view, left, right); break;
            case "call": designerCall(view, left, right); break;
            case "filter": filterEdit(view, left, right); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }
    /** The show parameter as the host caches it in the page cache under "FormShowParameter". */
    static String showParameterJson(FormShowParameter p) {
        com.alibaba.fastjson.JSONObject style = new com.alibaba.fastjson.JSONObject();
        style.put("ShowType", p.getOpenStyle().getShowType().toString());
        style.put("TargetKey", p.getOpenStyle().getTargetKey());
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("FormId", p.getFormId());
        json.put("PageId", p.getPageId());
        json.put("OpenStyle", style);
        json.put("CustomParams", p.getCustomParams());
        return json.toJSONString();
    }
    /**
     * A form id given as FORMID?KEY=VALUE&amp;... opens with those custom parameters; the key
     * "targetKey" sets the open style's target (the tab the host opens it in).
     */
    private static void openParams(FormShowParameter p) {
        String id = p.getFormId();
        if (id == null || !id.contains("?")) return;
        p.setFormId(id.substring(0, id.indexOf('?')));
        for (String pair : id.substring(id.indexOf('?') + 1).split("&")) {
            if (!pair.contains("=")) continue;
            String k = pair.substring(0, pair.indexOf('=')), v = pair.substring(pair.indexOf('=') + 1);
            if ("targetKey".equals(k)) p.getOpenStyle().setTargetKey(v); else p.setCustomParam(k, v);
        }
    }
    private static Host current;
    { current = this; }
    /** The host made last: the one a session's lookups go to. */
    public static Host current() { return current; }

    /** Runs an operation of the form: its plug-ins hear beforeDoOperation, then (a save stores the data) afterDoOperation unless cancelled. */
    public void operate(StandInView view, String operateKey) {
        kd.bos.entity.operate.Donothing operate = new kd.bos.entity.operate.Donothing(operateKey);
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(operate);
        for (kd.bos.form.plugin.IFormPlugin p : new java.util.ArrayList<>(view.plugins())) p.beforeDoOperation(before);
        if (before.isCancel()) return;
        kd.bos.form.events.AfterDoOperationEventArgs after = new kd.bos.form.events.AfterDoOperationEventArgs(operate, operateKey);
        if ("save".equals(operateKey)) {
            // A save writes the form's data into the store under the form id.
            Object pk = Store.get().save(view.getFormId(), view.getModel().getDataEntity(true)).getPkValue();
            after.getOperationResult().getSuccessPkIds().add(pk);
            view.record("saved " + view.getFormId() + " " + pk);
        }
        for (kd.bos.form.plugin.IFormPlugin p : new java.util.ArrayList<>(view.plugins())) p.afterDoOperation(after);
    }

    private static Host last;

    public Host() { last = this; }

    /** The host made last: the session the host's static helpers (SessionManager) act in. */
    public static Host last() { return last; }

    /** A user's upload of files (their URLs, or {name, url} maps) to a button or an attachment panel. */
    private void upload(Control c, Object[] urls) {
        if (c instanceof kd.bos.form.control.AttachmentPanel) ((kd.bos.form.control.AttachmentPanel) c).upload(urls);
        else ((kd.bos.form.control.Button) c).upload(urls);
    }

    /**
     * The GPT chat service (a server that cannot be had here) calling back one of the program's GPT actions with
     * its answer: the action class (an IGPTAction, or an IGPTFormAction on the active page) hears invokeAction.
     */
    @SuppressWarnings("unchecked")
    private void gpt(StandInView view, String classAndAction, String json) {
        String className = classAndAction.substring(0, classAndAction.indexOf('/'));
        String action = classAndAction.substring(classAndAction.indexOf('/') + 1);
        Map<String, String> params = new LinkedHashMap<>();
        if (json != null) JSON.parseObject(json).forEach((k, v) -> params.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        params.putIfAbsent("PAGE_ID", view.getPageId());
        Object result;
        try {
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            result = target instanceof kd.bos.form.gpt.IGPTFormAction
                    ? ((kd.bos.form.gpt.IGPTFormAction) target).invokeAction(view.getPageId(), action, params)
                    : ((kd.bos.form.gpt.IGPTAction) target).invokeAction(action, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("GPT action " + className, e);
        }
        record("[gpt] " + action + " -> " + JSON.toJSONString(result));
    }

    /** collect:CLASS: the host's usage data collection calls the service for one report and for a batch. */
    private void collect(String className) {
        kd.bos.portal.datalog.service.IDataCollectService service;
        try {
            service = (kd.bos.portal.datalog.service.IDataCollectService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("data collect service " + className, e);
        }
        record("[collect] collectData -> " + JSON.toJSONString(service.collectData(), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        record("[collect] collectBatchData -> " + JSON.toJSONString(service.collectBatchData()));
    }

    /** wspush:CLASS=JSON: the script debugger's message for a page reaches the host's web-socket pusher class. */
    private void wspush(StandInView view, String className, String json) {
        int pushed = Store.get().rows("bos_pushmessage").size();
        try {
            ((kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher) Class.forName(className).getDeclaredConstructor().newInstance())
                    .pushMessage(json.replace("PAGE_ID", view.getPageId()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("message pusher " + className, e);
        }
        for (kd.bos.dataentity.entity.DynamicObject m : Store.get().rows("bos_pushmessage").subList(pushed, Store.get().rows("bos_pushmessage").size())) {
            String to = view.getPageId().equals(m.getString("pageid")) ? "this page" : m.getString("pageid");
            record("[wspush] pushed to " + m.getString("range") + " " + to + ": " + m.getString("content"));
        }
    }

    /** convert:CLASS=ID: the host converts the page's stored entity design through the converter class. */
    private void convert(String className, String id) {
        Map<String, Object> design = kd.bos.metadata.dao.MetadataDao.loadDesignerMetadata(id);
        @SuppressWarnings("unchecked")
        Map<String, Object> content = design == null ? null : (Map<String, Object>) design.get("entitymeta");
        if (content == null) throw new IllegalArgumentException("no entity design " + id);
        kd.bos.metadata.AbstractMetadata meta;
        try {
            java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true); // a converter may be of its package only
            meta = ((kd.bos.metadata.dao.converter.IMetadataConverter) c.newInstance()).convertTo(content);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("metadata converter " + className, e);
        }
        List<String> items = new ArrayList<>();
        if (meta instanceof kd.bos.metadata.entity.EntityMetadata) {
            for (kd.bos.metadata.entity.EntityItem<?> i : ((kd.bos.metadata.entity.EntityMetadata) meta).getItems()) items.add(i.getClass().getSimpleName() + " " + i.getKey() + (i.getParentId() == null ? "" : " in " + i.getParentId()));
        }
        record("[convert] " + meta.getClass().getSimpleName() + " " + meta.getKey() + " " + meta.getName() + ": " + items);
    }

    /** erd:CLASS=ID/TABLE: the client's ER diagram asks the class for the entity's ER data (tables and links), the table active. */
    private void erd(StandInView view, String className, String entityId, String table) {
        kd.bos.metadata.entity.EntityMetadata meta = (kd.bos.metadata.entity.EntityMetadata) kd.bos.metadata.dao.MetadataDao.readRuntimeMeta(entityId, kd.bos.metadata.dao.MetaCategory.Entity);
        String data;
        try {
            data = (String) Class.forName(className).getMethod("getErdData", String.class, String.class, String.class, String.class, kd.bos.form.IPageCache.class)
                    .invoke(null, entityId, meta.getKey(), meta.getRootEntity().getdbRoute(), table, view.getPageCache());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("ER data of " + className, e);
        }
        JSONObject er = data == null || data.isEmpty() ? new JSONObject() : JSON.parseObject(data);
        List<String> tables = new ArrayList<>();
        if (er.getJSONObject("table") != null) for (Object t : er.getJSONObject("table").getJSONArray("tables")) tables.add(((JSONObject) t).getString("name") + (((JSONObject) t).getJSONObject("ui").getBooleanValue("active") ? " (active)" : ""));
        List<String> links = new ArrayList<>();
        if (er.getJSONObject("relationship") != null) for (Object r : er.getJSONObject("relationship").getJSONArray("relationships")) links.add(((JSONObject) r).getString("relationshipType"));
        record("[erd] " + meta.getKey() + ": tables " + tables + ", relationships " + links);
    }

    /** bar:DESIGNER=ITEM or bar:DESIGNER=JSON: a user's click on the designer's toolbar (the client's parameters). */
    private void designerBar(StandInView view, String key, String arg) {
        kd.bos.form.control.Control c = control(view, key);
        if (arg.startsWith("{")) ((kd.bos.form.control.EntityDesigner) c).barClick(JSON.parseObject(arg));
        else ((kd.bos.form.control.ProFormDesigner) c).barClick(arg);
    }

    /** dcall:DESIGNER=ACTION:JSON: the client designer calls the server with an action and its parameter. */
    private void designerCall(StandInView view, String key, String arg) {
        int colon = arg.indexOf(':');
        String action = colon < 0 ? arg : arg.substring(0, colon);
        Object param = colon < 0 ? null : JSON.parse(arg.substring(colon + 1));
        ((kd.bos.form.control.ProFormDesigner) control(view, key)).call(action, param);
    }

    /** progress:BAR (or progress:BAR=N): N ticks (default 1) of a started progress bar, as the client polls it. */
    private void progress(StandInView view, String arg) {
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        int ticks = arg.contains("=") ? Integer.parseInt(arg.substring(arg.indexOf('=') + 1)) : 1;
        kd.bos.form.control.ProgressBar bar = (kd.bos.form.control.ProgressBar) control(view, key);
        for (int i = 0; i < ticks && !view.isClosed(); i++) bar.tick();
    }

    /** The script editor sends an action: editor:KEY=ACTION or editor:KEY=ACTION:JSON (its parameters). */
    @SuppressWarnings("unchecked")
    private void editorAction(StandInView view, String key, String arg) {
        int colon = arg.indexOf(':');
        String action = colon < 0 ? arg : arg.substring(0, colon);
        Map<String, Object> param = colon < 0 ? null : JSON.parseObject(arg.substring(colon + 1), Map.class);
        ((kd.bos.form.control.KingScriptEdit) control(view, key)).action(action, param);
    }


    /** A page the plug-ins build at run time: they give its entity type (getEntityType) and the metadata of the controls they add. */
    private void dynamicPage(StandInView view, FormShowParameter p) {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs types = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view, view.getModel().getDataEntityType());
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        for (IFormPlugin plugin : view.plugins()) {
            if (!(plugin instanceof kd.bos.form.plugin.AbstractFormPlugin)) continue;
            ((kd.bos.form.plugin.AbstractFormPlugin) plugin).getEntityType(types);
            ((kd.bos.form.plugin.AbstractFormPlugin) plugin).loadCustomControlMetas(metas);
        }
        if (types.getNewEntityType() != null) ((StandInModel) view.getModel()).useEntityType(types.getNewEntityType());
        if (!metas.getItems().isEmpty()) view.record("custom controls " + JSON.toJSONString(metas.getItems()));
    }

    /** filter:GRID=[{"FieldName":..,"CompareType":..,"Value":[{"Value":..}]}]: the user's rows in a filter grid. */
    private void filterEdit(StandInView view, String key, String rows) {
        kd.bos.entity.filter.FilterCondition c = new kd.bos.entity.filter.FilterCondition();
        c.setFilterRow(JSON.parseArray(rows, kd.bos.entity.filter.SimpleFilterRow.class));
        ((kd.bos.form.control.FilterGrid) control(view, key)).edit(c);
    }
}
