// Stand-in for the platform host (not the real platform): only what the program calls.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The stand-in's serializer of plain objects: the getters marked Simple/Collection/ComplexPropertyAttribute
 * are the properties (named by the attribute, else by the getter without "get"/"is"), written to XML
 * elements or to maps ("_Type_" holds the class's simple name) and read back through the setters, or
 * into the list the getter returns. Simple values: text, numbers, booleans, enums, LocaleString (its
 * language values as child elements), maps (JSON text).
 */
public class Beans {
    public static final String TYPE = "_Type_";

    public static final class Prop {
        public String name;
        public Method getter;
        public Method setter;
        public int kind; // 0 simple, 1 collection, 2 complex
        public Class<?> itemType;
    }

    public static List<Prop> props(Class<?> c) {
        List<Prop> list = new ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
            SimplePropertyAttribute s = m.getAnnotation(SimplePropertyAttribute.class);
            CollectionPropertyAttribute col = m.getAnnotation(CollectionPropertyAttribute.class);
            ComplexPropertyAttribute cx = m.getAnnotation(ComplexPropertyAttribute.class);
            if (s == null && col == null && cx == null) continue;
            String base = m.getName().startsWith("is") ? m.getName().substring(2) : m.getName().substring(3);
            Prop p = new Prop();
            String named = s != null ? s.name() : col != null ? col.name() : cx.name();
            p.name = named.isEmpty() ? base : named;
            p.getter = m;
            p.kind = s != null ? 0 : col != null ? 1 : 2;
            p.itemType = col != null ? col.collectionItemPropertyType() : m.getReturnType();
            for (Method set : c.getMethods()) {
                if (set.getName().equals("set" + base) && set.getParameterCount() == 1) p.setter = set;
            }
            list.add(p);
        }
        list.sort((a, b) -> a.name.compareTo(b.name));
        return list;
    }

    private static Object get(Prop p, Object o) {
        try { return p.getter.invoke(o); } catch (ReflectiveOperationException e) { throw new IllegalStateException(p.name, e); }
    }

    private static void set(Prop p, Object o, Object v) {
        if (p.setter == null) return;
        try { p.setter.invoke(o, convert(v, p.setter.getParameterTypes()[0])); } catch (ReflectiveOperationException e) { throw new IllegalStateException(p.name, e); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Class<?> t) {
        if (v == null) return t.isPrimitive() ? (t == boolean.class ? Boolean.FALSE : t == long.class ? 0L : t == double.class ? 0d : 0) : null;
        if (t.isInstance(v)) return v;
        String s = v.toString();
        if (t == String.class) return s;
        if (t == int.class || t == Integer.class) return s.isEmpty() ? 0 : Integer.valueOf(s);
        if (t == long.class || t == Long.class) return s.isEmpty() ? 0L : Long.valueOf(s);
        if (t == double.class || t == Double.class) return Double.valueOf(s);
        if (t == boolean.class || t == Boolean.class) return "true".equalsIgnoreCase(s) || "1".equals(s);
        if (t == java.math.BigDecimal.class) return new java.math.BigDecimal(s);
        if (t.isEnum()) return Enum.valueOf((Class<Enum>) t, s);
        if (t == LocaleString.class || t == kd.bos.dataentity.entity.ILocaleString.class) {
            if (v instanceof Map) return LocaleString.fromMap((Map<String, String>) v);
            return new LocaleString(s);
        }
        if (Map.class.isAssignableFrom(t)) return v instanceof Map ? v : JSON.parseObject(s);
        return v;
    }

    // ---------------- XML ----------------

    public static String toXml(Object o) {
        StringBuilder sb = new StringBuilder();
        writeXml(sb, o.getClass().getSimpleName(), o);
        return sb.toString();
    }

    private static void writeXml(StringBuilder sb, String tag, Object o) {
        sb.append('<').append(tag).append('>');
        for (Prop p : props(o.getClass())) {
            Object v = get(p, o);
            if (v == null) continue;
            if (p.kind == 1) {
                Collection<?> items = (Collection<?>) v;
                if (items.isEmpty()) continue;
                sb.append('<').append(p.name).append('>');
                for (Object item : items) {
                    if (item != null) writeXml(sb, item.getClass().getSimpleName(), item);
                }
                sb.append("</").append(p.name).append('>');
            } else if (p.kind == 2) {
                writeXml(sb, p.name, v);
            } else if (v instanceof LocaleString) {
                sb.append('<').append(p.name).append('>');
                for (Map.Entry<String, String> e : ((LocaleString) v).entrySet()) {
                    if (e.getValue() != null) sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
                }
                sb.append("</").append(p.name).append('>');
            } else {
                String text = v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : v.toString();
                sb.append('<').append(p.name).append('>').append(esc(text)).append("</").append(p.name).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Reads the XML into the target (or a new object of the root element's type). */
    public static Object fromXml(String xml, Object target, Map<String, Class<?>> types) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            Object o = target != null ? target : newInstance(types.get(root.getTagName()), root.getTagName());
            readXml(root, o, types);
            return o;
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable XML: " + e.getMessage(), e);
        }
    }

    private static Object newInstance(Class<?> c, String name) {
        if (c == null) throw new IllegalArgumentException("no type " + name);
        try { return c.getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalStateException(name, e); }
    }

    @SuppressWarnings("unchecked")
    private static void readXml(Element el, Object o, Map<String, Class<?>> types) {
        List<Prop> props = props(o.getClass());
        for (Element child : children(el)) {
            Prop p = null;
            for (Prop q : props) if (q.name.equalsIgnoreCase(child.getTagName())) p = q;
            if (p == null) continue;
            if (p.kind == 1) {
                Collection<Object> list = (Collection<Object>) get(p, o);
                if (list == null) { list = new ArrayList<>(); set(p, o, list); }
                for (Element itemEl : children(child)) {
                    Class<?> c = types.getOrDefault(itemEl.getTagName(), p.itemType);
                    if (c.getSimpleName().equals(itemEl.getTagName()) || types.containsKey(itemEl.getTagName()) || p.itemType != Object.class) {
                        Object item = newInstance(c, itemEl.getTagName());
                        readXml(itemEl, item, types);
                        list.add(item);
                    }
                }
            } else if (p.kind == 2) {
                Object sub = get(p, o);
                if (sub == null) { sub = newInstance(p.getter.getReturnType(), p.name); set(p, o, sub); }
                readXml(child, sub, types);
            } else if (LocaleString.class.isAssignableFrom(p.getter.getReturnType()) || kd.bos.dataentity.entity.ILocaleString.class == p.getter.getReturnType()) {
                List<Element> langs = children(child);
                LocaleString ls = new LocaleString();
                if (langs.isEmpty()) ls.setLocaleValue(child.getTextContent());
                for (Element l : langs) ls.put(l.getTagName(), l.getTextContent());
                set(p, o, ls);
            } else {
                set(p, o, child.getTextContent());
            }
        }
    }

    private static List<Element> children(Element el) {
        List<Element> list = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    // ---------------- maps ----------------

    public static Map<String, Object> toMap(Object o) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, o.getClass().getSimpleName());
        for (Prop p : props(o.getClass())) {
            Object v = get(p, o);
            if (v == null) continue;
            if (p.kind == 1) {
                List<Object> items = new ArrayList<>();
                for (Object item : (Collection<?>) v) items.add(item == null ? null : toMap(item));
                map.put(p.name, items);
            } else if (p.kind == 2) {
                map.put(p.name, toMap(v));
            } else {
                map.put(p.name, v instanceof LocaleString ? new LinkedHashMap<>((LocaleString) v) : v instanceof Enum ? v.toString() : v);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Object fromMap(Map<String, Object> map, Object target, Map<String, Class<?>> types) {
        Object o = target != null ? target : newInstance(types.get(String.valueOf(map.get(TYPE))), String.valueOf(map.get(TYPE)));
        for (Prop p : props(o.getClass())) {
            if (!map.containsKey(p.name)) continue;
            Object v = map.get(p.name);
            if (p.kind == 1 && v instanceof Collection) {
                Collection<Object> list = (Collection<Object>) get(p, o);
                if (list == null) { list = new ArrayList<>(); set(p, o, list); }
                for (Object item : (Collection<?>) v) {
                    Map<String, Object> m = (Map<String, Object>) item;
                    Class<?> c = types.getOrDefault(String.valueOf(m.get(TYPE)), p.itemType);
                    list.add(fromMap(m, newInstance(c, String.valueOf(m.get(TYPE))), types));
                }
            } else if (p.kind == 2 && v instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) v;
                Class<?> c = types.getOrDefault(String.valueOf(m.get(TYPE)), p.getter.getReturnType());
                set(p, o, fromMap(m, newInstance(c, p.name), types));
            } else {
                set(p, o, v);
            }
        }
        return o;
    }

    public static Map<String, Class<?>> types(List<?> dts) {
        Map<String, Class<?>> map = new LinkedHashMap<>();
        if (dts != null) for (Object t : dts) {
            if (t instanceof ClassType) map.put(((ClassType) t).getName(), ((ClassType) t).type());
            else if (t instanceof kd.bos.entity.EntityType && ((kd.bos.entity.EntityType) t).getBeanClass() != null) {
                Class<?> c = ((kd.bos.entity.EntityType) t).getBeanClass();
                map.put(c.getSimpleName(), c);
            }
        }
        return map;
    }
}
