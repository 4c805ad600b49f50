// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** A vector icon control. */
public class Vector extends Control {
    public void setFontClass(String fontClass) { record("fontClass", fontClass); }
}
