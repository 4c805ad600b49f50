/*
 * Opens the extension preview form through the Host for an extension id and drives it by scripted
 * steps. The outcome is read from the host's transcript, from the view and from the fstatus column
 * of the extension table. An unpublished extension can be confirmed, while a published one hides
 * the confirm button and refuses a second publish.
 */
package kd.bos.designer.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.StandInView;
import standin.Store;

class BizobjectExtPreviewPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    /**
     * Reads fstatus for one extension id on the meta route; only the first row is read, and the
     * result is null when the query finds none.
     */
    private static String status(String id) {
        return DB.query(DBRoute.meta, "select fstatus from t_meta_bizobj_ext where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Shows bos_bizextpreview with the extension id as its custom parameter and returns the view
     * the host opened for it.
     */
    private static StandInView open(Host host, String id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_bizextpreview");
        p.setCustomParam("id", id);
        return host.open(p, null);
    }

    @Test
    void confirmingTheTestMarksTheExtensionTestedAndReturnsIt() {
        Host host = new Host();
        StandInView view = open(host, "F1");
        assertTrue(host.transcript().contains("[bos_bizextpreview] showForm kdtest_order_qkzmt (InContainer) params {\"formConfigShowLang\":\"zh_CN\"}"));
        host.step("click:btnok");
        // Confirming moves F1's stored status to 2 and returns the id together with the pressed
        // button's key as JSON.
        assertEquals("2", status("F1"));
        assertEquals("{\"fid\":\"F1\",\"btnok\":\"ok\"}", view.getReturnData());
    }

    @Test
    void aPublishedExtensionHidesTheConfirmAndThenNeedsNoPublish() {
        Host host = new Host();
        StandInView view = open(host, "F2");
        assertEquals(Boolean.FALSE, view.isVisible("btnok"));
        assertEquals(Boolean.TRUE, view.isVisible("labelap1"));

        // The anonymous designer plugin is bound to the preview view in its initializer, so the
        // error for the already published F2 is written under the preview's key in the transcript.
        DesignerDataUtil.createDeployShowParameter(new BizObjectExtDesignerPlugin() {{ setView(view); }}, "F2", "dopublish");
        assertTrue(host.transcript().contains("[bos_bizextpreview] error: 本次修改已发布，无需再次发布。"));
    }
}
