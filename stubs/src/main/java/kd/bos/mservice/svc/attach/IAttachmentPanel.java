// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/** An attachment panel as the plug-ins see it. */
public interface IAttachmentPanel {
    void addUploadListener(UploadListener listener);
    void bindData(List<Map<String, Object>> files);
}
