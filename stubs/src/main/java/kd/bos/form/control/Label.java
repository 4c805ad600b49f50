// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) { record("text", text); }
    public void addTips(kd.bos.entity.Tips tips) { record("tips", tips); }
}
