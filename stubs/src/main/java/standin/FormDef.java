// Stand-in for the platform host (not the real platform): a form's plain definition.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * forms/&lt;formId&gt;.json on the class path: {"plugins":[class names], "controls":[{"key","type",
 * "entry" (the entry a field stands in), "ref" (the entity a reference field points at)}]}; "basedata": true types the
 * form's model as base data with a MultiLanguageText locale entry (see StandInModel).
 */
public class FormDef {
    public final String formId;
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();

    private FormDef(String formId) { this.formId = formId; }

    /** The definition of the form, or null when none ships. */
    public static FormDef load(String formId) {
        if (formId == null) return null;
        try (InputStream in = FormDef.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) return null;
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            FormDef def = new FormDef(formId);
            def.json = json;
            if (json.getJSONArray("plugins") != null) def.plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
            if (json.getJSONArray("controls") != null) {
                for (Object c : json.getJSONArray("controls")) { JSONObject o = (JSONObject) c; o.put("key", o.getString("key").toLowerCase()); if (o.getString("entry") != null) o.put("entry", o.getString("entry").toLowerCase()); def.controls.put(o.getString("key"), o); }
            }
            return def;
        } catch (IOException e) {
            throw new IllegalStateException("form definition " + formId + " unreadable", e);
        }
    }

    /** The entry that the field stands in, or null for a header field. */
    public String entryOf(String field) {
        JSONObject c = control(field);
        return c == null ? null : c.getString("entry");
    }

    public String refOf(String field) {
        JSONObject c = control(field);
        return c == null ? null : c.getString("ref");
    }

    /** The control class of a type: a simple name of the host's control packages, or a full name. */
    public static Class<?> controlClass(String type) throws ClassNotFoundException {
        if (type.contains(".")) return Class.forName(type);
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.", "kd.bos.form.control.grid."}) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException("control type " + type);
    }

    /** The control's definition; keys are matched ignoring case, as the host does. */
    public JSONObject control(String key) {
        JSONObject c = controls.get(key);
        if (c == null && key != null) {
            for (Map.Entry<String, JSONObject> e : controls.entrySet()) if (e.getKey().equalsIgnoreCase(key)) c = e.getValue();
        }
        return c;
    }

    /** The whole definition, for what a kind of view reads from it (e.g. a list's "billFormId"). */
    public JSONObject json = new JSONObject();
}
