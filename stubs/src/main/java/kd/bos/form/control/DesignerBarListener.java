// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public interface DesignerBarListener {
    void designerBarClick(kd.bos.form.control.events.DesignerBarEvent e);
    /** Before a toolbar click: a listener may set the parameter "doNextStep" to "false" to stop it. */
    default void beforeDesignerBarClick(kd.bos.form.control.events.DesignerBarEvent e) { }
    /** The designer's type (form / list, PC / mobile) was switched. */
    default void designerTypeChange(kd.bos.form.control.events.DesignerBarEvent e) { }
}
