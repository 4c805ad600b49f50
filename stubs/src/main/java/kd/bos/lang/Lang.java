// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;

import kd.bos.context.RequestContext;
import standin.Store;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current user's language. */
    public static Lang get() { return zh_CN; }

    /** The language's locale (its toString is the name, e.g. zh_CN, as the locale columns hold it). */
    public java.util.Locale getLocale() { return java.util.Locale.forLanguageTag(name().replace('_', '-')); }
    public static Lang from(String name) {
        for (Lang l : values()) if (l.name().equalsIgnoreCase(name)) return l;
        return zh_CN;
    }
}
