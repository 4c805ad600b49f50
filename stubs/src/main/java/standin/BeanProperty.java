// Stand-in for the platform host (not the real platform): a property of an ORM class's entity type, read and
// written through the class's getter and setter.
package standin;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A property of a bean: its getter and setter (a list-valued one is a collection property). */
public class BeanProperty extends DynamicProperty {
    private final Method getter;
    private final Method setter;

    public BeanProperty(String name, Method getter, Method setter) {
        super(name, getter.getReturnType());
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public Object getValue(Object bean) {
        try {
            return getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getName(), e);
        }
    }

    @Override
    public Object getValueFast(Object bean) { return getValue(bean); }

    @Override
    public void setValue(Object bean, Object value) {
        Class<?> t = setter.getParameterTypes()[0];
        Object v = value;
        if (v != null && !t.isInstance(v) && !(t.isPrimitive() && !(v instanceof String))) {
            String s = v.toString();
            if (t == String.class) v = s;
            else if (t == kd.bos.dataentity.entity.LocaleString.class) v = new kd.bos.dataentity.entity.LocaleString(s);
            else if (t == int.class || t == Integer.class) v = s.isEmpty() ? 0 : Integer.valueOf(s);
            else if (t == boolean.class || t == Boolean.class) v = Boolean.valueOf(s);
        } else if (v instanceof String && t.isPrimitive()) {
            String s = (String) v;
            v = t == boolean.class ? Boolean.valueOf(s) : t == int.class ? (Object) (s.isEmpty() ? 0 : Integer.valueOf(s)) : v;
        }
        if (v == null && t.isPrimitive()) return;
        try {
            setter.invoke(bean, v);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IllegalStateException(getName(), e);
        }
    }

    /** A bean property whose value is no list: a simple property. */
    public static class Simple extends BeanProperty implements kd.bos.dataentity.metadata.ISimpleProperty {
        public Simple(String name, Method getter, Method setter) { super(name, getter, setter); }
    }

    /** Registers on the type the properties of the class: its getter and setter pairs. */
    public static void register(kd.bos.entity.EntityType type, Class<?> cls) {
        for (Method g : cls.getMethods()) {
            if (g.getParameterCount() != 0 || java.lang.reflect.Modifier.isStatic(g.getModifiers()) || g.getDeclaringClass() == Object.class) continue;
            String n = g.getName();
            String name = n.startsWith("get") && n.length() > 3 ? n.substring(3)
                    : n.startsWith("is") && n.length() > 2 && (g.getReturnType() == boolean.class || g.getReturnType() == Boolean.class) ? n.substring(2) : null;
            if (name == null) continue;
            for (Method s : cls.getMethods()) {
                if (s.getName().equals("set" + name) && s.getParameterCount() == 1) {
                    type.registerSimpleProperty(java.util.List.class.isAssignableFrom(g.getReturnType()) ? new BeanProperty(name, g, s) : new Simple(name, g, s));
                    break;
                }
            }
        }
    }
}
