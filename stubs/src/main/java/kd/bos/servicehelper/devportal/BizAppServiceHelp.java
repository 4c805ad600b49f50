// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

/** Apps (bos_devportal_bizapp) and the forms that belong to them (bos_formmeta.bizappid). */
public class BizAppServiceHelp {
    public static DynamicObject getBizAppByID(String appId) { return Store.get().find("bos_devportal_bizapp", appId); }

    public static String getSVNPathByAppId(String appId) {
        DynamicObject app = getBizAppByID(appId);
        return app == null ? null : app.getString("svnpath");
    }

    public static String getAppIdByFormNum(String formNum) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[] {new QFilter("number", "=", formNum)});
        return form == null ? null : form.getString("bizappid");
    }
    /** The app (bos_devportal_bizapp row) a page (bos_formmeta row with bizappid) belongs to. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = Store.get().find("bos_formmeta", formId);
        return form == null ? null : Store.get().find("bos_devportal_bizapp", form.getString("bizappid"));
    }
}
