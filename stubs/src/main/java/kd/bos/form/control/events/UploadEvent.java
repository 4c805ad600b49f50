// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Files uploaded to a control: their URLs, or {name, url} maps. */
public class UploadEvent extends java.util.EventObject {
    private final Object[] urls;
    public UploadEvent(Object source, Object[] urls) { super(source); this.urls = urls; }
    public Object[] getUrls() { return urls; }
}
