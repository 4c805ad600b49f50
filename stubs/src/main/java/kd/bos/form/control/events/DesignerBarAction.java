// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public enum DesignerBarAction { Click, OpenLayoutList }
