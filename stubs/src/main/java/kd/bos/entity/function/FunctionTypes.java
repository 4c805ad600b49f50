// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.function;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import standin.Store;

/**
 * The functions an expression may call: the host's rows "bos_functiontype" (id, name, groupid, seq, def,
 * returntype, desc, runclass, settingformid) in the groups "bos_functiongroup" (id, name, seq, visible,
 * expend); or the same read back from their XML.
 */
public class FunctionTypes {
    private final List<String> functionIds = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();
    private final List<FunctionGroup> functionGroups = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        for (DynamicObject row : Store.get().rows("bos_functiongroup")) {
            FunctionGroup g = new FunctionGroup();
            g.setId(row.getString("id"));
            g.setName(new LocaleString(row.getString("name")));
            g.setSeq(row.get("seq") == null ? 0 : Integer.parseInt(row.get("seq").toString()));
            g.setVisible(row.get("visible") == null || Boolean.parseBoolean(row.get("visible").toString()));
            g.setExpend(row.get("expend") != null && Boolean.parseBoolean(row.get("expend").toString()));
            types.functionGroups.add(g);
        }
        for (DynamicObject row : Store.get().rows("bos_functiontype")) {
            types.functionIds.add(row.getString("id"));
            FunctionType t = new FunctionType();
            t.setId(row.getString("id"));
            t.setName(new LocaleString(row.getString("name")));
            t.setGroupId(row.getString("groupid"));
            t.setSeq(row.get("seq") == null ? 0 : Integer.parseInt(row.get("seq").toString()));
            t.setDef(row.getString("def"));
            t.setReturnType(row.getString("returntype"));
            t.setDesc(new LocaleString(row.getString("desc")));
            t.setRunClass(row.getString("runclass"));
            t.setSettingFormId(row.getString("settingformid"));
            types.functionTypes.add(t);
        }
        return types;
    }

    /** The functions written in XML by serializeToXML. */
    public static FunctionTypes get(String xml) {
        FunctionTypes types = new FunctionTypes();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList groups = root.getElementsByTagName("FunctionGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                Element e = (Element) groups.item(i);
                FunctionGroup g = new FunctionGroup();
                g.setId(e.getAttribute("id"));
                g.setName(new LocaleString(e.getAttribute("name")));
                g.setSeq(Integer.parseInt(e.getAttribute("seq")));
                g.setVisible(Boolean.parseBoolean(e.getAttribute("visible")));
                g.setExpend(Boolean.parseBoolean(e.getAttribute("expend")));
                types.functionGroups.add(g);
            }
            NodeList list = root.getElementsByTagName("FunctionType");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                FunctionType t = new FunctionType();
                t.setId(e.getAttribute("id"));
                t.setName(new LocaleString(e.getAttribute("name")));
                t.setGroupId(e.getAttribute("groupid"));
                t.setSeq(Integer.parseInt(e.getAttribute("seq")));
                t.setDef(e.getAttribute("def"));
                t.setReturnType(e.getAttribute("returntype"));
                t.setDesc(new LocaleString(e.getAttribute("desc")));
                t.setRunClass(e.getAttribute("runclass"));
                t.setSettingFormId(e.getAttribute("settingformid"));
                types.functionIds.add(t.getId());
                types.functionTypes.add(t);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("function types XML unreadable", e);
        }
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (FunctionGroup g : types.functionGroups) {
            sb.append("<FunctionGroup id=\"").append(esc(g.getId())).append("\" name=\"").append(esc(g.getName().toString()))
                    .append("\" seq=\"").append(g.getSeq()).append("\" visible=\"").append(g.isVisible()).append("\" expend=\"").append(g.isExpend()).append("\"/>");
        }
        for (FunctionType t : types.functionTypes) {
            sb.append("<FunctionType id=\"").append(esc(t.getId())).append("\" name=\"").append(esc(t.getName().toString()))
                    .append("\" groupid=\"").append(esc(t.getGroupId())).append("\" seq=\"").append(t.getSeq())
                    .append("\" def=\"").append(esc(t.getDef())).append("\" returntype=\"").append(esc(t.getReturnType()))
                    .append("\" desc=\"").append(esc(t.getDesc().toString())).append("\" runclass=\"").append(esc(t.getRunClass()))
                    .append("\" settingformid=\"").append(esc(t.getSettingFormId())).append("\"/>");
        }
        return sb.append("</FunctionTypes>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public List<String> getFunctionIds() { return functionIds; }
    public List<FunctionType> getFunctionTypes() { return functionTypes; }
    public List<FunctionGroup> getFunctionGroups() { return functionGroups; }
}
