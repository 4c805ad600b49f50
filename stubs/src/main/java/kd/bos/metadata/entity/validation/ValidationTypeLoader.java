// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** The validation types: the rows of bos_devp_validation in the stand-in store. */
public class ValidationTypeLoader {
    public static ValidationTypes load() {
        ValidationTypes types = new ValidationTypes();
        for (DynamicObject row : standin.Store.get().rows("bos_devp_validation")) {
            ValidationType t = new ValidationType();
            t.setId(row.getString("number"));
            t.setName(new LocaleString(row.getString("name")));
            t.setDesc(new LocaleString(row.getString("desc")));
            t.setErrorLevel(row.getString("errorlevel"));
            t.setOpWhiteList(row.getString("opwhitelist"));
            t.setOpBlackList(row.getString("opblacklist"));
            t.setDisabled(row.get("enable") != null && !row.getBoolean("enable"));
            types.getTypes().add(t);
        }
        return types;
    }
    /** Nothing is cached: the next load reads the store again. */
    public static void resetCache() { }
}
