// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/** The text of an enum value, loaded in the current language on each call. */
public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() { return ResManager.loadKDString(text, resourceId, project); }
}
