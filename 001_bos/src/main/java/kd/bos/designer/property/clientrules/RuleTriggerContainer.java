/*
 * Containers in which a rule can be triggered; declaration order fixes the ordinals.
 */
package kd.bos.designer.property.clientrules;

/**
 * 规则的触发容器：表单、单据列表、列表、卡片
 */
public enum RuleTriggerContainer {
    Form,
    BillList,
    List,
    Card
}
