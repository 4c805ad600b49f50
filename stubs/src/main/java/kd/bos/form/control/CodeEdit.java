// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;
    public void setText(String text) { this.text = text; record("text", text); }
    public String getText() { return text; }
}
