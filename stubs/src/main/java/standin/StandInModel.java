// Stand-in for the platform host (not the real platform): a form's data model on a DynamicObject.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

/** Holds the form's data; setValue fires propertyChanged to the plug-ins unless inside beginInit/endInit. */
public class StandInModel extends kd.bos.mvc.form.FormDataModel implements IDataModel {
    private final StandInView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean changed;

    public StandInModel(StandInView view) {
        this.view = view;
        createNewData();
    }

    @Override
    public Object createNewData() {
        data = new DynamicObject(view.def() != null && view.def().json.getBooleanValue("basedata") ? basedataType() : new kd.bos.entity.MainEntityType(view.getFormId()));
        registerDeclaredFields();
        uncheckBoxes(data, null);
        applyDefaults(data, null);
        // as the host, new data that a plug-in asks for is made through the plug-ins' createNewData and afterCreateNewData
        kd.bos.entity.datamodel.events.BizDataEventArgs made = new kd.bos.entity.datamodel.events.BizDataEventArgs(view);
        for (IFormPlugin p : new ArrayList<>(view.plugins())) p.createNewData(made);
        if (made.getDataEntity() instanceof DynamicObject) data = (DynamicObject) made.getDataEntity();
        beginInit();
        try {
            for (IFormPlugin p : new ArrayList<>(view.plugins())) p.afterCreateNewData(new java.util.EventObject(view));
        } finally {
            endInit();
        }
        return data;
    }

    public void setDataEntity(DynamicObject data) { this.data = data; }

    private String entryOf(String key) {
        String entry = view.def() == null ? null : view.def().entryOf(key);
        if (entry == null && view.entityType() != null) {
            // an entry that a plug-in registered on the entity type at run time
            for (Map.Entry<String, DynamicObjectType> e : view.entityType().getAllEntities().entrySet()) {
                if (e.getValue().getProperty(key) != null) return e.getKey().toLowerCase();
            }
        }
        return entry;
    }

