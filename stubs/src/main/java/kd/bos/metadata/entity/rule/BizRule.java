// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class BizRule {

    private String id;
    private LocaleString description;
    private String preCondition;
    private final List<BizRuleAction> trueActions = new ArrayList<>();
    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "Description")
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    @SimplePropertyAttribute(name = "PreCondition")
    public String getPreCondition() { return preCondition; }
    public void setPreCondition(String preCondition) { this.preCondition = preCondition; }
    @CollectionPropertyAttribute(name = "TrueActions", collectionItemPropertyType = BizRuleAction.class)
    public List<BizRuleAction> getTrueActions() { return trueActions; }
    private boolean enabled = true;
    private String preDescription;
    @SimplePropertyAttribute(name = "Enabled")
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    @SimplePropertyAttribute(name = "PreDescription")
    public String getPreDescription() { return preDescription; }
    public void setPreDescription(String preDescription) { this.preDescription = preDescription; }
    public void setTrueActions(List<BizRuleAction> actions) { trueActions.clear(); if (actions != null) trueActions.addAll(actions); }
    private final List<BizRuleAction> falseActions = new ArrayList<>();
    @CollectionPropertyAttribute(name = "FalseActions", collectionItemPropertyType = BizRuleAction.class)
    public List<BizRuleAction> getFalseActions() { return falseActions; }
    public void setFalseActions(List<BizRuleAction> actions) { falseActions.clear(); if (actions != null) falseActions.addAll(actions); }
}
