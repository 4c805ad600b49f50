// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/** The text of an enum value, loaded in the current language on each call. */
public class MultiLangEnumBridge {
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }
    public String loadKDString() { return ResManager.loadKDString(description, resourceID, systemType); }
    private final String description;
    private final String resourceID;
    private final String systemType;
    public String getDescription() { return loadKDString(); }
}
