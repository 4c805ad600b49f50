// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An element of a compared metadata file: its status (add: only in the current file, remove: only in the
 * target, edit: properties differ, null: the same), its differing (or, added/removed, all) properties as
 * maps {name, caption, baseValue, currValue}, and its child elements.
 */
public class DcTreeNode {
    private String id;
    private String parentId;
    private String text;
    private String status;
    private List<Map<String, String>> properties = new ArrayList<>();
    private List<DcTreeNode> children = new ArrayList<>();

    public DcTreeNode() { }
    public DcTreeNode(String parentId, String id, String text) { this.parentId = parentId; this.id = id; this.text = text; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public List<Map<String, String>> getProperties() { return properties; }
    public void setProperties(List<Map<String, String>> properties) { this.properties = properties; }
    public List<DcTreeNode> getChildren() { return children; }
    public void setChildren(List<DcTreeNode> children) { this.children = children; }

    /** Whether the element or one below it differs. */
    public boolean hasDiff() {
        if (status != null) return true;
        for (DcTreeNode c : children) if (c.hasDiff()) return true;
        return false;
    }
}
