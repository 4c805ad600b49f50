// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** The root appearance of a form. */
public class FormAp extends ControlAp<Object> {
    private java.util.List<kd.bos.metadata.Plugin> plugins = new java.util.ArrayList<>();

    public java.util.List<kd.bos.metadata.Plugin> getPlugins() { return plugins; }
    public void setPlugins(java.util.List<kd.bos.metadata.Plugin> plugins) { this.plugins = plugins; }
}
