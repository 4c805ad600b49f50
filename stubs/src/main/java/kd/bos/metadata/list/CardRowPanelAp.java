// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class CardRowPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private java.util.List<kd.bos.metadata.form.rule.FormRule> rules = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.form.rule.FormRule> getClientRules() { return clientRules; }
    private java.util.List<kd.bos.metadata.form.rule.FormRule> clientRules = new java.util.ArrayList<>();
    public void setClientRules(java.util.List<kd.bos.metadata.form.rule.FormRule> clientRules) { this.clientRules = clientRules; }
}
