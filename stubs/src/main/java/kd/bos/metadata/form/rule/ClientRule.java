// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

/** A rule run on the client (of a control other than an entry or the form). */
public class ClientRule extends FormRule {
}
