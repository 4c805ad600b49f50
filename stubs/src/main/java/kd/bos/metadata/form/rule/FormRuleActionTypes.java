// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

/** The kinds of form rule actions (the program uses the class only to reach its resources). */
public class FormRuleActionTypes {
}
