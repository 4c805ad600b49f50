// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;

import kd.bos.context.RequestContext;
import standin.Store;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }

    public String getLocale() { return name().replace('_', '-'); }
}
