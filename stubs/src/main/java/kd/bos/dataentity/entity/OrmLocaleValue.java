// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.entity.LocaleString;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() { }
    public OrmLocaleValue(String value) { super(value); }
}
