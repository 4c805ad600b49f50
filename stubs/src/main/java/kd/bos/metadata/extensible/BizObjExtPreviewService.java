// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import standin.Store;

/** The test mode of a business object extension: while on, previews run the extension's test metadata. */
public class BizObjExtPreviewService {
    public static void startTestMode(String id) { Store.get().setSetting("bizobjext.testmode", id); }
    public static void endTestMode() { Store.get().setSetting("bizobjext.testmode", null); }
    public static String getTestModeId() { return Store.get().setting("bizobjext.testmode", null); }
    /** Builds the runtime metadata of the extension's test version. */
    public static void buildTestRuntimeMeta(String id) { Store.get().setSetting("bizobjext.testruntime", id); }
}
