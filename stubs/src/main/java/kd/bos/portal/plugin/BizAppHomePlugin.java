// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.portal.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** An app's home page: a click on a node of its menu tree ("menutree") opens that menu. */
public class BizAppHomePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("menutree");
        if (tree != null) {
            tree.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
                @Override public void treeNodeClick(TreeNodeEvent evt) { treeMenuClick(evt); }
            });
        }
    }

    public void treeMenuClick(TreeNodeEvent evt) { }
}
