// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.domaindefine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * The export form of a meta-model row: &lt;ENTITY&gt; with one element per field (text, or language
 * elements for multi-language text), entries as &lt;ENTRY&gt;&lt;row&gt;...&lt;/row&gt;&lt;/ENTRY&gt;.
 */
public class DMImpExpUtil {
    public String toExportXml(DynamicObject row) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(sb, row.getDataEntityType().getName(), row);
        return sb.toString();
    }

    private void write(StringBuilder sb, String tag, DynamicObject row) {
        sb.append('<').append(tag).append('>');
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v == null || e.getKey().equals("id")) continue;
            sb.append('<').append(e.getKey()).append('>');
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) write(sb, "row", r);
            } else if (v instanceof LocaleString) {
                for (Map.Entry<String, String> l : ((LocaleString) v).entrySet()) {
                    if (l.getValue() != null) sb.append('<').append(l.getKey()).append('>').append(esc(l.getValue())).append("</").append(l.getKey()).append('>');
                }
            } else if (v instanceof DynamicObject) {
                sb.append(esc(String.valueOf(((DynamicObject) v).getPkValue())));
            } else {
                sb.append(esc(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString()));
            }
            sb.append("</").append(e.getKey()).append('>');
        }
        sb.append("</").append(tag).append('>');
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
