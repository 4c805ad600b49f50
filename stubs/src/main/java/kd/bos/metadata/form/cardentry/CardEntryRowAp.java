// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.cardentry;
import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.form.rule.ClientRule;

public class CardEntryRowAp extends kd.bos.metadata.form.ControlAp<Object> {
    private List<ClientRule> clientRules = new ArrayList<>();
    public List<ClientRule> getClientRules() { return clientRules; }
    public void setClientRules(List<ClientRule> clientRules) { this.clientRules = clientRules; }
}