    @Override public Object getValue(String key) { key = key.toLowerCase();
        if (isMulBasedata(key)) return mulBasedata(key);
        String entry = entryOf(key);
        return entry == null ? orEmpty(key, data.get(key)) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    /** An unset text field reads as the host's empty text (a multi-language one as empty texts). */
    private Object orEmpty(String key, Object value) {
        String type = value != null || view.def() == null || view.def().controls.get(key) == null ? null : view.def().controls.get(key).getString("type");
        return "TextEdit".equals(type) || "TextAreaEdit".equals(type) ? "" : "MulLangTextEdit".equals(type) ? new kd.bos.dataentity.entity.OrmLocaleValue() : value;
    }

    @Override public Object getValue(String key, int row) { key = key.toLowerCase();
        String entry = entryOf(key);
        if (entry == null) return orEmpty(key, data.get(key));
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : orEmpty(key, rows.get(row).get(key));
    }

    @Override public void setValue(String key, Object value) { key = key.toLowerCase();
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override public void setValue(String key, Object value, int row) { key = key.toLowerCase();
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : (row >= 0 && row < getEntryRowCount(entry) ? getEntryEntity(entry).get(row) : null);
        if (target == null) return;
        String ref = view.def() == null ? null : view.def().refOf(key);
        boolean mulBasedata = view.def() != null && view.def().controls.get(key) != null && "MulBasedataEdit".equals(view.def().controls.get(key).getString("type"));
        if (ref != null && value != null && !(value instanceof DynamicObject) && !mulBasedata) value = Store.get().find(ref, value);
        if (value instanceof String && isCheckBox(key)) value = Boolean.valueOf((String) value);
        // a check box holds false, not null, as the host's boolean property does
        if (value == null && isCheckBox(key)) value = Boolean.FALSE;
        if (mulBasedata && !(value instanceof DynamicObjectCollection)) value = mulBasedata(view.def().controls.get(key), value);
        // an integer field holds an Integer, as the host's model converts what it is given
        if (value instanceof String && view.def() != null && view.def().controls.get(key) != null && "IntegerEdit".equals(view.def().controls.get(key).getString("type"))) value = ((String) value).isBlank() ? 0 : Integer.valueOf(((String) value).trim());
        // a decimal field holds a BigDecimal, as the host's model converts what it is given
        if (value instanceof String && view.def() != null && view.def().controls.get(key) != null && "DecimalEdit".equals(view.def().controls.get(key).getString("type"))) value = ((String) value).isBlank() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(((String) value).trim());
        // a text field of an entry holds a String, as the host's model converts a number or a locale text it is given
        if ((value instanceof Number || value instanceof kd.bos.dataentity.entity.LocaleString) && entry != null && view.def() != null && view.def().controls.get(key) != null && "TextEdit".equals(view.def().controls.get(key).getString("type"))) value = value.toString();
        // a combo field holds its value as text
        if (value != null && !(value instanceof String) && view.def() != null && view.def().controls.get(key) != null && java.util.Arrays.asList("ComboEdit", "MulComboEdit").contains(view.def().controls.get(key).getString("type"))) value = value.toString();
        // a multi-language field holds a locale value, an empty one when set to nothing, as the host's model
        if (view.def() != null && view.def().controls.get(key) != null && "MulLangTextEdit".equals(view.def().controls.get(key).getString("type"))) value = value == null ? new kd.bos.dataentity.entity.OrmLocaleValue() : kd.bos.dataentity.entity.OrmLocaleValue.of(value);
        // a combo field holds its item's value as text, as the host's model converts what it is given
        if (value != null && !(value instanceof String) && view.def() != null && view.def().controls.get(key) != null && "ComboEdit".equals(view.def().controls.get(key).getString("type"))) value = String.valueOf(value);
        Object old = target.get(key);
        target.set(key, value);
        changed = true;
        // as the host, a value set to what the field already holds is no change and fires nothing
        if (initDepth == 0 && !java.util.Objects.equals(old, value)) {
            PropertyChangedArgs e = new PropertyChangedArgs(new DynamicProperty(key, Object.class),
                    new ChangeData[] {new ChangeData(target, entry == null ? 0 : row, old, value)});
            for (IFormPlugin p : view.plugins()) p.propertyChanged(e);
        }
    }

    @Override public DynamicObject getDataEntity() { return data; }
    @Override public DynamicObject getDataEntity(boolean includeEntry) { return data; }
    /** The form's type; data of a plain type (e.g. a stored row) answers a main entity type of its name and properties. */
    @Override public kd.bos.entity.MainEntityType getDataEntityType() {
        DynamicObjectType type = data.getDataEntityType();
        if (type instanceof kd.bos.entity.MainEntityType) return (kd.bos.entity.MainEntityType) type;
        kd.bos.entity.MainEntityType main = new kd.bos.entity.MainEntityType(type.getName());
        main.setAlias(type.getAlias());
        type.copyPropertiesTo(main);
        return main;
    }
    /** The entry's rows; the row type holds the fields that the form definition places in the entry. */
    @Override public DynamicObjectCollection getEntryEntity(String entryKey) {
        entryKey = entryKey.toLowerCase();
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObjectType type = rows.getDynamicObjectType();
        if (type != null && view.def() != null) {
            for (com.alibaba.fastjson.JSONObject c : view.def().controls.values()) {
                if (entryKey.equalsIgnoreCase(c.getString("entry")) && type.getProperty(c.getString("key")) == null) {
                    type.registerSimpleProperty(new DynamicProperty(c.getString("key"), Object.class));
                }
            }
        }
        return rows;
    }
    @Override public DynamicObject getEntryRowEntity(String entryKey, int row) { entryKey = entryKey.toLowerCase();
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }
    @Override public int getEntryRowCount(String entryKey) { entryKey = entryKey.toLowerCase(); return getEntryEntity(entryKey).size(); }
    @Override public int createNewEntryRow(String entryKey) {
        entryKey = entryKey.toLowerCase();
        DynamicObject newRow = getEntryEntity(entryKey).addNew();
        newRow.set("seq", getEntryRowCount(entryKey));
        if (view.def() != null) {
            for (com.alibaba.fastjson.JSONObject c : view.def().controls.values()) {
                if (entryKey.equals(c.getString("entry")) && isCheckBox(c)) newRow.set(c.getString("key"), Boolean.FALSE);
            }
        }
        uncheckBoxes(newRow, entryKey);
        applyDefaults(newRow, entryKey);
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs added = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
            new kd.bos.entity.property.EntryProp(entryKey, null), new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(row, newRow)});
        for (IFormPlugin p : new java.util.ArrayList<>(view.plugins())) p.afterAddRow(added);
        return row;
    }
    @Override public int[] batchCreateNewEntryRow(String entryKey, int count) { entryKey = entryKey.toLowerCase();
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) rows[i] = createNewEntryRow(entryKey);
        return rows;
    }
    @Override public void deleteEntryData(String entryKey) { entryKey = entryKey.toLowerCase(); getEntryEntity(entryKey).clear(); currentRows.remove(entryKey); }
    @Override public void deleteEntryRow(String entryKey, int row) { entryKey = entryKey.toLowerCase(); getEntryEntity(entryKey).remove(row); }
    @Override public void deleteEntryRows(String entryKey, int[] rows) { entryKey = entryKey.toLowerCase();
        DynamicObjectCollection all = getEntryEntity(entryKey);
        java.util.List<DynamicObject> gone = new ArrayList<>();
        for (int r : rows) gone.add(all.get(r));
        all.removeAll(gone);
    }
    @Override public int getEntryCurrentRowIndex(String entryKey) { entryKey = entryKey.toLowerCase();
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }
    @Override public void setEntryCurrentRowIndex(String entryKey, int row) { entryKey = entryKey.toLowerCase(); currentRows.put(entryKey, row); }
    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { initDepth = Math.max(0, initDepth - 1); }
    @Override public void setDataChanged(boolean changed) { this.changed = changed; }
    @Override public boolean getDataChanged() { return changed; }
    /** The property of a field the form declares (or the data type registers), else null. */
    @Override public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) { key = key.toLowerCase();
        String entry = entryOf(key);
        DynamicProperty p = (entry == null ? data.getDataEntityType() : getEntryEntity(entry).getDynamicObjectType()).getProperty(key);
        if (p != null) return p;
        return view.def() != null && view.def().controls.containsKey(key) ? new DynamicProperty(key, Object.class) : null;
    }
    /** Registers the fields the form declares on the header's type, or on their entry's row type. */
    private void registerDeclaredFields() {
        if (view.def() == null) return;
        for (com.alibaba.fastjson.JSONObject c : view.def().controls.values()) {
            try {
                if (!kd.bos.form.field.FieldEdit.class.isAssignableFrom(FormDef.controlClass(c.getString("type")))) continue;
            } catch (ClassNotFoundException e) {
                continue;
            }
            String entry = c.getString("entry");
            DynamicObjectType type = entry == null ? data.getDataEntityType() : data.getDynamicObjectCollection(entry).getDynamicObjectType();
            if (entry != null && data.getDataEntityType().getProperty(entry) == null) {
                // the entry is a property of the form's type, its rows of the entry's type
                data.getDataEntityType().registerSimpleProperty(new kd.bos.entity.property.EntryProp(entry, type));
            }
            if (type.getProperty(c.getString("key")) == null) {
                boolean combo = String.valueOf(c.getString("type")).endsWith("ComboEdit");
                type.registerSimpleProperty(combo ? new kd.bos.entity.property.ComboProp(c.getString("key"))
                    : isCheckBox(c) ? new kd.bos.entity.property.BooleanProp(c.getString("key"))
                    : new DynamicProperty(c.getString("key"), Object.class));
                if (combo && c.getJSONObject("items") != null) {
                    // the combo's items as the form designs them: value -> name
                    for (Map.Entry<String, Object> it : c.getJSONObject("items").entrySet()) ((kd.bos.entity.property.ComboProp) type.getProperty(c.getString("key"))).getComboItems()
                        .add(new kd.bos.entity.ValueMapItem(null, it.getKey(), new kd.bos.dataentity.entity.LocaleString(String.valueOf(it.getValue()))));
                }
            }
            if (entry == null && isCheckBox(c)) data.set(c.getString("key"), Boolean.FALSE);
            if (entry == null && "MulBasedataEdit".equals(c.getString("type"))) data.set(c.getString("key"), mulBasedata(c, null));
        }
    }
    @Override public void moveEntryRowsUp(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int r : sorted) if (r > 0 && r < all.size()) java.util.Collections.swap(all, r, r - 1);
    }
    @Override public void moveEntryRowsDown(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) if (sorted[i] >= 0 && sorted[i] < all.size() - 1) java.util.Collections.swap(all, sorted[i], sorted[i] + 1);
    }
    /** A check box field holds false until set. */
    private static boolean isCheckBox(com.alibaba.fastjson.JSONObject c) {
        return "CheckBoxEdit".equals(c.getString("type")) || "kd.bos.form.field.CheckBoxEdit".equals(c.getString("type"));
    }
    /** The entry's row type gets a property for each field the form declares in that entry. */
    private void registerEntryFields(String entryKey) {
        DynamicObjectType type = getEntryEntity(entryKey).getDynamicObjectType();
        if (view.def() == null) return;
        for (String key : view.def().controls.keySet()) {
            if (entryKey.equals(view.def().entryOf(key)) && type.getProperty(key) == null) {
                type.registerSimpleProperty(new DynamicProperty(key, Object.class));
            }
        }
    }
    private final Map<String, Object> contextVariables = new HashMap<>();

    @Override public void putContextVariable(String key, Object value) { contextVariables.put(key, value); }
    @Override public Object getContextVariable(String key) { return contextVariables.get(key); }

    /** Whether the form declares the field as a check box (type CheckBoxEdit). */
    private boolean isCheckBox(String key) {
        return view.def() != null && view.def().controls.containsKey(key)
                && "CheckBoxEdit".equals(view.def().controls.get(key).getString("type"));
    }

    /** The check boxes of the header (entry null) or of an entry's new row start unchecked. */
    private void uncheckBoxes(DynamicObject row, String entry) {
        if (view.def() == null) return;
        for (String key : view.def().controls.keySet()) {
            if (isCheckBox(key) && java.util.Objects.equals(entry, view.def().entryOf(key))) row.set(key, Boolean.FALSE);
        }
    }


    /** Sets a reference field to the row of its entity ("ref" in the form definition) with the id. */
    @Override public void setItemValueByID(String key, Object pk) {
        String ref = view.def() == null ? null : view.def().refOf(key);
        if (isMulBasedata(key.toLowerCase())) {
            setMulBasedata(key.toLowerCase(), pk);
            return;
        }
        setValue(key, pk == null || ref == null ? null : Store.get().find(ref, pk));
    }

    /** Removes the entry rows that hold no value. */
    @Override public void clearNoDataRow() {
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection) ((DynamicObjectCollection) v).removeIf(r -> r.getValues().entrySet().stream().allMatch(x -> "seq".equals(x.getKey()) || x.getValue() == null || "".equals(x.getValue())));
        }
    }

    /** A new row's default values: a field's "default" in the form definition, false for a check box, empty multi-language text. */
    private void applyDefaults(DynamicObject row, String entry) {
        if (view.def() == null) return;
        for (com.alibaba.fastjson.JSONObject c : view.def().controls.values()) {
            if (!java.util.Objects.equals(entry, c.getString("entry"))) continue;
            if (c.containsKey("default")) row.set(c.getString("key"), c.get("default"));
            else if ("CheckBoxEdit".equals(c.getString("type"))) row.set(c.getString("key"), Boolean.FALSE);
            else if ("MulLangTextEdit".equals(c.getString("type"))) row.set(c.getString("key"), new kd.bos.dataentity.entity.OrmLocaleValue());
        }
    }

    /** Swaps the row with the one above it (the first row stays). */
    @Override public void moveEntryRowUp(String entryKey, int row) {
        moveEntryRowsUp(entryKey, new int[] {row});
        if (row > 0) currentRows.put(entryKey.toLowerCase(), row - 1);
    }

    /** Swaps the row with the one below it (the last row stays). */
    @Override public void moveEntryRowDown(String entryKey, int row) {
        moveEntryRowsDown(entryKey, new int[] {row});
        if (row < getEntryRowCount(entryKey) - 1) currentRows.put(entryKey.toLowerCase(), row + 1);
    }

    /** Moves the rows to the top, keeping their order. */
    @Override public void setEntryRowTop(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        java.util.List<DynamicObject> top = new ArrayList<>();
        for (int r : rows) if (r >= 0 && r < all.size()) top.add(all.get(r));
        all.removeAll(top);
        all.addAll(0, top);
        int seq = 1;
        for (DynamicObject r : all) r.set("seq", seq++);
    }

    /** Inserts a new row at the index. */
    @Override public int insertEntryRow(String entryKey, int row) {
        if (view.def() != null && view.def().controls.get(entryKey) != null
                && String.valueOf(view.def().controls.get(entryKey).getString("type")).endsWith("TreeEntryGrid")) {
            // a tree entry: the new row is a child of the row, kept after the rows already there
            int child = createNewEntryRow(entryKey);
            getEntryRowEntity(entryKey, child).set("parentrow", row);
            return child;
        }
        int last = createNewEntryRow(entryKey);
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, last));
        all.add(at, all.remove(last));
        int seq = 1;
        for (DynamicObject r : all) r.set("seq", seq++);
        currentRows.put(entryKey.toLowerCase(), at);
        return at;
    }
    @Override public void setItemValueByID(String key, Object pk, int row) {
        String ref = view.def() == null ? null : view.def().refOf(key);
        if (view.def() != null && view.def().entryOf(key) == null && isMulBasedata(key.toLowerCase())) {
            setMulBasedata(key.toLowerCase(), pk);
            return;
        }
        setValue(key, pk == null || ref == null ? null : Store.get().find(ref, pk), row);
    }
    @Override public void setItemValueByNumber(String key, String number, int row) {
        String ref = view.def() == null ? null : view.def().refOf(key);
        DynamicObject found = null;
        if (number != null && ref != null) for (DynamicObject o : Store.get().rows(ref)) if (number.equals(o.getString("number"))) found = o;
        setValue(key, found, row);
    }
    /**
     * A multi-select base data field's value: rows whose "fbasedataid" refers to an object of the field's "ref" entity,
     * from ids (a list, or a text of ids joined by commas).
     */
    private DynamicObjectCollection mulBasedata(com.alibaba.fastjson.JSONObject c, Object ids) {
        DynamicObjectType rowType = new DynamicObjectType(c.getString("key"));
        kd.bos.entity.property.BasedataProp ref = new kd.bos.entity.property.BasedataProp("fbasedataid");
        kd.bos.entity.BasedataEntityType refType = new kd.bos.entity.BasedataEntityType(c.getString("ref"));
        refType.registerSimpleProperty(new DynamicProperty("id", Object.class));
        ref.setComplexType(refType);
        rowType.registerSimpleProperty(ref);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, data);
        java.util.List<Object> list = ids == null ? new ArrayList<>() : ids instanceof java.util.Collection ? new ArrayList<>((java.util.Collection<?>) ids) : new ArrayList<>(java.util.Arrays.asList(ids.toString().split(",")));
        for (Object id : list) {
            if (id == null || id.toString().isBlank()) continue;
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", Store.get().find(c.getString("ref"), id.toString().trim()));
            rows.add(row);
        }
        return rows;
    }

    /**
     * The model of a form whose definition says "basedata": base data with an id, its multi-language fields as such, and
     * their per-language rows (the locale entry MultiLanguageText: pkid, LocaleId and each of those fields).
     */
    private kd.bos.entity.BasedataEntityType basedataType() {
        kd.bos.entity.BasedataEntityType type = new kd.bos.entity.BasedataEntityType(view.getFormId());
        kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty id = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("id", Object.class);
        id.setPrimaryKey(true);
        type.registerSimpleProperty(id);
        DynamicObjectType locale = new DynamicObjectType("MultiLanguageText");
        locale.registerSimpleProperty(new DynamicProperty("pkid", Object.class));
        locale.registerSimpleProperty(new DynamicProperty("LocaleId", Object.class));
        for (com.alibaba.fastjson.JSONObject c : view.def().controls.values()) {
            if (!"MulLangTextEdit".equals(c.getString("type"))) continue;
            type.registerSimpleProperty(new kd.bos.entity.property.MuliLangTextProp(c.getString("key")));
            locale.registerSimpleProperty(new DynamicProperty(c.getString("key"), Object.class));
        }
        type.registerSimpleProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty("MultiLanguageText", locale));
        return type;
    }

    /** The form's data on the entity type the plug-ins gave (getEntityType): new data of that type. */
    public void useEntityType(kd.bos.entity.MainEntityType type) {
        data = new DynamicObject(type);
        registerDeclaredFields();
        uncheckBoxes(data, null);
        applyDefaults(data, null);
    }

    private boolean isMulBasedata(String key) {
        com.alibaba.fastjson.JSONObject c = view.def() == null ? null : view.def().controls.get(key);
        return c != null && "MulBasedataEdit".equals(c.getString("type"));
    }

    /** A multi-select base data field's rows: each holds the picked row of its entity under "fbasedataid". */
    private DynamicObjectCollection mulBasedata(String key) {
        Object v = data.get(key);
        if (v instanceof DynamicObjectCollection) return (DynamicObjectCollection) v;
        kd.bos.entity.BasedataEntityType refType = new kd.bos.entity.BasedataEntityType(view.def().refOf(key));
        refType.registerSimpleProperty(new DynamicProperty("id", Object.class));
        kd.bos.entity.property.BasedataProp prop = new kd.bos.entity.property.BasedataProp("fbasedataid");
        prop.setComplexType(refType);
        DynamicObjectType rowType = new DynamicObjectType(key);
        rowType.registerSimpleProperty(prop);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, data);
        data.set(key, rows);
        return rows;
    }

    /** Picks the rows of the ids (a list or a comma-joined text) in a multi-select base data field. */
    private void setMulBasedata(String key, Object pks) {
        DynamicObjectCollection rows = mulBasedata(key);
        rows.clear();
        if (pks == null) return;
        for (String pk : String.valueOf(pks).split(",")) {
            DynamicObject found = Store.get().find(view.def().refOf(key), pk.trim());
            if (found != null) rows.addNew().set("fbasedataid", found);
        }
    }
}
