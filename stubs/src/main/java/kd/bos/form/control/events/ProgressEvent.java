// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A tick of a progress bar: the listeners set the progress to show. */
public class ProgressEvent extends java.util.EventObject {
    private int progress;
    private String text;
    public ProgressEvent(Object source) { super(source); }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
