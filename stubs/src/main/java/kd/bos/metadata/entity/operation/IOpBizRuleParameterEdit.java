// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

/** A rule type's settings page: it checks and gives the parameter it edits. */
public interface IOpBizRuleParameterEdit {
    boolean checkParameter();
    String getParameter();
}
