// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A key pressed in a designer. */
public class KeyPressArgs {
    private final int keyCode;
    private final boolean ctrlKey;

    public KeyPressArgs(int keyCode, boolean ctrlKey) { this.keyCode = keyCode; this.ctrlKey = ctrlKey; }

    public int getKeyCode() { return keyCode; }
    public boolean isCtrlKey() { return ctrlKey; }
}
