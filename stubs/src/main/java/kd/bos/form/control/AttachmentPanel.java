// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel: the files uploaded to it ({name, url}) and its upload listeners. */
public class AttachmentPanel extends Control {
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
    }
}
