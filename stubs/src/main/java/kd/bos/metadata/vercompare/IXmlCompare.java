// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import java.util.List;

/** Compares two metadata files (current, target) into a tree of their elements marked added, removed or edited. */
public interface IXmlCompare {
    List<DcTreeNode> compareToNode(String current, String target, boolean onlyDiff) throws Exception;
}
