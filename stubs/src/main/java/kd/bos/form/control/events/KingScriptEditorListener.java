// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears the actions of a script editor. */
public interface KingScriptEditorListener {
    default void codeEditorAction(KingScriptEditorEvent e) { }
}
