// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

/** The forms' display settings: a form definition's "height" (e.g. "300px"), if it gives one. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        standin.FormDef def = standin.FormDef.load(formId);
        if (def != null && def.json.getString("height") != null) config.setHeight(new kd.bos.dataentity.entity.LocaleString(def.json.getString("height")));
        return config;
    }
}
