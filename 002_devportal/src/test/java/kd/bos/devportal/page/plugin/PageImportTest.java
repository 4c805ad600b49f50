/*
 * Round-trips pages through export and import on data/deploy.json. Before each test, a system
 * property points temp files at the JUnit temp folder and Store is reloaded; after each test, the
 * export's working folders are removed from the user's home. exportOrderPage and the inline
 * exports drive bos_devp_exportsource and take the zip URL from the openUrl line of the
 * transcript. importInto opens the import form from the designer host form, uploads the URL when
 * one is given and clicks import. The tests cover import through the progress task, one import of
 * two zips without the task, refusals, moving an import to the background, export from the page
 * list and import into another store.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** A page exported by the export screen is imported back by the import screen and its progress form. */
class PageImportTest {
    @TempDir
    Path dir;

    @BeforeEach
    void seed() throws Exception {
        // The property is set before Store is loaded and before any form runs, so each test's
        // temporary files land in its own folder.
        System.setProperty("standin.tempfiles", dir.toString());
        Store.load(Path.of("data/deploy.json"));
    }

    /** The export screen leaves its working folder under the user's home; the test removes it. */
    @org.junit.jupiter.api.AfterEach
    void removeExportFolder() throws Exception {
        // There is one folder per app number the tests export from, since exports from other data
        // sets write under another app.
        for (String app : new String[] {"kdtest_sales", "kdtest_pur"}) {
        Path folder = Path.of(System.getProperty("user.home"), "KINGDEEDOWNLOAD", app);
        if (java.nio.file.Files.exists(folder)) {
            try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(folder)) {
                // Sorting in reverse puts each file ahead of its folder, so every folder is
                // already empty when it is deleted.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        }
    }

    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    /** Exports page p1 (of app a1) and answers the zip's URL. */
    private static String exportOrderPage() {
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_exportsource");
        p.setCustomParams(JSON.parseObject("{'type':'PAGE_TYPE','bizid':'p1','bizformnumber':'kdtest_order','bizappid':'a1','bizunitid':'u1'}"));
        host.open(p, null);
        host.step("click:confirm");
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        // Adding 9 skips the prefix openUrl followed by a colon and space, leaving only the URL.
        return line.substring(line.indexOf("openUrl: ") + 9);
    }

    private static Host importInto(String app, String unit, String url) {
        Host host = new Host();
        host.open("standin_designer");
        host.step("show:bos_devp_importpage={'bizappid':'" + app + "','bizunitid':'" + unit + "'}");
        // With a null URL nothing is uploaded, which the refusal test relies on.
        if (url != null) host.step("upload:attachmentpanelap=[{'name':'kdtest_order.zip','url':'" + url + "'}]");
        host.step("click:importbizpage");
        return host;
    }

    @Test
    void theExportedZipIsImportedIntoAnotherAppByThePageImportTask() {
        String url = exportOrderPage();
        // p1 is removed after export, so finding it later proves the import recreated it.
        Store.get().delete("bos_formmeta", "p1");
        Host host = importInto("a2", "u3", url);
        assertEquals(1, count(host, "showForm bos_devp_asynimportpage"));
        // Driving the progress bar lets the import task finish and hand its result to the import
        // form.
        host.step("progress:progressbarap=3");
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("[bos_devp_importpage] returnData: [")
                && l.contains("{\"bizpageid\":\"p1\",\"bizpagenumber\":\"kdtest_order\",\"SUCCESS\":\"导入成功。\"")).count());
        assertNotNull(Store.get().find("bos_formmeta", "p1"));
        // The page now belongs to a2, the app it was imported into.
        assertEquals("a2", Store.get().find("bos_formmeta", "p1").getString("bizappid"));
    }

    @Test
    void twoPagesImportedWithoutTheTaskAreReportedTogetherOnce() {
        Host export = new Host();
        export.open("standin_designer");
        export.step("show:bos_devp_exportsource={'type':'PAGE_TYPE','bizid':'p2','bizformnumber':'kdtest_quote','bizappid':'a1','bizunitid':'u1'}");
        export.step("click:confirm");
        String line = export.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        String quote = line.substring(line.indexOf("openUrl: ") + 9), order = exportOrderPage();
        Store.get().delete("bos_formmeta", "p1");
        Store.get().delete("bos_formmeta", "p2");
        // Turning the async setting off makes the import run without the task form, so one
        // returnData line must hold both results.
        Store.get().setSetting("page_asyninstall_enable", "false");
        Host host = new Host();
        host.open("standin_designer");
        host.step("show:bos_devp_importpage={'bizappid':'a2','bizunitid':'u3'}");
        host.step("upload:attachmentpanelap=[{'name':'kdtest_order.zip','url':'" + order + "'},{'name':'kdtest_quote.zip','url':'" + quote + "'}]");
        host.step("click:importbizpage");
        List<String> results = host.transcript().stream().filter(l -> l.startsWith("[bos_devp_importpage] returnData: [")).toList();
        assertEquals(1, results.size(), host.transcript().toString());
        // Two success texts split the line into 3 parts; fewer parts would mean a page failed.
        assertTrue(results.get(0).contains("kdtest_order") && results.get(0).contains("kdtest_quote") && results.get(0).split("导入成功。").length == 3, results.get(0));
    }

