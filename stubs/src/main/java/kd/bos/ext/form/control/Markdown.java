// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A markdown text control. */
public class Markdown extends Control {
    public void setText(String text) { record("text", text == null ? null : text.replace("\r\n", "\\n")); }
}
