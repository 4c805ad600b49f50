// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears a shortcut key pressed in a designer. */
public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs e);
}
