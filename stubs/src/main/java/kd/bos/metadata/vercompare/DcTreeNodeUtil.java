// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import kd.bos.entity.tree.TreeNode;

/** Turns a compared element into a tree node: colored by its status, its properties as the node's data. */
public class DcTreeNodeUtil {
    public static TreeNode buildTreeNode(DcTreeNode node, BuildTreeOption option) {
        TreeNode t = new TreeNode(node.getParentId(), node.getId(), node.getText());
        if ("add".equals(node.getStatus())) t.setColor("#1BA854");
        else if ("remove".equals(node.getStatus())) t.setColor("#FB2323");
        else if ("edit".equals(node.getStatus())) t.setColor("#FF991C");
        if (!node.getProperties().isEmpty()) t.setData(node.getProperties());
        for (DcTreeNode c : node.getChildren()) {
            if (option.isOnlyDiff() && !c.hasDiff()) continue;
            t.addChild(buildTreeNode(c, option));
        }
        return t;
    }

    public static class BuildTreeOption {
        private boolean onlyDiff;
        public boolean isOnlyDiff() { return onlyDiff; }
        public void setOnlyDiff(boolean onlyDiff) { this.onlyDiff = onlyDiff; }
    }
}
