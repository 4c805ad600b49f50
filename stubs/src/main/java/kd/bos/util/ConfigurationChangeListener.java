// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
