// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PascalNameFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

/**
 * Turns metadata objects into maps and back, by their bean properties: a map holds "_Type_" (the class's simple
 * name) and one entry per property, named as the getter without "get"/"is" (Id, Key, Name, Items, ...).
 */
public class DcJsonSerializer {
    private final ListDcxmlBinder binder;

    public DcJsonSerializer(DomainModelBinder binder) { this.binder = binder; }
    /** A plain binder: the objects are the program's own, by their property attributes (standin.Beans). */
    public DcJsonSerializer(ListDcxmlBinder plain) { this.binder = plain; this.plain = true; }

    public Map<String, Object> serializeToMap(Object obj, Object base) {
        if (dcBinder != null) {
            // by the property attributes; a locale text stays a LocaleString (its text is the current language's)
            Map<String, Object> map = standin.Beans.toMap(obj);
            for (standin.Beans.Prop p : standin.Beans.props(obj.getClass())) {
                try {
                    Object v = p.getter.invoke(obj);
                    if (v instanceof LocaleString) map.put(p.name, v);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return map;
        }
        Map<String, Object> map = toMap(obj);
        if (binder instanceof DomainModelBinder && ((DomainModelBinder) binder).isLCIdSet()) localeText(map, ((DomainModelBinder) binder).getLCId());
        else if (!localeValueFull) localeText(map, kd.bos.lang.Lang.get().toString());
        return map;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        return fromMap(map, base);
    }

    static boolean isBean(Object v) {
        if (v == null || v instanceof Map || v instanceof Collection || v.getClass().isEnum()) return false;
        String n = v.getClass().getName();
        // the host's metadata objects and the items of its controls and filters (not its data objects)
        return n.startsWith("kd.bos.metadata.") || n.startsWith("kd.bos.") && !n.startsWith("kd.bos.dataentity.");
    }

    static Map<String, Object> toMap(Object obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", obj.getClass().getSimpleName());
        for (Method m : obj.getClass().getMethods()) {
            String prop = property(m);
            if (prop == null || setter(obj.getClass(), prop) == null) continue;
            try {
                Object v = m.invoke(obj);
                if (v != null) map.put(prop, toValue(v));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static Object toValue(Object v) {
        if (isBean(v)) return toMap(v);
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) list.add(toValue(o));
            return list;
        }
        return v;
    }

    private static String property(Method m) {
        if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) return n.substring(3);
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) return n.substring(2);
        return null;
    }

    private static Method setter(Class<?> cls, String prop) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals("set" + prop) && m.getParameterCount() == 1) return m;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Object fromMap(Map<String, Object> map, Object base) {
        String typeName = (String) map.get("_Type_");
        Class<?> cls = binder.bindToType(typeName);
        if (cls == null) {
            if (base != null) cls = base.getClass();
            else throw new IllegalArgumentException("unknown metadata type " + typeName);
        }
        try {
            Object obj = base != null && cls.isInstance(base) ? base : cls.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if ("_Type_".equals(e.getKey())) continue;
                Method set = setter(cls, e.getKey());
                if (set == null) continue;
                set.invoke(obj, convert(e.getValue(), set.getParameterTypes()[0], set.getGenericParameterTypes()[0]));
            }
            return obj;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot make " + typeName + ": " + ex, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private Object convert(Object v, Class<?> type, Type generic) {
        if (v == null) return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : 0) : null;
        if (type == Object.class && v instanceof Map && ((Map<?, ?>) v).containsKey("_Type_")) return fromMap((Map<String, Object>) v, null);
        // an empty collection comes back from XML as an empty element, i.e. empty text
        if (List.class.isAssignableFrom(type) && "".equals(v)) return new ArrayList<>();
        // a collection of one item comes back from XML as that item alone
        if (List.class.isAssignableFrom(type) && v instanceof Map && ((Map<?, ?>) v).containsKey("_Type_")) {
            List<Object> one = new ArrayList<>();
            one.add(fromMap((Map<String, Object>) v, null));
            return one;
        }
        if (type.isInstance(v) && !(v instanceof Map && isMetadataType(type)) && !(v instanceof List && elementType(generic) != null)) return v;
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("_Type_")) return fromMap((Map<String, Object>) v, null);
        // an element written without its type is of the property's type
        if (v instanceof Map && isMetadataType(type) && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            Map<String, Object> typed = new LinkedHashMap<>((Map<String, Object>) v);
            typed.put("_Type_", type.getSimpleName());
            return fromMap(typed, null);
        }
        if (type == LocaleString.class) return v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
        if (List.class.isAssignableFrom(type) && v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(o instanceof Map && ((Map<?, ?>) o).containsKey("_Type_") ? fromMap((Map<String, Object>) o, null) : o);
            }
            return list;
        }
        // an empty list is written as an empty element: its text is ""
        if (List.class.isAssignableFrom(type) && "".equals(v)) return new ArrayList<>();
        String s = v.toString();
        if (type == String.class) return s;
        if (type == int.class || type == Integer.class) return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
        if (type == long.class || type == Long.class) return s.isEmpty() ? 0L : Long.parseLong(s);
        if (type == short.class || type == Short.class) return s.isEmpty() ? (short) 0 : (short) Double.parseDouble(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) if (c.toString().equalsIgnoreCase(s)) return c;
        }
        return v;
    }

    private static boolean isMetadataType(Class<?> type) { return type.getName().startsWith("kd.bos.metadata.") || type.getName().startsWith("kd.bos.entity.mulentities.") || type == kd.bos.entity.list.JoinEntity.class; }

    private static Class<?> elementType(Type generic) {
        if (generic instanceof ParameterizedType) {
            Type t = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (t instanceof ParameterizedType) t = ((ParameterizedType) t).getRawType();
            if (t instanceof Class && (isMetadataType((Class<?>) t) || ((Class<?>) t).getName().startsWith("kd.bos.") && !((Class<?>) t).getName().startsWith("kd.bos.dataentity."))) return (Class<?>) t;
        }
        return null;
    }


    public String serializeToString(Object value, Object baseObject) {
        ValueFilter locale = (object, name, v) -> v instanceof LocaleString ? v.toString() : v;
        return JSON.toJSONString(value, new SerializeFilter[] {new PascalNameFilter(), locale});
    }

    private boolean plain;
    /** Sets the bean properties of the object from a map (unknown keys are skipped). */
    public static void applyProperties(Object obj, Map<String, Object> values) { Map<String, Object> m = new LinkedHashMap<>(values); m.put("_Type_", obj.getClass().getSimpleName()); new DcJsonSerializer(new DomainModelBinder(null)).fromMap(m, obj); }

    /** A serializer of these entity types: a "_Type_" names one by its bean class's simple name; none means the first. */
    public DcJsonSerializer(List<kd.bos.dataentity.metadata.IDataEntityType> types) {
        this.binder = new ListDcxmlBinder(false, types) {
            @Override public Class<?> bindToType(String typeName) {
                for (Object t : types) {
                    Class<?> cls = ((kd.bos.entity.EntityType) t).getBeanClass();
                    if (typeName == null || cls.getSimpleName().equals(typeName)) return cls;
                }
                // a type the given ones hold (as FilterValue in SimpleFilterRow): a class of their package
                for (Object t : types) {
                    try {
                        return Class.forName(((kd.bos.entity.EntityType) t).getBeanClass().getPackageName() + "." + typeName);
                    } catch (ClassNotFoundException e) {
                        // next type's package
                    }
                }
                return null;
            }
        };
    }

    /** The object a JSON string of its properties (as serializeToString writes them) stands for. */
    public Object deserializeFromString(String json, Object base) {
        return fromMap(JSON.parseObject(json), base);
    }
    private boolean localeValueFull = true;
    /** Whether locale values are written per language; if not, as the current language's text. */
    public void setIsLocaleValueFull(boolean full) { this.localeValueFull = full; }
    private DcBinder dcBinder;
    /** A serializer whose binder names the entity types: objects by their property attributes (standin.Beans). */
    public DcJsonSerializer(DcBinder binder) { this.binder = new ListDcxmlBinder(); this.dcBinder = binder; }
    /** The object a map of its properties (as a JSON object's value) stands for. */
    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Object map, Object base) {
        return deserializeFromMap((Map<String, Object>) map, base);
    }

    /** Locale values become their text in the language (as the host writes them when the binder has one). */
    @SuppressWarnings("unchecked")
    private static void localeText(Object v, String lang) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (e.getValue() instanceof LocaleString) {
                    String text = ((LocaleString) e.getValue()).get(lang);
                    e.setValue(text != null ? text : e.getValue().toString());
                } else {
                    localeText(e.getValue(), lang);
                }
            }
        } else if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) localeText(o, lang);
        }
    }
}
