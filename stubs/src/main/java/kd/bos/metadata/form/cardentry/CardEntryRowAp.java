// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

/** A row of a card entry: its client rules. */
public class CardEntryRowAp extends ContainerAp<Object> {
    private List<FormRule> clientRules = new ArrayList<>();

    public List<FormRule> getClientRules() { return clientRules; }
    public void setClientRules(List<FormRule> clientRules) { this.clientRules = clientRules; }
}
