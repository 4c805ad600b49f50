// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public class Button extends Control {
    public void setText(String text) { record("text", text); }
    private final java.util.List<kd.bos.form.control.events.ItemClickListener> itemListeners = new java.util.ArrayList<>();
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) { itemListeners.add(listener); }

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();
    public void addUploadListener(kd.bos.form.control.events.UploadListener l) { uploadListeners.add(l); }
    /** A user's upload through this button: the listeners hear upload with the files' URLs. */
    public void upload(Object[] urls) {
        record("upload", java.util.Arrays.toString(urls));
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) l.upload(new kd.bos.form.control.events.UploadEvent(this, urls));
    }
    public void setOperationKey(String operationKey) { record("operationKey", operationKey); }
}
