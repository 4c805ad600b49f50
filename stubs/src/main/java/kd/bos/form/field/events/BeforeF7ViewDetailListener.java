// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
