// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.Map;

import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/** Writes an app's metadata (see AppMetaServiceHelper.save). */
public class AppWriter {
    /** The writer's result: success, with the id written. */
    public Map<String, Object> save(AppMetadata meta) {
        Map<String, Object> result = new java.util.HashMap<>(AppMetaServiceHelper.save(meta));
        result.putIfAbsent("success", true);
        result.putIfAbsent("id", meta.getId());
        return result;
    }
}
