// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel: the files uploaded to it ({name, url}) and its upload listeners. */
public class AttachmentPanel extends Control implements kd.bos.mservice.svc.attach.IAttachmentPanel {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    public void addUploadListener(UploadListener l) { listeners.add(l); }
    public List<Map<String, Object>> getAttachmentData() { return attachments; }

    @SuppressWarnings("unchecked")
    public void upload(Object[] urls) {
        for (Object u : urls) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (u instanceof Map) m.putAll((Map<String, Object>) u); else { m.put("url", u); m.put("name", u); }
            attachments.add(m);
        }
        record("upload", attachments);
        for (UploadListener l : new ArrayList<>(listeners)) l.upload(new UploadEvent(this, urls));
        for (UploadListener l : new ArrayList<>(listeners)) l.afterUpload(new UploadEvent(this, urls));
    }
    /** The files bound to the panel as the plug-in gives them. */
    public void bindData(List<Map<String, Object>> files) {
        attachments.clear();
        attachments.addAll(files);
        record("bindData", files);
    }

    /** A user's removal of an uploaded file ({name, url}): the listeners hear remove, then afterRemove. */
    @SuppressWarnings("unchecked")
    public void remove(Object file) {
        Object url = file instanceof Map ? ((Map<String, Object>) file).get("url") : file;
        attachments.removeIf(m -> url.equals(m.get("url")));
        record("remove", url);
        for (UploadListener l : new ArrayList<>(listeners)) l.remove(new UploadEvent(this, new Object[] {file}));
        for (UploadListener l : new ArrayList<>(listeners)) l.afterRemove(new UploadEvent(this, new Object[] {file}));
    }
}
