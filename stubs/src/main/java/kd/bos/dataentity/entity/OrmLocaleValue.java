// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

/** A multi-language value as the ORM reads it. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() { }
    public OrmLocaleValue(String value) { super(value); }
}
