// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

/** A value in several languages, by language. */
public interface ILocaleValue<T> extends java.util.Map<String, T> {
    void setItem(String lang, T value);
}
