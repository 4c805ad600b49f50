// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** The root appearance of a form. */
public class FormAp extends ContainerAp<Object> {
    private Object listOpenLayoutBill;
    public Object getListOpenLayoutBill() { return listOpenLayoutBill; }
    public void setListOpenLayoutBill(Object listOpenLayoutBill) { this.listOpenLayoutBill = listOpenLayoutBill; }
    private String language;
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    private java.util.List<kd.bos.metadata.Plugin> plugins = new java.util.ArrayList<>();

    public java.util.List<kd.bos.metadata.Plugin> getPlugins() { return plugins; }
    public void setPlugins(java.util.List<kd.bos.metadata.Plugin> plugins) { this.plugins = plugins; }
}