    @Test
    void noUploadAndAnotherDevelopersAppAreRefused() {
        Host host = importInto("a2", "u3", null);
        assertEquals(1, count(host, "tip: 请先上传需要导入的页面。"));
        // No upload means no task form is opened at all.
        assertEquals(0, count(host, "showForm bos_devp_asynimportpage"));

        // App a3 belongs to developer other, while the zip's pages carry kdtest, so the task
        // result is a refusal message.
        host = importInto("a3", "u4", exportOrderPage());
        host.step("progress:progressbarap=3");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devp_importpage] returnData")
                && l.contains("开发商标识为\\\"kdtest\\\"，与当前应用的开发商标识\\\"other\\\"不一致，无法导入。")));
    }

    @Test
    void closingAStartedImportMovesItToTheBackground() {
        Host host = importInto("a2", "u3", exportOrderPage());
        // A progress step without a value starts the import, and closing the form then asks
        // whether to move it to the background.
        host.step("progress:progressbarap");
        host.step("close");
        assertEquals(1, count(host, "confirm: 您确认要把页面导入转为后台执行？"));
        host.step("confirm:Yes");
        assertTrue(host.transcript().contains("[bos_devp_asynimportpage] close"));
        // A background import reports its result as a task message rather than as return data.
        assertTrue(Store.get().objects("sch_taskmessage").values().stream().anyMatch(m -> String.valueOf(m).contains("导入成功。")));
    }

    @Test
    void theAppsPageListListsTheUnitsPagesAndExportsTheChosenOneInItsApp() throws Exception {
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devportal_bizpagelist");
        p.setCustomParams(JSON.parseObject("{'bizappid':'a1','isneedguide':false}"));
        host.open(p, null);
        // The list is first initialised and then filtered to app a1 and unit u1; the page list
        // form is then focused so its entry can be read.
        host.step("listitem:bizcustomlistap=initpagelist:{}");
        host.step("listitem:bizcustomlistap=selectpagefilter:{\"bizappid\":\"a1\",\"bizselectedunitId\":\"u1\"}");
        host.step("focus:bos_devp_pagelist");
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("kdtest_quote", host.active().getModel().getValue("pagenumber", 1));
        host.step("row:entryentity=1");
        host.step("item:toolbar/export");
        host.step("click:confirm");
        assertTrue(host.transcript().contains("[bos_devportal_bizpagelist] success: 导出成功。"));
        String line = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        // openUrl gives a file URI here, so its path opens the zip directly.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(java.net.URI.create(line.substring(line.indexOf("openUrl: ") + 9)).getPath())) {
            // The zip holds the page's design under the app number's metadata folder.
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("/kdtest_sales/metadata/kdtest_quote.dym")));
        }
    }

    @Test
    void aPageImportedIntoAnotherStoreIsListedInTheChosenGroupWithItsModelType() throws Exception {
        // This test replaces the seeded data with packages.json, exports page g1 from app b1 and
        // then loads an empty data set to import into.
        Store.load(Path.of("../data/packages.json"));
        Host export = new Host();
        export.open("standin_designer");
        export.step("show:bos_devp_exportsource={'type':'PAGE_TYPE','bizid':'g1','bizformnumber':'kdtest_purreq','bizappid':'b1','bizunitid':'n1'}");
        export.step("click:confirm");
        String line = export.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        Store.load(Path.of("../data/packages-empty.json"));
        Host host = importInto("b2", "n3", line.substring(line.indexOf("openUrl: ") + 9));
        host.step("progress:progressbarap=3");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devp_importpage] returnData") && l.contains("\"SUCCESS\":\"导入成功。\"")));
        // The imported page keeps its model type, and its unit relation points at n3, the unit
        // chosen on import.
        assertEquals("BillFormModel", Store.get().find("bos_formmeta", "g1").getString("modeltype"));
        assertEquals("n3", Store.get().rows("bos_devportal_unitrelform").stream().filter(r -> "g1".equals(r.getString("form"))).findFirst().orElseThrow().getString("bizunit"));
    }
}
