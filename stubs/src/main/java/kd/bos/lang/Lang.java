// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;
import standin.Store;
import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The current user's language. */
    public static Lang get() { return zh_CN; }

    public String getLocale() { return name().replace('_', '-'); }
}
