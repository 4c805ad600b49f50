// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A map-backed data object of a type. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() { this(new DynamicObjectType("dynamicobject")); }
    public DynamicObject(DynamicObjectType type) { this.type = type; }
    public DynamicObject(DynamicObjectType type, Object pk) { this(type); setPkValue(pk); }

    public DynamicObjectType getDataEntityType() { return type; }
    public Object get(String key) {
        Object v = values.get(keyOf(key));
        if (v == null && key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) return ((DynamicObject) ref).getPkValue();
            // an unset reference to rows of long ids, read by its id, gives 0 as the host's id property does
            if (ref == null && !values.containsKey(keyOf(key)) && standin.Store.get().longReference(type.getName(), key.substring(0, key.length() - 3))) return 0L;
        }
        if (v == null && key.contains(".")) {
            int dot = key.indexOf('.');
            Object ref = values.get(key.substring(0, dot));
            if (ref instanceof DynamicObject) return ((DynamicObject) ref).get(key.substring(dot + 1));
        }
        return v;
    }
    public void set(String key, Object value) { values.put(keyOf(key), value); }
    public boolean containsProperty(String key) { return values.containsKey(key) || type.getProperty(key) != null; }
    public Map<String, Object> getValues() { return values; }

    public Object getPkValue() { return values.get("id"); }
    public void setPkValue(Object pk) { values.put("id", pk); }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }
    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v == null || v.toString().isEmpty() ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }
    public int getInt(String key) { return (int) getLong(key); }
    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }
    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
    /** A date; a text date of the data file ("2026-12-01" or "2026-12-01 10:00:00") is read as such. */
    public Date getDate(String key) {
        Object v = get(key);
        if (v instanceof String && !((String) v).isEmpty()) {
            String t = (String) v;
            try {
                return new java.text.SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("not a date: " + t, e);
            }
        }
        return v instanceof String ? null : (Date) v;
    }
    public DynamicObject getDynamicObject(String key) { return (DynamicObject) get(key); }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        key = keyOf(key);
        Object v = values.get(key);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(key), this);
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String key) {
        Object v = values.get(key);
        if (v instanceof ILocaleString) return (ILocaleString) v;
        LocaleString s = new LocaleString(v == null ? null : v.toString());
        values.put(key, s);
        return s;
    }

    @Override
    public String toString() { return type.getName() + values; }

    /** Property names are matched ignoring case, as the host does: the name already held, else the given one. */
    private String keyOf(String key) {
        if (key == null || values.containsKey(key)) return key;
        for (String k : values.keySet()) if (k.equalsIgnoreCase(key)) return k;
        return key;
    }
    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) { set(property.getName(), value); }
    /** The value of a property; as the host, a multi-language property's per-language rows are made (empty) on first read. */
    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        Object v = get(property.getName());
        if (v == null && property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) {
            v = new LocaleDynamicObjectCollection(((kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) property).getDynamicCollectionItemPropertyType(), this);
            set(property.getName(), v);
        }
        return v;
    }
    private final DataEntityState dataEntityState = new DataEntityState();
    public DataEntityState getDataEntityState() { return dataEntityState; }
    /**
     * The value of the property at the index: of the type's registered properties, else of the values
     * with the primary key ("id") first, as the host's types begin with it, then in the order set.
     */
    public Object get(int index) {
        java.util.List<kd.bos.dataentity.metadata.dynamicobject.DynamicProperty> props = type.getProperties();
        if (!props.isEmpty()) return get(props.get(index).getName());
        java.util.List<Object> ordered = new java.util.ArrayList<>();
        if (values.containsKey("id")) ordered.add(values.get("id"));
        for (Map.Entry<String, Object> e : values.entrySet()) if (!"id".equals(e.getKey())) ordered.add(e.getValue());
        return ordered.get(index);
    }
    public String getString(int index) { Object v = get(index); return v == null ? null : v.toString(); }

    public DynamicObjectType getDynamicObjectType() { return type; }
}
