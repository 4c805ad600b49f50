// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

/** An operation service plug-in: names the fields it loads and adds the operation's validators. */
public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) { }
    public void onAddValidators(AddValidatorsEventArgs e) { }
}
