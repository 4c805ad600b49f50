// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
    void setFieldProperty(String key, String property, Object value);
    void invokeControlMethod(String key, String method, Object... args);
    kd.bos.form.control.AbstractGrid.EntryGridState getEntryState(String key);
    void setClientLocalStorage(String key, String value);


    default void removeAction(String action) { }
    /** The client's local storage: the store setting "localStorage.&lt;key&gt;". */
    default String getClientLocalStorage(String key) { return standin.Store.get().setting("localStorage." + key, null); }
}
