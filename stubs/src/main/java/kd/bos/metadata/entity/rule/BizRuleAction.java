// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An action of a business rule. */
public class BizRuleAction {
    private String id;
    private String description;
    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "Description")
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    private String actionType;
    private int ret = 255;
    /** The kind of action (the id of its form rule action type). */
    @SimplePropertyAttribute(name = "ActionType")
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    /** The model events that raise the action (bit mask). */
    @SimplePropertyAttribute(name = "RET")
    public int getRET() { return ret; }
    public void setRET(int ret) { this.ret = ret; }
}
