// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    /** The id of the app with the number, from the store's apps (entity "bos_devportal_bizapp"); null when none. */
    public static String getAppIdByAppNumber(String number) {
        for (kd.bos.dataentity.entity.DynamicObject app : standin.Store.get().rows("bos_devportal_bizapp")) {
            if (number.equals(app.getString("number"))) return String.valueOf(app.getPkValue());
        }
        return null;
    }
}
