// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

public interface ILocaleString extends ILocaleValue<String> {
    String getLocaleValue();
    void setLocaleValue(String value);
    /** The default language's text (the stand-in keeps the current language as the default). */
    default String getDefaultItem() { return getLocaleValue(); }
}
