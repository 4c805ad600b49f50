// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.util.Map<String, String> {
    String getLocaleValue();
    void setLocaleValue(String value);
}
