// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/** Text in several languages; the default language is zh_CN. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public LocaleString() { }
    public LocaleString(String value) { setLocaleValue(value); }
    public LocaleString(String lang, String value) { put(lang, value); }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) s.putAll(map);
        return s;
    }

    public String getLocaleValue() { String v = get("zh_CN"); return v != null || isEmpty() ? v : values().iterator().next(); }
    public void setLocaleValue(String value) { put("zh_CN", value); }
    public String getLocaleValue_zh_CN() { return get("zh_CN"); }
    public String getLocaleValue_en() { return get("en_US"); }
    public void setItem(String lang, String value) { put(lang, value); }
    public String getItem(String lang) { return get(lang); }

    @Override
    public String toString() { String v = getLocaleValue(); return v == null ? "" : v; }
    public String getLocaleValue_zh_TW() { return get("zh_TW"); }
    public String getDefaultItem() { return getLocaleValue(); }
    /** Text in a language given as another text: its items are taken (the language's own value when it has one). */
    public LocaleString(String lang, LocaleString value) { if (value != null) putAll(value); }
}
