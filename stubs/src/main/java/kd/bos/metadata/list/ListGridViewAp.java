// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

public class ListGridViewAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private java.util.List<kd.bos.metadata.form.rule.ClientRule> clientRules = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.form.rule.ClientRule> getClientRules() { return clientRules; }
    public void setClientRules(java.util.List<kd.bos.metadata.form.rule.ClientRule> clientRules) { this.clientRules = clientRules; }
}
