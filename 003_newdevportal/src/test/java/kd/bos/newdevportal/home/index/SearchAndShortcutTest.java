/*
 * Checks the home search and the shortcut list by opening forms on a Host, feeding it scripted
 * steps and reading back the active form's model, the Host transcript and the rows held in Store.
 * Each test reloads apps.json first, so the deletions made by uncollecting and the row added in
 * the last test do not carry into other tests.
 */
package kd.bos.newdevportal.home.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Host;
import standin.Store;

/** The home page's search results and the user's shortcuts (collected apps and pages). */
class SearchAndShortcutTest {

    @BeforeEach
    void load() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // folder to find the data.
        Store.load(Path.of("../data/apps.json"));
    }

    @Test
    void homeSearchListsMatchingAppsAndPagesByKindAndALinkOpensTheDesigner() {
        Host host = new Host();
        host.open("homeplugin");
        // The step text carries the query before the at sign and the result kinds after it,
        // separated by commas.
        host.step("search:searchap=kdtest@app,object,report,page");
        IDataModel model = host.active().getModel();
        // The search step makes the results form the active one, which is why the model comes from
        // host.active() and not from the home plugin.
        assertEquals("bos_devpn_search", host.active().getFormId());
        assertEquals(3, model.getEntryRowCount("appentryentity"));
        // bill and base forms of the apps are objects; the report form is a report
        assertEquals(3, model.getEntryRowCount("bizobjectentryentity"));
        assertEquals("总账报表", model.getValue("reportname", 0));
        assertEquals("账簿报表", model.getValue("reportbizunitname", 0));
        // With no page results the page panel is hidden, as the transcript line below confirms.
        assertEquals(0, model.getEntryRowCount("pageentryentity"));
        assertTrue(host.transcript().contains("[bos_devpn_search] visible [pageadvconap] = false"));

        // Clicking the report name in row 0 must open the form designer in a new window for that
        // report's form id f3.
        host.step("link:reportentryentity.reportname=0");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith(
                "[bos_devpn_search] showForm ide_formdesigner (NewWindow)") && l.contains("\"id\":\"f3\"")));
    }

    @Test
    void aSearchWithoutMatchShowsTheEmptyPanel() {
        Host host = new Host();
        host.open("homeplugin");
        host.step("search:searchap=nothing-like-this@app,object");
        assertTrue(host.transcript().contains("[bos_devpn_search] visible [flexpanelap] = true"));
    }

    @Test
    void shortcutsListTheUsersAppsAndPagesAndUncollectingRemovesThem() {
        Host host = new Host();
        IDataModel model = host.open("shortcutlistplugin").getModel();
        // The opened list shows two apps and one report for the current user.
        assertEquals(2, model.getEntryRowCount("appentryentity"));
        assertEquals("应付", model.getValue("appname", 1));
        assertEquals("凭证", model.getValue("objectname", 0));
        assertEquals(1, model.getEntryRowCount("reportentryentity"));

        host.step("select:appentryentity=1");
        host.step("click:uncollectapp");
        assertEquals(1, model.getEntryRowCount("appentryentity"));
        // Uncollecting deletes the Store row as well as the grid row; s2 is the shortcut behind
        // app row 1.
        assertNull(Store.get().find("bos_devportal_shortcut", "s2"));

        host.step("select:reportentryentity=0");
        host.step("click:uncollectreport");
        assertEquals(0, model.getEntryRowCount("reportentryentity"));
        assertTrue(host.transcript().contains("[shortcutlistplugin] visible [reportadvconap] = false"));
        // Two removals leave three shortcut rows in Store.
        assertEquals(3, Store.get().rows("bos_devportal_shortcut").size());
    }

    @Test
    void uncollectingAPageKeepsOtherUsersShortcutsToIt() {
        // Adds a second user's shortcut to the same page f3 as the current user's s4 before the
        // list opens; uncollecting must delete only the current user's row.
        Store.get().rows("bos_devportal_shortcut").add(Store.get().toObject("bos_devportal_shortcut",
                com.alibaba.fastjson.JSON.parseObject("{'id':'s6','user':2,'bizapp':'app1','bizpage':'f3'}")));
        Host host = new Host();
        host.open("shortcutlistplugin");
        host.step("select:reportentryentity=0");
        host.step("click:uncollectreport");
        assertNull(Store.get().find("bos_devportal_shortcut", "s4"));
        assertNotNull(Store.get().find("bos_devportal_shortcut", "s6"));
    }
}
