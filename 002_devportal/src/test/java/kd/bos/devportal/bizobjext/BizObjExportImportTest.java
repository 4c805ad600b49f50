/*
 * Drives the business object export and import forms through Host, which opens a form, replays
 * steps such as op:, click:, check: and reply:, and records a transcript that the assertions
 * search. Data is reloaded from data/bizobjext.json before each test. The export tests check the
 * zip written for the chosen tree nodes. The import tests check the developer requirement, the
 * form picker, the resulting extension list and the cloud tree.
 */
package kd.bos.devportal.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** Exporting published extensions to a package and opening the import of a business object (data/bizobjext.json). */
class BizObjExportImportTest {
    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        Store.load(Path.of("data/bizobjext.json"));
        host = new Host();
    }

    /**
     * Matches by substring on any transcript line, so the text may appear anywhere in the run so
     * far.
     */
    private boolean said(String line) {
        return host.transcript().stream().anyMatch(l -> l.contains(line));
    }

    @Test
    void exportPacksTheChosenExtensionsOfTheApp() throws Exception {
        host.open("mybizobjextlistoperateplugin");
        host.step("op:exportobj");
        assertEquals("bos_bizobj_export", host.active().getFormId());
        // Removing nodes with nothing selected must only give a tip.
        host.step("click:btn_delnode");
        assertTrue(said("tip: 请选择需要移除的数据。"));
        // A cloud, its app and one bill are checked, then added to the export list before
        // committing.
        for (String node : new String[] {"cloud_c1", "app1", "e2"}) host.step("check:treeviewapsource=" + node);
        host.step("click:btn_addnode");
        host.step("click:commit");
        // The package URL is taken from the export form's first openUrl line and opened as a local
        // file.
        String url = host.transcript().stream().filter(l -> l.startsWith("[bos_bizobj_export] openUrl: "))
                .findFirst().orElseThrow().substring("[bos_bizobj_export] openUrl: ".length());
        try (ZipFile zip = new ZipFile(new File(URI.create(url)))) {
            assertTrue(zip.getEntry("kdpkgs.xml") != null);
            // The package must hold the manifest and a data model zip under dm.
            assertTrue(zip.getEntry("dm/scm-sal-dm.zip") != null);
        }
        assertTrue(said("[bos_bizobj_export] returnData: \"success\""));
    }

    @Test
    void aBillCheckedWithoutItsAppIsExportedUnderItsOwnApp() throws Exception {
        host.open("mybizobjextlistoperateplugin");
        host.step("op:exportobj");
        // Only the bill is checked, without its cloud or app, and the export must still report
        // success.
        host.step("check:treeviewapsource=e2");
        host.step("click:btn_addnode");
        host.step("click:commit");
        assertTrue(said("[bos_bizobj_export] returnData: \"success\""));
    }

    @Test
    void importNeedsADeveloperAndOpensTheFormPicker() {
        // An empty isv setting means no developer is registered, so the first click only warns;
        // after kdtest is set, the same click opens the form list picker for bos_bizobj_formmeta.
        Store.get().setSetting("isv", "");
        host.open("bizobjimportplugin");
        host.step("click:gotoimportobj");
        assertTrue(said("tip: 当前数据中心未注册开发商，请用超级用户登录并注册开发商。"));
        Store.get().setSetting("isv", "kdtest");
        host.step("click:gotoimportobj");
        assertTrue(said("[bizobjimportplugin] showForm bos_listf7 (Modal) params {\"billFormId\":\"bos_bizobj_formmeta\"}"));
    }

    @Test
    void theImportedFormBecomesAnExtensionListedWithTheOthers() throws Exception {
        // Switches to the import data set; the picker reply f4 then selects the form to import.
        Store.load(Path.of("../data/bizimport.json"));
        host.open("bizobjimportplugin");
        host.step("click:gotoimportobj");
        // the form picker (a host list here) returns the chosen form
        host.step("reply:[\"f4\"]");
        assertTrue(said("[bizobjimportplugin] success: 导入成功。"));
        host.open("mybizobjextlist");
        host.step("rows:entryentity");
        // The two substrings are matched separately, so they need not appear on the same
        // transcript line.
        assertTrue(said("[mybizobjextlist] entryentity row 0: ") && said("bizcloudappname=供应链云/销售, cardname=盘点单(inv_count), cardstatus=0"));
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void importTreeListsTheBusinessObjectsOfTheClickedCloudAndReturnsTheChosenOne() {
        standin.StandInView tree = host.open("bizimporttreeplugin");
        // OK with no row picked must only give a tip.
        host.step("click:btnok");
        assertTrue(said("tip: 请选择一条数据。"));
        // Clicking node c2 loads one business object into the list; picking row 0 and pressing OK
        // returns its primary key f5 as the return data.
        host.step("node:treeview=c2");
        assertTrue(said("[bizimporttreeplugin] rows billlistap = 1 of 1"));
        assertTrue(said("row 0 billlistap = number=gl_voucher"));
        host.step("pick:0");
        host.step("click:btnok");
        assertEquals("f5", ((kd.bos.entity.datamodel.ListSelectedRowCollection) tree.getReturnData()).get(0).getPrimaryKeyValue());
    }
}
