/*
 * Drives the form designer opened on a business-object extension through a host, stepping clicks
 * and replies and checking the host's transcript. One test previews and then publishes the
 * extension. The other checks that a refused save lets the publish be started again.
 */
package kd.bos.designer.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

/** The form designer on a business object extension: its test buttons, the test preview and the publish. */
class BizObjectExtDesignerPluginTest {

    /**
     * Reloads the store from the designer data file before each test; the relative path depends on
     * the directory the tests run from.
     */
    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    @Test
    void anExtensionIsTestedInItsPreviewThenPublished() {
        Host host = new Host();
        StandInView designer = host.open("ide_formdesigner?id=F1&bizext=true");
        assertEquals(Boolean.TRUE, designer.isVisible("testpreview"));
        assertEquals(Boolean.FALSE, designer.isVisible("save"));
        host.step("click:testpreview");
        // The preview opens modally with the designer's id and its model type as parameters, and
        // it becomes the active view.
        assertTrue(host.transcript().contains("[ide_formdesigner] showForm bos_bizextpreview (Modal) params {\"id\":\"F1\",\"modelType\":\"BillFormModel\"}"));
        assertEquals("bos_bizextpreview", host.active().getFormId());
        host.step("click:btnok");
        // tested: the publish asks its confirmation, then saves through the extension's deploy data
        host.step("click:testdeploy");
        // The reply answers the publish confirmation with success, after which the success message
        // must appear in the transcript.
        host.step("reply:{\"success\":true}");
        assertTrue(host.transcript().contains("[ide_formdesigner] success: 发布成功。"));
    }

    @Test
    void aPublishWhoseSaveFailsLeavesTheExtensionToPublishAgain() {
        Host host = new Host();
        host.open("ide_formdesigner?id=F1&bizext=true");
        host.step("click:testpreview");
        host.step("click:btnok");
        // no developer registered: the save is refused
        Store.get().setSetting("isv", null);
        // With the developer setting cleared, the first publish's save fails after the reply, and
        // two publish-tip screens prove the second click opened it again; the transcript is
        // printed if the count differs.
        host.step("click:testdeploy");
        host.step("reply:{\"success\":true}");
        host.step("click:testdeploy");
        assertEquals(2, host.transcript().stream().filter(l -> l.equals("[ide_formdesigner] showForm bos_bizobjext_publishtip (Modal) params {}")).count(),
                host.transcript().toString());
    }
}
