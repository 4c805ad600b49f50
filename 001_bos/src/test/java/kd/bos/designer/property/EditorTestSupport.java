/*
 * Helpers for the property editor tests. One reads the entity context from a classpath JSON
 * resource. One opens a form by id with custom parameters given as a map. One counts the Host
 * transcript lines that contain a text.
 */
package kd.bos.designer.property;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.StandInView;

/** Opens a property editor as the designer does: with its custom parameters; the entity's items come from context.json. */
public final class EditorTestSupport {
    private EditorTestSupport() { }

    public static Object context() {
        // The resource is read whole as UTF-8 and parsed by fastjson, so the result is a
        // JSONObject or a JSONArray depending on its top level; read errors come back unchecked as
        // IllegalStateException.
        try (InputStream in = EditorTestSupport.class.getResourceAsStream("/property/context.json")) {
            return JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static StandInView open(Host host, String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The map goes through a JSON string and back, so the form receives a fastjson JSONObject
        // with nested maps and lists converted too.
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(params)));
        return host.open(p, null);
    }

    public static long count(Host host, String text) {
        // Counts lines, not occurrences: a line holding the text twice counts once.
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }
}
