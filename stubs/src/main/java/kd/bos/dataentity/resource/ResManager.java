// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * resourceId and systemType are ignored here; the platform looks up translated text.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) return description;
        return description.contains("%") ? String.format(description, args) : MessageFormat.format(description, args);
    }
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String description, String resourceId, String systemType) { return new kd.bos.dataentity.entity.LocaleString(loadKDString(description, resourceId, systemType)); }
}
