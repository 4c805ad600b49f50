// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opens an app's page as its menu says: "formnumber", "menuname". */
public class OpenPageUtils {
    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) map.get("formnumber"));
        p.setCaption((String) map.get("menuname"));
        p.setAppId(appId);
        p.getOpenStyle().setShowType(ShowType.NewTabPage);
        p.getOpenStyle().setTargetKey("_submaintab_");
        view.showForm(p);
    }
}
