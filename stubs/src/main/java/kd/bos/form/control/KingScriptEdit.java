// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.control.events.KingScriptEditorListener;

/** The script editor control: its text and the listeners that hear the editor's actions. */
public class KingScriptEdit extends Control {
    private String text;
    private final List<KingScriptEditorListener> listeners = new ArrayList<>();

    public void addScriptEditorListener(KingScriptEditorListener listener) { listeners.add(listener); }
    public void setText(String text) { this.text = text; record("text", text); }
    public String getText() { return text; }

    /** The user typed this text into the editor. */
    public void type(String text) { this.text = text; }

    /** The editor on the client sends an action with its parameters: the listeners hear codeEditorAction. */
    public void action(String key, Map<String, Object> param) {
        KingScriptEditorEvent e = new KingScriptEditorEvent(this, key, param);
        for (KingScriptEditorListener l : new ArrayList<>(listeners)) l.codeEditorAction(e);
    }
}
