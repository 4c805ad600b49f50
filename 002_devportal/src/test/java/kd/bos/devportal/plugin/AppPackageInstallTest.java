/*
 * Drives the app export screen for app a1 through Host steps to build an install package, then
 * reads the package back as a zip. The install screen and the import job then restore metadata
 * deleted from the Store. Host.step sends one screen action per string, and each check looks for
 * lines in the Host transcript. Each test starts from data/deploy.json, and some load another data
 * file on top of it. The tests cover a full package, a patch package, empty choices, an export
 * made after a failed one, and installing into an empty store in the new mode.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.app.plugin.AppImportTask;
import kd.bos.form.FormShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Host;
import standin.Store;

/** The deploy trees pack an app's cloud, app, pages and a schedule (as a full or a patch package); the install screen's task installs the package back. */
class AppPackageInstallTest {
    /**
     * JUnit makes a fresh temporary directory for each test method.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() throws Exception {
        // Passes that per-test directory to the host code through the standin.tempfiles system
        // property before any screen opens.
        System.setProperty("standin.tempfiles", dir.toString());
        // Resets the Store to the deploy data before every test, so data deleted or installed by
        // one test never carries into the next.
        Store.load(Path.of("data/deploy.json"));
    }

    /**
     * Counts the transcript lines that contain text anywhere, not only at the start, so a test can
     * check a message was shown once or never.
     */
    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    /**
     * Opens the export screen with custom parameter bizappid=a1, so the trees list the metadata of
     * app a1.
     */
    private static Host deployTree() {
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_export");
        p.setCustomParams(JSON.parseObject("{'bizappid':'a1'}"));
        host.open(p, null);
        return host;
    }

