// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.Map;

import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/** Writes an app's metadata (see AppMetaServiceHelper.save). */
public class AppWriter {
    public Map<String, Object> save(AppMetadata meta) { return AppMetaServiceHelper.save(meta); }
}
