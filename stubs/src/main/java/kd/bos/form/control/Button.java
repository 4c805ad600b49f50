// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public class Button extends Control {
    public void setText(String text) { record("text", text); }
    private final java.util.List<kd.bos.form.control.events.ItemClickListener> itemListeners = new java.util.ArrayList<>();
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) { itemListeners.add(listener); }
}