    /** The names of the files in the package and in the zips inside it. */
    private static List<String> entries(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(in);
        // getNextEntry returns null after the last entry, which ends the loop.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            names.add(e.getName());
            // On an entry ending in .zip, readAllBytes on the ZipInputStream reads only that
            // entry's bytes, and the recursive call adds its names without a prefix. The outer
            // dm/...zip name and the inner datamodel/... names therefore end up in one flat list.
            if (e.getName().endsWith(".zip")) names.addAll(entries(new java.io.ByteArrayInputStream(zip.readAllBytes())));
        }
        return names;
    }

    @Test
    void theDeployTreePacksTheChosenMetadataAndTheInstallTaskDeploysItBack() throws Exception {
        Host host = deployTree();
        // Checks the cloud, the app, the unit's pages and two pages in the metadata tree;
        // btn_addnode then takes the checked nodes into the chosen set.
        for (String node : new String[] {"a1#c1#cld", "a1#app_fp#u1#fp", "u1#secpage", "a1#p1_page", "a1#p2_page"}) host.step("check:treeviewap=" + node);
        host.step("click:btn_addnode");
        // Schedules come from the second (configuration) tree with its own add button.
        host.step("check:conftree=a1#sch_schedule#s1");
        host.step("click:confbtn_addnode");
        // Confirming the export produces an openUrl transcript line whose text after the prefix is
        // the package's URI.
        host.step("click:infoconfirm");
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        // 9 is the length of "openUrl: " (eight letters and a colon, plus one space), so the
        // substring starts at the URI.
        String url = line.substring(line.indexOf("openUrl: ") + 9);
        List<String> names;
        // Path.of(URI) needs a file: URI, so the package is read from the local disk.
        try (InputStream in = Files.newInputStream(Path.of(URI.create(url)))) {
            names = entries(in);
        }
        // The outer package holds the dm zip named cloud-app-dm, and the inner names checked below
        // come from inside that zip.
        assertTrue(names.contains("dm/kdtest_cloud-kdtest_sales-dm.zip"), names.toString());
        for (String f : new String[] {"kdtest_cloud.cld", "kdtest_sales.app", "kdtest_order.dym", "kdtest_quote.dym", "kdtest_sync.schdata"}) {
            assertTrue(names.contains("datamodel/main/kdtest_sales/metadata/" + f), names.toString());
        }

        // Deleting page p2 and schedule s1 means the assertions after the install can only pass if
        // the package put them back.
        Store.get().delete("bos_formmeta", "p2");
        Store.get().delete("sch_schedule", "s1");
        Host install = new Host();
        install.open("standin_designer");
        install.step("show:bos_devp_installapp={'bizcloudid':'c1'}");
        // The upload step gives the install screen the exported file's URL as the attachment
        // pkg.zip.
        install.step("upload:attachmentpanelap=[{'name':'pkg.zip','url':'" + url + "'}]");
        install.step("click:confirm");
        // Confirming the install shows the importing screen, and its transcript line ends with
        // "params " and the JSON the import job needs.
        String shown = install.transcript().stream().filter(l -> l.contains("showForm bos_devp_importing")).findFirst().orElseThrow();
        JobInfo job = new JobInfo();
        job.setTaskClassname(AppImportTask.class.getName());
        // 7 is the length of "params " with its trailing space, so the parse starts at the JSON
        // object.
        job.setParams(JSON.parseObject(shown.substring(shown.indexOf("params ") + 7)));
        // The job is built by hand with the same parameters and dispatched through
        // ScheduleServiceHelper, and the task is then queried by the id dispatch returns.
        TaskInfo task = ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job));
        assertEquals("COMPLETED", task.getStatus());
        JSONObject msg = JSON.parseObject(task.getData()).getJSONObject("installmsg");
        // The task data's installmsg holds a successlist, and the quote page's entry must carry
        // the success text.
        assertTrue(msg.getJSONArray("successlist").toString().contains("datamodel/main/kdtest_sales/metadata/kdtest_quote.dym\":\"执行成功。"), msg.toString());
        assertEquals("kdtest_quote", kd.bos.metadata.dao.MetadataDao.getNumberById("p2"));
        assertEquals("kdtest_sync", Store.get().find("sch_schedule", "s1").getString("number"));
    }

    @Test
    void aPatchPackageWithNoDescriptionCarriesItsVersionInKdpkgsBesideTheChosenMetadata() throws Exception {
        // Loads the patch data over the seed, so the same node ids (a1, c1, p1, s1 and so on) now
        // name the kdtest_fin / kdtest_ap metadata.
        Store.load(Path.of("data/patch.json"));
        Host host = deployTree();
        for (String step : new String[] {"check:treeviewap=a1#c1#cld", "check:treeviewap=a1#app_fp#u1#fp", "check:treeviewap=u1#secpage", "check:treeviewap=a1#p1_page",
                "check:treeviewap=a1#p2_page", "click:btn_addnode", "check:conftree=a1#sch_schedule#s1", "click:confbtn_addnode",
                "set:patchchecked=true", "set:pkversion=6.1.007", "click:infoconfirm"}) host.step(step);
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        Path pkg = Path.of(URI.create(line.substring(line.indexOf("openUrl: ") + 9)));
        List<String> names;
        try (InputStream in = Files.newInputStream(pkg)) {
            names = entries(in);
        }
        for (String f : new String[] {"kdtest_fin.cld", "kdtest_ap.app", "kdtest_payreq.dym", "kdtest_payment.dym", "kdtest_remind.schdata"}) {
            assertTrue(names.contains("datamodel/main/kdtest_ap/metadata/" + f), names.toString());
        }
        // The version file is read with ZipFile from the outer package, because kdpkgs.xml is a
        // top-level entry.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pkg.toFile())) {
            String xml = new String(zip.getInputStream(zip.getEntry("kdpkgs.xml")).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // The xml must carry both the version attribute and the name of the dm zip it
            // describes.
            assertTrue(xml.contains("ver=\"6.1.007\"") && xml.contains("<name>kdtest_fin-kdtest_ap-dm.zip</name>"), xml);
        }
        // Exporting the patch also records the version for app kdtest_ap in
        // t_meta_packageappversion. The lambda returns null when no row matches, which fails the
        // equality.
        assertEquals("6.1.007", kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fdbversion from t_meta_packageappversion where fappid = ?",
                new Object[] {"kdtest_ap"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void nothingChosenOrUploadedStopsWithTheCodesMessage() {
        Host host = deployTree();
        // With nothing checked, the add button shows a tip to choose the metadata to make.
        host.step("click:btn_addnode");
        assertEquals(1, count(host, "tip: 请选择需要制作的元数据。"));
        // The app sequence button has its own tip, asking for the metadata to export.
        host.step("click:appseqbutton");
        assertEquals(1, count(host, "tip: 请选择需要导出的元数据。"));

        Host install = new Host();
        install.open("standin_designer");
        install.step("show:bos_devp_installapp={'bizcloudid':'c1'}");
        // Confirming the install screen without an upload shows only the upload tip and never
        // opens the importing screen.
        install.step("click:confirm");
        assertEquals(1, count(install, "tip: 请先上传附件。"));
        assertNull(install.transcript().stream().filter(l -> l.contains("bos_devp_importing")).findFirst().orElse(null));
    }

    @Test
    void aPackageMadeAfterAFailedExportHoldsOnlyItsOwnFiles() throws Exception {
        // The retry data makes the first export, of pages p1 and p4, end with an error.
        Store.load(Path.of("data/deploy-retry.json"));
        Host host = deployTree();
        // After the failed export the screen is closed and opened again for a1, and only the cloud
        // node is exported.
        for (String step : new String[] {"check:treeviewap=a1#p1_page", "check:treeviewap=a1#p4_page", "click:btn_addnode", "click:infoconfirm", "close",
                "open:bos_devp_export?bizappid=a1", "check:treeviewap=a1#c1#cld", "click:btn_addnode", "click:infoconfirm"}) host.step(step);
        // Exactly one error line: the first export's.
        assertEquals(1, count(host, "error: "));
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        List<String> names;
        try (InputStream in = Files.newInputStream(Path.of(URI.create(line.substring(line.indexOf("openUrl: ") + 9))))) {
            names = entries(in);
        }
        assertTrue(names.contains("datamodel/main/kdtest_sales/metadata/kdtest_cloud.cld"), names.toString());
        // No .dym page file from the failed export may be found in the second package.
        assertFalse(names.stream().anyMatch(n -> n.endsWith(".dym")), names.toString());
    }

    @Test
    void aPackageOfPagesSchedulesPermissionItemsAndASchemeInstallsIntoAnEmptyStoreInTheNewMode() throws Exception {
        // This test and the ones in the other files read their data from ../data, unlike the
        // deploy files above.
        Store.load(Path.of("../data/packages.json"));
        Host host = new Host();
        host.open("bos_devp_export?bizappid=b1");
        for (String node : new String[] {"b1#k1#cld", "b1#app_fp#n1#fp", "n1#secpage", "b1#g1_page", "b1#g2_page"}) host.step("check:treeviewap=" + node);
        host.step("click:btn_addnode");
        // the configuration tree lists the app's permission items (not the QXX ones) beside its schemes and schedules
        assertEquals(1, count(host, "[bos_devp_export] addNode conftree = confrootnode 功能配置 (12 nodes)"));
        // Two schedules, two permission items and one portal scheme card are chosen for the
        // package.
        for (String node : new String[] {"b1#sch_schedule#h1", "b1#sch_schedule#h2", "b1#perm_permitem#pi01", "b1#perm_permitem#pi02", "b1#portal_scheme#1#7001"}) host.step("check:conftree=" + node);
        host.step("click:confbtn_addnode");
        host.step("click:infoconfirm");
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        // The install runs against an empty store, so every record checked afterwards comes from
        // the package.
        Store.load(Path.of("../data/packages-empty.json"));
        // Asynchronous install is turned off and the new install mode is chosen through a system
        // property. The finally block turns both back, so other tests run with the defaults.
        kd.bos.util.ConfigurationUtil.change("app_asyninstall_enable", "false");
        System.setProperty("dev.appinstall.mode", "new");
        try {
            Host install = new Host();
            install.open("standin_designer");
            install.step("show:bos_devp_installapp={'bizcloudid':'k1'}");
            install.step("upload:attachmentpanelap=[{'name':'pkg.zip','url':'" + line.substring(line.indexOf("openUrl: ") + 9) + "'}]");
            install.step("click:confirm");
            // No transcript line may mention the owning app (所属应用) during the install.
            assertEquals(0, count(install, "所属应用"));
        } finally {
            kd.bos.util.ConfigurationUtil.change("app_asyninstall_enable", "true");
            System.clearProperty("dev.appinstall.mode");
        }
        // Page g1 is installed under app b1, and g2 keeps its number kdtest_purord.
        assertEquals("b1", Store.get().find("bos_formmeta", "g1").getString("bizappid"));
        assertEquals("kdtest_purord", kd.bos.metadata.dao.MetadataDao.getNumberById("g2"));
        assertEquals("订单关闭", Store.get().find("sch_schedule", "h2").getString("name"));
        assertEquals("kdtest_pur", Store.get().find("sch_schedule", "h1").getString("appnumber"));
        // Only the two permission items from the package exist, ordered by number.
        assertEquals("[kdtest_approve, kdtest_close]", kd.bos.servicehelper.QueryServiceHelper.query("perm_permitem", "number", null, "number").stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()).toString());
        // The scheme's card 7101 is installed with its custom name in t_bas_cardconfig_l.
        assertEquals("我的待办", kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select fcustomname from t_bas_cardconfig_l where fid = 7101", null, rs -> rs.next() ? rs.getString(1) : null));
    }
}
