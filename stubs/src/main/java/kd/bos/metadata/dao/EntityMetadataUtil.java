// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/** Builds an entity's metadata from the designer's items: maps with "_Type_" and the item's properties. */
public class EntityMetadataUtil {
    private static final String[] PACKAGES = {"kd.bos.metadata.entity.", "kd.bos.metadata.entity.commonfield.",
        "kd.bos.metadata.entity.businessfield."};

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        if (items == null) return meta;
        for (Map<String, Object> map : items) {
            EntityItem<?> item = newItem(String.valueOf(map.get("_Type_")));
            if (item == null) continue;
            fill(item, map);
            meta.addItem(item);
        }
        return meta;
    }

    private static EntityItem<?> newItem(String type) {
        for (String pkg : PACKAGES) {
            try {
                Object o = Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                if (o instanceof EntityItem) return (EntityItem<?>) o;
            } catch (ReflectiveOperationException e) {
                // next package
            }
        }
        return null;
    }

    /** Sets each map value through the setter of the same name (case ignored). */
    @SuppressWarnings("unchecked")
    public static void fill(Object target, Map<String, Object> map) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
            String prop = m.getName().substring(3);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (!e.getKey().equalsIgnoreCase(prop) || e.getValue() == null) continue;
                Object v = e.getValue();
                Class<?> t = m.getParameterTypes()[0];
                try {
                    if (t == LocaleString.class) {
                        v = v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
                    } else if (t == String.class) {
                        v = v.toString();
                    } else if (v instanceof List && t == List.class) {
                        java.lang.reflect.Type g = m.getGenericParameterTypes()[0];
                        java.lang.reflect.Type arg = g instanceof java.lang.reflect.ParameterizedType ? ((java.lang.reflect.ParameterizedType) g).getActualTypeArguments()[0] : Object.class;
                        if (arg instanceof Class && !Map.class.isAssignableFrom((Class<?>) arg) && ((Class<?>) arg).getName().startsWith("kd.")) {
                            List<Object> beans = new java.util.ArrayList<>();
                            for (Object o : (List<?>) v) {
                                Object bean = ((Class<?>) arg).getDeclaredConstructor().newInstance();
                                if (o instanceof Map) fill(bean, (Map<String, Object>) o);
                                beans.add(bean);
                            }
                            v = beans;
                        } else {
                            v = JSON.parseObject(JSON.toJSONString(v), g);
                        }
                    } else {
                        v = TypeUtils.cast(v, t, null);
                    }
                    m.invoke(target, v);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // a value of another shape is left unset
                }
            }
        }
    }
}
