// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears the ticks of a progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
