/*
 * Drives the version list of F1's design, loaded from the metalog data file, through the Host.
 * Picking a version and comparing it opens the metadata diff form with per-property rows and cell
 * colours. Restoring asks for a row and a confirmation, then changes the stored form name, which
 * the designer caption and the form list show afterwards. The separate version page offers the
 * same comparison and restore through its own entry grid.
 */
package kd.bos.designer.meta.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** The version list of a form's design (opened from the designer), its diff of two versions and its restore. */
class MetaLogVersionsTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test drives its
     * own host and transcript.
     */
    private final Host host = new Host();

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/metalog.json"));
    }

    /**
     * Opens the version list as the designer does, passing the designer log flag, the form id F1
     * and the other flags the list reads from its custom parameters.
     */
    private void openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("meta_log_bizobjext");
        p.setCustomParams(new com.alibaba.fastjson.JSONObject(Map.of("designerMetaLog", "true", "id", "F1", "gray", false,
                "prod", false, "deploy", false, "currentIsvIsBank", false, "isvIsSame", true)));
        host.open(p, null);
    }

    @Test
    void comparingAnOldVersionWithTheCurrentDesignShowsWhatChanged() {
        openList();
        assertTrue(host.transcript().contains("[meta_log_bizobjext] rows 2 of 2"));
        // Row 0 is picked before the operate step, because the comparison works on a chosen
        // version.
        host.step("pick:0");
        host.step("op:operate");
        assertEquals("bos_devp_metadatadiff", host.active().getFormId());
        host.step("rows:entryentity");
        // The first diff row shows the form's Name property, with the current design's value next
        // to the chosen version's value.
        assertTrue(host.transcript().contains("[bos_devp_metadatadiff] entryentity row 0: {seq=1, elementname=FormMetadata, propertyname=Name, current=订单, target=销售订单}"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("elementname=billno (FieldAp)}")));
        // Selecting the fd1 node under EntityMetadata shows that field's properties, and the cell
        // style line written for them becomes the last transcript entry.
        host.step("node:treeviewap=EntityMetadata/fd1");
        // the removed field's properties, all in the removed colour
        String styles = host.transcript().get(host.transcript().size() - 1);
        // The style must start with the removed colour on the elementname cell of row 0 and must
        // contain neither of the two other colours.
        assertTrue(styles.startsWith("[bos_devp_metadatadiff] cellStyle entryentity = [elementname[0] #FB2323") && !styles.contains("#FF991C") && !styles.contains("#1BA854"), styles);
    }

    @Test
    void restoringAVersionNeedsARowAndDeploysItsDesign() {
        // the designer's log page shows the version list in its container and passes its result on
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_metalog_new");
        p.setCustomParams(new com.alibaba.fastjson.JSONObject(Map.of("designerMetaLog", "true", "id", "F1", "gray", false,
                "prod", false, "deploy", false, "currentIsvIsBank", false, "isvIsSame", true)));
        host.open(p, null);
        // The steps go to the embedded version list by focusing it, because the outer log page
        // only hosts it.
        host.step("focus:meta_log_bizobjext");
        host.step("click:restore");
        // With no row picked, restore only shows a tip.
        assertTrue(host.transcript().contains("[meta_log_bizobjext] tip: 请先选中一条记录。"));
        host.step("pick:0");
        host.step("click:restore");
        host.step("confirm:Yes");
        assertTrue(host.transcript().contains("[bos_devp_metalog_new] returnData: {\"action\":\"restore\",\"status\":\"success\"}"));
        // After the confirmed restore, F1's stored form name is the restored version's name, 订单.
        assertEquals("订单", kd.bos.metadata.dao.MetadataDao.readMeta("F1", kd.bos.metadata.dao.MetaCategory.Form).getName().toString());
        // The log holds four rows after the restore.
        assertEquals(4, Store.get().rows("meta_log").size());
        // the designer's caption and the form list give the restored name
        host.open("ide_formdesigner?id=F1&bizappid=A1");
        // The designer, opened afterwards for F1, sets its caption to the restored name.
        assertTrue(host.transcript().contains("[ide_formdesigner] clientCommand setCaption [\"订单\"]"));
        host.open("formlistplugin");
        host.step("rows:formlist");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[formlistplugin] formlist row 0: ") && l.contains("id=F1") && l.contains("name=订单")));
    }

    @Test
    void theVersionPageComparesAVersionAndRestoresTheChosenOne() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("metadatalogrestoreplugin");
        p.setCustomParams(new com.alibaba.fastjson.JSONObject(Map.of("id", "F1", "gray", false, "prod", false, "deploy", false,
                "currentIsvIsBank", false, "isvIsSame", true)));
        host.open(p, null);
        // The version page lists the two logged versions in its entry grid when it opens.
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[metadatalogrestoreplugin] tip: 请先选中一条记录。"));
        // The operate link on row 1 opens the diff form. Closing it returns to the version page,
        // where row 1 is then chosen for the restore.
        host.step("link:entryentity.operate=1");
        assertEquals("bos_devp_metadatadiff", host.active().getFormId());
        host.step("close");
        host.step("row:entryentity=1");
        host.step("click:btnok");
        host.step("confirm:Yes");
        assertEquals("订单", kd.bos.metadata.dao.MetadataDao.readMeta("F1", kd.bos.metadata.dao.MetaCategory.Form).getName().toString());
    }
}
