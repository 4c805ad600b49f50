// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BizAppServiceHelp {
    /** The app (bos_devportal_bizapp row) a page (bos_formmeta row with bizappid) belongs to. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = Store.get().find("bos_formmeta", formId);
        return form == null ? null : Store.get().find("bos_devportal_bizapp", form.getString("bizappid"));
    }
    public static String getAppIdByAppNumber(String number) {
        for (DynamicObject app : Store.get().rows("bos_devportal_bizapp")) if (number.equals(app.getString("number"))) return app.getString("id");
        return null;
    }
}
