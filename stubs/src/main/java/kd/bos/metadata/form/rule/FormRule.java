// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

import kd.bos.metadata.entity.rule.BizRule;

/** A rule of a form's layout (client rule). */
public class FormRule extends BizRule {
}
