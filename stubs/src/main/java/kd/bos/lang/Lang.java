// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;

import kd.bos.context.RequestContext;
import standin.Store;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current user's language. */
    public static Lang get() { return zh_CN; }

    /** The language's locale (printing as zh_CN, the stored locale ids). */
    public java.util.Locale getLocale() { return new java.util.Locale(name().substring(0, 2), name().substring(3)); }
    public static Lang from(String name) {
        for (Lang l : values()) if (l.name().equalsIgnoreCase(name)) return l;
        return zh_CN;
    }
}
