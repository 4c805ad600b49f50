// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;

import standin.Store;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current user's language (setting "lang", zh_CN when unset). */
    public static Lang get() { return Lang.valueOf(Store.get().setting("lang", "zh_CN")); }
}
