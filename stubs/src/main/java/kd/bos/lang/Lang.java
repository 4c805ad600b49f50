// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;
import standin.Store;
import kd.bos.context.RequestContext;

/** The session's language. */
public enum Lang {
    zh_CN, en_US, zh_TW;
    public static Lang get() { return Lang.valueOf(standin.Store.get().setting("lang", "zh_CN")); }

    public String getLocale() { return name().replace('_', '-'); }
}
