// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** Opens a mobile list of an entity. */
public class MobileListShowParameter extends ListShowParameter {
    public MobileListShowParameter() { setFormId("bos_moblist"); }
}
