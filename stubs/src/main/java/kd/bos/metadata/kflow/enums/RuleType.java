// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.kflow.enums;

/** The kinds of rules of a form: form rules and flow rules. */
public enum RuleType {
    FormRule, KFlowRule
}
