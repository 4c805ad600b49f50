// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.entity.LocaleString;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() { }
    public OrmLocaleValue(String value) { super(value); }
    /** The value as a multi-language one: text is taken as the default language's. */
    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
        } else if (value != null) {
            v.setLocaleValue(value.toString());
        }
        return v;
    }
}
