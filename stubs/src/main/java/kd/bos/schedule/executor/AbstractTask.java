// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A background task: the stand-in runs it at once and keeps its progress and returned data. */
public abstract class AbstractTask {
    private final Map<String, Object> customData = new LinkedHashMap<>();
    private int progress;
    private String progressDesc;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() { return customData; }
    public int getProgress() { return progress; }
    public String getProgressDesc() { return progressDesc; }
}
