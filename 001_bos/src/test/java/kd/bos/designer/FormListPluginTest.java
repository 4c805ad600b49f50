/*
 * Exercises the form list page: listing and deleting forms, the guards on preview and export, the
 * mobile list preview, and exporting or checking in a bill's data as SQL. The before-each method
 * loads formlist.json, and later tests load their own file after it. The export test points the
 * subsystem library address at a JUnit temporary folder; the check-in test builds a local SVN
 * repository there with SVNKit and points the app's SVN path at it.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class FormListPluginTest {

    /**
     * Runs before each test; tests that need other data call Store.load again with their own file.
     */
    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/formlist.json"));
    }

    @Test
    void listsTheFormsByTheirChineseNamesAndDeletesTheFocusedOne() {
        Host host = new Host();
        host.open("formlistplugin");
        host.step("rows:formlist");
        // Row indexes are 0-based, so row 2 is the third form, seq 3, the one with model type
        // DynamicFormModel.
        assertTrue(host.transcript().contains("[formlistplugin] formlist row 2: {seq=3, id=F3, number=kdtest_panel, name=面板, modeltype=DynamicFormModel, entityid=F3, subsysid=1, subsystem=, inheritpath=}"));
        assertEquals(3, host.active().getModel().getEntryRowCount("formlist"));

        // Focusing row 1 and deleting asks for confirmation naming that form; after the ok reply
        // two rows remain and F3, formerly at index 2, sits at index 1.
        host.step("row:formlist=1");
        host.step("click:btndel");
        assertTrue(host.transcript().contains("[formlistplugin] showForm ide_confirmdlg (Modal) params {\"message\":\"确定要删除移动订单吗？\"}"));
        host.step("reply:\"ok\"");
        assertEquals(2, host.active().getModel().getEntryRowCount("formlist"));
        assertEquals("F3", host.active().getModel().getValue("id", 1));
    }

    @Test
    void aDynamicFormHasNoListAndOnlyBillsExportData() {
        Host host = new Host();
        host.open("formlistplugin");
        // With no row focused yet, the list button only asks the user to pick a form.
        host.step("click:btnlist");
        assertTrue(host.transcript().contains("[formlistplugin] tip: 请选择要预览的表单。"));
        host.step("row:formlist=2");
        host.step("click:btnlist");
        assertTrue(host.transcript().contains("[formlistplugin] tip: 动态表单不存在列表。"));
        // Selecting rows 0 and 2 includes the dynamic form, which makes the export refuse.
        host.step("select:formlist=0,2");
        host.step("click:btnexpdata");
        assertTrue(host.transcript().contains("[formlistplugin] tip: 只支持导出基础资料或单据的数据"));
    }

    @Test
    void aMobileListPreviewOpensTheMobileListAndItsQrCode() throws Exception {
        Store.load(Path.of("../data/formlist-work.json"));
        Host host = new Host();
        host.open("formlistplugin");
        host.step("row:formlist=1");
        host.step("click:btnmoblist");
        // The preview opens bos_moblist inside bos_mobilepreview, and the QR code URL carries the
        // form, the bill form id and type mobilelist.
        assertTrue(host.transcript().contains("[bos_mobilepreview] showForm bos_moblist (IFrame) params {}"));
        assertTrue(host.transcript().contains(
                "[bos_mobilepreview] url imgqrcode = http://localhost:8080/ierp/mobile.html?form=bos_moblist&billFormId=kdwork_leave_mob&type=mobilelist"));
    }

    @Test
    void aBillsDataExportWritesItsRowsAsSqlUnderTheSubsystemsLibraryAddress(@org.junit.jupiter.api.io.TempDir Path tmp) throws Exception {
        Store.load(Path.of("../data/svnexport.json"));
        // Setting the first subsystem's library address to the temp folder makes the exported file
        // land there.
        Store.get().rows("bos_subsystem").get(0).set("libaddress", tmp.toString());
        Host host = new Host();
        host.open("formlistplugin");
        host.step("select:formlist=0");
        host.step("click:btnexpdata");
        // The file is named unittest_<form>_pre_ins.SQL; the transcript is passed as the failure
        // message to show what happened instead.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[formlistplugin] tip: " + tmp + "/unittest_kdwork_expense_pre_ins.SQL")), host.transcript().toString());
        String sql = java.nio.file.Files.readString(tmp.resolve("unittest_kdwork_expense_pre_ins.SQL"));
        // The insert lists its columns in upper case and quotes every value, including the id.
        assertTrue(sql.contains("insert into tk_kdwork_expense ( FID, FBILLNO, FPAYEE) values ( '32', 'BX-2026-02', '王五');"), sql);
    }
    @Test
    void aBillsDataCheckInCommitsItsRowsAsSqlToTheAppsSvnLibrary(@org.junit.jupiter.api.io.TempDir Path tmp) throws Exception {
        Store.load(Path.of("../data/svncheckin.json"));
        // Creates a file-based repository with revision properties enabled and without overwriting
        // an existing one.
        org.tmatesoft.svn.core.SVNURL repo = org.tmatesoft.svn.core.io.SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
        // Making the app folder commits revision 1, so the check-in under test becomes revision 2.
        org.tmatesoft.svn.core.wc.SVNClientManager.newInstance().getCommitClient().doMkDir(new org.tmatesoft.svn.core.SVNURL[] {repo.appendPath("kdwork_trip", false)}, "library");
        Store.get().rows("bos_devportal_bizapp").get(0).set("svnpath", repo + "/kdwork_trip");
        // the working copy is the app's folder under the user's home
        String home = System.getProperty("user.home");
        // Restored in the finally block so a failing assertion does not leave user.home changed
        // for later tests.
        System.setProperty("user.home", tmp.toString());
        try {
            Host host = new Host();
            host.open("formlistplugin");
            host.step("select:formlist=0");
            host.step("click:btncheckindata");
            assertTrue(host.transcript().contains("[formlistplugin] tip: kdwork_travel签入成功。"), host.transcript().toString());
        } finally {
            System.setProperty("user.home", home);
        }
        org.tmatesoft.svn.core.io.SVNRepository repository = org.tmatesoft.svn.core.io.SVNRepositoryFactory.create(repo);
        // Two revisions, the folder creation and the check-in, prove exactly one commit was made
        // by the button.
        assertEquals(2, repository.getLatestRevision());
        java.io.ByteArrayOutputStream sql = new java.io.ByteArrayOutputStream();
        // Revision -1 asks SVNKit for the file at the latest revision.
        repository.getFile("kdwork_trip/unittest_kdwork_travel_pre_ins.SQL", -1, null, sql);
        assertTrue(sql.toString(java.nio.charset.StandardCharsets.UTF_8).contains("values ( '73', 'CC-2026-03', '厦门');"), sql.toString());
        // The check-in's log message is read from revision 2's svn:log property.
        assertEquals("travel data", repository.getRevisionPropertyValue(2, "svn:log").getString());
    }
}
