// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;
import kd.bos.metadata.entity.rule.BizRule;

public class FormRule extends kd.bos.metadata.entity.rule.BizRule {
}
