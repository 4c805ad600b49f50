// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Metadata objects to and from XML: the element is named by the type, its child elements by the properties; a
 * property holding elements (a list or a nested element) has them as typed child elements.
 */
public class DcxmlSerializer {
    private final DomainModelBinder binder;
    private boolean onlyLocaleValue;

    public DcxmlSerializer(DomainModelBinder binder) { this.binder = binder; }
    /** A plain binder: the objects are the program's own, read and written by their property attributes (standin.Beans). */
    public DcxmlSerializer(ListDcxmlBinder plain) { this.binder = null; this.plain = plain; }
    private ListDcxmlBinder plain;

    public DomainModelBinder getBinder() { return binder; }
    public void setOnlyLocaleVale(boolean onlyLocaleValue) { this.onlyLocaleValue = onlyLocaleValue; }

    public Object deserialize(URL url, Object base) {
        if (url == null) throw new IllegalArgumentException("no metadata template");
        try (InputStream in = url.openStream()) {
            return fromElement(new SAXReader().read(in).getRootElement(), base);
        } catch (IOException | DocumentException e) {
            throw new IllegalStateException("cannot read " + url + ": " + e, e);
        }
    }

    public Object deserializeFromString(String xml, Object base) {
        if (plain != null) return standin.Beans.fromXml(xml, base, standin.Beans.types(plain.getTypes()));
        try {
            return fromElement(DocumentHelper.parseText(xml).getRootElement(), base);
        } catch (DocumentException e) {
            throw new IllegalStateException("bad metadata xml: " + e, e);
        }
    }

    public String serializeToString(Object obj, Object base) {
        if (plain != null) return standin.Beans.toXml(obj);
        Document doc = DocumentHelper.createDocument();
        toElement(doc, DcJsonSerializer.toMap(obj));
        return doc.asXML();
    }

    private Object fromElement(Element el, Object base) {
        return new DcJsonSerializer(binder).fromMap(toMap(el), base);
    }

    private static Map<String, Object> toMap(Element el) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", el.getName());
        for (Element prop : el.elements()) {
            if (prop.elements().isEmpty()) {
                map.put(prop.getName(), prop.getText());
            } else {
                List<Object> list = new ArrayList<>();
                for (Element child : prop.elements()) list.add(toMap(child));
                map.put(prop.getName(), list.size() == 1 && !"Items".equals(prop.getName()) ? list.get(0) : list);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private void toElement(org.dom4j.Branch parent, Map<String, Object> map) {
        Element el = parent.addElement(String.valueOf(map.get("_Type_")));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("_Type_".equals(e.getKey())) continue;
            Object v = e.getValue();
            Element prop = el.addElement(e.getKey());
            if (v instanceof Map && ((Map<?, ?>) v).containsKey("_Type_")) {
                toElement(prop, (Map<String, Object>) v);
            } else if (v instanceof List) {
                for (Object o : (List<Object>) v) {
                    if (o instanceof Map && ((Map<?, ?>) o).containsKey("_Type_")) toElement(prop, (Map<String, Object>) o);
                    else prop.addElement("Item").setText(String.valueOf(o));
                }
            } else if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                prop.setText(v.toString());
            } else {
                prop.setText(String.valueOf(v));
            }
        }
    }
    private boolean collectionIgnorePKValue;
    public void setColloctionIgnorePKValue(boolean ignore) { this.collectionIgnorePKValue = ignore; }
    private Boolean resetLocaleValueBy2052;
    public void setResetLoacaleValueBy2052(Boolean reset) { this.resetLocaleValueBy2052 = reset; }
    private boolean ignorePkValue;
    /** A binder of either kind. */
    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder instanceof DomainModelBinder ? (DomainModelBinder) binder : null;
        this.plain = this.binder == null && binder instanceof ListDcxmlBinder ? (ListDcxmlBinder) binder : null;
    }
    private boolean needDBIgnore;
    public void setNeedDBIgnore(boolean needDBIgnore) { this.needDBIgnore = needDBIgnore; }
    private boolean indent;
    private boolean newlines;
    private boolean localeValueFull = true;
    /** Layout settings of the written XML; the stand-in writes the same XML either way. */
    public void setIndent(boolean indent) { this.indent = indent; }
    public void setNewlines(boolean newlines) { this.newlines = newlines; }
    public void setIsLocaleValueFull(boolean full) { this.localeValueFull = full; }
}
