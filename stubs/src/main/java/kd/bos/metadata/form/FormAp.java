// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** The root appearance of a form. */
public class FormAp extends ContainerAp<Object> {
    private java.util.List<kd.bos.metadata.Plugin> plugins = new java.util.ArrayList<>();
    private java.util.List<kd.bos.metadata.form.rule.FormRule> rules = new java.util.ArrayList<>();
    private String pkId;

    public java.util.List<kd.bos.metadata.Plugin> getPlugins() { return plugins; }
    public void setPlugins(java.util.List<kd.bos.metadata.Plugin> plugins) { this.plugins = plugins; }
    public java.util.List<kd.bos.metadata.form.rule.FormRule> getRules() { return rules; }
    public void setRules(java.util.List<kd.bos.metadata.form.rule.FormRule> rules) { this.rules = rules; }

    /** The element's persistent id; one saved without its own is known by its id. */
    public String getPkId() { return pkId != null ? pkId : getId(); }
    public void setPkId(String pkId) { this.pkId = pkId; }
    private Object listOpenLayoutBill;
    public Object getListOpenLayoutBill() { return listOpenLayoutBill; }
    public void setListOpenLayoutBill(Object listOpenLayoutBill) { this.listOpenLayoutBill = listOpenLayoutBill; }
    private String language;
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    private kd.bos.metadata.TabLayout tabLayout;
    public kd.bos.metadata.TabLayout getTabLayout() { return tabLayout; }
    public void setTabLayout(kd.bos.metadata.TabLayout tabLayout) { this.tabLayout = tabLayout; }
}
