// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/**
 * Makes a form's runtime configuration from its design in the store (a list: of its bill form) and
 * sets it on the show parameter; answers it as the client gets it.
 */
public class FormConfigFactory {
    public static Map<String, Object> createConfig(FormShowParameter parameter) {
        String number = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormConfig config = FormMetadataCache.getFormConfig(number);
        Map<String, Object> result = new LinkedHashMap<>();
        if (config == null) return result;
        parameter.setFormConfig(config);
        result.put("formId", number);
        result.put("entityTypeId", config.getEntityTypeId());
        result.put("plugins", config.getPlugins().size());
        return result;
    }
}
