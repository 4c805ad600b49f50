// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.cardentry;
import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class CardEntryRowAp extends kd.bos.metadata.form.ControlAp<Object> {
    private java.util.List<kd.bos.metadata.form.rule.FormRule> rules = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.form.rule.FormRule> getClientRules() { return rules; }
    private List<FormRule> clientRules = new ArrayList<>();
    public void setClientRules(List<FormRule> clientRules) { this.clientRules = clientRules; }
}
