// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import java.util.List;

/** Compares two metadata files (current, target) into a tree of their elements marked added, removed or edited. */
public interface IXmlCompare {
    List<DcTreeNode> compareToNode(String current, String target, boolean onlyDiff) throws Exception;

    /**
     * Merges the two files last compared: the current one, where each checked node (a design by its name, an
     * element by NAME/ID) takes the state it has in the target (its properties, its being there or not).
     */
    String buildXml(List<DcTreeNode> nodes, kd.bos.entity.tree.TreeNode tree, List<String> checkedNodeIds, MergeContext context);
}
