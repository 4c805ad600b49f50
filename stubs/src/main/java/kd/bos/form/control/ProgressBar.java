// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: started, it ticks (the client polls); each tick the listeners set the percent shown. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }
    public void start() { started = true; record("progress start", percent); }
    public void stop() { started = false; record("progress stop", percent); }
    public void setPercent(int percent) { this.percent = percent; record("progress", percent); }
    public boolean isStarted() { return started; }
    public int getPercent() { return percent; }

    /** One tick of the started bar: the listeners hear onProgress and the bar shows the progress they set. */
    public void tick() {
        if (!started) { record("progress idle", percent); return; }
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(e);
        percent = e.getProgress();
        record("progress", percent);
    }
}
