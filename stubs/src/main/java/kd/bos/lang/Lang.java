// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        for (Lang l : values()) if (l.name().equalsIgnoreCase(name)) return l;
        return zh_CN;
    }

    public static Lang get() { return from(standin.Store.get().setting("lang", "zh_CN")); }
}
