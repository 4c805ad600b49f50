// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(java.util.EventObject evt) { }
    default void upload(UploadEvent evt) { }
    default void afterUpload(UploadEvent evt) { }
    default void afterRemove(UploadEvent evt) { }
    default void remove(UploadEvent evt) { }
}
