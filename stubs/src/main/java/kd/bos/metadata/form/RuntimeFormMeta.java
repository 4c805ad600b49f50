// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

/** The runtime (deployed) form of a form's metadata; its rows are the store's bos_runtimeformmeta. */
public class RuntimeFormMeta {
}
