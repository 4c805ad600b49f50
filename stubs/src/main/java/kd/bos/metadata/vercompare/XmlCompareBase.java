// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The compare of two metadata XMLs: each design is a node; the elements of its Items (matched by Id, hung
 * under their ParentId) are its children; an element's properties are its simple child elements.
 */
public abstract class XmlCompareBase implements IXmlCompare {
    /** The designs of a file: name to root element of the design's XML. */
    protected abstract Map<String, Element> designs(Document file) throws Exception;

    @Override
    public List<DcTreeNode> compareToNode(String current, String target, boolean onlyDiff) throws Exception {
        this.currentXml = current;
        this.targetXml = target;
        Map<String, Element> cur = designs(DocumentHelper.parseText(current));
        Map<String, Element> tar = designs(DocumentHelper.parseText(target));
        List<DcTreeNode> nodes = new ArrayList<>();
        for (Map.Entry<String, Element> e : cur.entrySet()) nodes.add(design(e.getKey(), e.getValue(), tar.get(e.getKey())));
        for (Map.Entry<String, Element> e : tar.entrySet()) if (!cur.containsKey(e.getKey())) nodes.add(design(e.getKey(), null, e.getValue()));
        if (onlyDiff) nodes.removeIf(n -> !n.hasDiff());
        return nodes;
    }

    private DcTreeNode design(String name, Element cur, Element tar) {
        DcTreeNode node = node("", name, name, cur, tar);
        Map<String, Element> curItems = items(cur), tarItems = items(tar);
        Map<String, DcTreeNode> byId = new HashMap<>();
        Map<String, String> parents = new HashMap<>();
        for (String id : union(curItems, tarItems)) {
            Element c = curItems.get(id), t = tarItems.get(id);
            Element any = c != null ? c : t;
            String key = text(any, "Key");
            DcTreeNode child = node(name, name + "/" + id, (key == null ? id : key) + " (" + any.getName() + ")", c, t);
            byId.put(id, child);
            parents.put(id, text(any, "ParentId"));
        }
        for (Map.Entry<String, DcTreeNode> e : byId.entrySet()) {
            DcTreeNode parent = byId.get(parents.get(e.getKey()));
            if (parent == null || parent == e.getValue()) parent = node;
            e.getValue().setParentId(parent.getId());
            parent.getChildren().add(e.getValue());
        }
        return node;
    }

    private static DcTreeNode node(String parentId, String id, String text, Element cur, Element tar) {
        DcTreeNode node = new DcTreeNode(parentId, id, text);
        Map<String, String> cp = simple(cur), tp = simple(tar);
        node.setStatus(cur == null ? "remove" : tar == null ? "add" : null);
        for (String p : union(cp, tp)) {
            String c = cp.get(p), t = tp.get(p);
            if (node.getStatus() == null && java.util.Objects.equals(c, t)) continue;
            Map<String, String> prop = new LinkedHashMap<>();
            prop.put("name", p);
            prop.put("caption", "");
            prop.put("baseValue", t);
            prop.put("currValue", c);
            node.getProperties().add(prop);
        }
        if (node.getStatus() == null && !node.getProperties().isEmpty()) node.setStatus("edit");
        return node;
    }

    private static Map<String, Element> items(Element design) {
        Map<String, Element> map = new LinkedHashMap<>();
        Element items = design == null ? null : design.element("Items");
        if (items != null) for (Element e : items.elements()) map.put(text(e, "Id") == null ? e.getName() : text(e, "Id"), e);
        return map;
    }

    private static Map<String, String> simple(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        if (e != null) for (Element c : e.elements()) if (c.elements().isEmpty() && !"Items".equals(c.getName())) map.put(c.getName(), c.getText());
        return map;
    }

    private static List<String> union(Map<String, ?> a, Map<String, ?> b) {
        List<String> keys = new ArrayList<>(a.keySet());
        for (String k : b.keySet()) if (!keys.contains(k)) keys.add(k);
        return keys;
    }

    protected static String text(Element e, String child) {
        Element c = e == null ? null : e.element(child);
        return c == null ? null : c.getText();
    }

    private String currentXml;
    private String targetXml;

    /** Writes the (changed) designs back into their file; the designs of a file that is its own design need nothing. */
    protected void writeDesigns(Document file, Map<String, Element> designs) throws Exception { }

    @Override
    public String buildXml(List<DcTreeNode> nodes, kd.bos.entity.tree.TreeNode tree, List<String> checkedNodeIds, MergeContext context) {
        if (currentXml == null || targetXml == null) return null;
        try {
            Document file = DocumentHelper.parseText(currentXml);
            Map<String, Element> cur = designs(file);
            Map<String, Element> tar = designs(DocumentHelper.parseText(targetXml));
            for (String id : checkedNodeIds) {
                int slash = id.indexOf('/');
                Element c = cur.get(slash < 0 ? id : id.substring(0, slash));
                Element t = tar.get(slash < 0 ? id : id.substring(0, slash));
                if (c == null || t == null) continue;
                if (slash < 0) {
                    copySimple(t, c);
                    continue;
                }
                String itemId = id.substring(slash + 1);
                Element ci = items(c).get(itemId), ti = items(t).get(itemId);
                if (ci != null && ti == null) ci.getParent().remove(ci);
                else if (ci == null && ti != null) (c.element("Items") == null ? c.addElement("Items") : c.element("Items")).add(ti.createCopy());
                else if (ci != null) copySimple(ti, ci);
            }
            writeDesigns(file, cur);
            return file.asXML();
        } catch (Exception e) {
            throw new IllegalArgumentException("merge failed: " + e.getMessage(), e);
        }
    }

    /** The element takes the simple properties of the other: their values, and none the other lacks. */
    private static void copySimple(Element from, Element to) {
        Map<String, String> props = simple(from);
        for (Element c : new ArrayList<>(to.elements())) if (c.elements().isEmpty() && !"Items".equals(c.getName()) && !props.containsKey(c.getName())) to.remove(c);
        for (Map.Entry<String, String> p : props.entrySet()) (to.element(p.getKey()) == null ? to.addElement(p.getKey()) : to.element(p.getKey())).setText(p.getValue());
    }
}
