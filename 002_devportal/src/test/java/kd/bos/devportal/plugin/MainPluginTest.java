/*
 * Opens the portal main screen over a small settings store and checks which forms and tabs it
 * shows or refuses. The outcome depends on the current user's rights and on the case of the
 * developer id.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class MainPluginTest {
    /**
     * Format text: %s is the developer id (isv) and %d the current user. User 1 is an admin
     * holding one permission item on pc_devportal_main; user 2 holds none.
     */
    private static final String DATA = "{'settings':{'isv':'%s','dev_permission':'true'},'currentUser':%d,"
            + "'users':[{'id':1,'admin':true},{'id':2}],"
            + "'permissions':[{'user':1,'entity':'pc_devportal_main','item':'47150e89000000ac'}]}";

    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void opensTheAppListAndKeepsOneSearchTab() {
        Store.load(String.format(DATA, "kdtest", 1));
        Host host = new Host();
        host.open("pc_devportal_main");
        // The app list opens inside the main screen's container, and the first tab is active.
        assertEquals(1, count(host, "showForm bos_devportal_bizapplist (InContainer)"));
        assertTrue(host.transcript().contains("[pc_devportal_main] activeTab tabap = tabpageap1"));
        host.step("search:search=order");
        // A search opens the search list in a new tab with the search text as its parameter.
        assertEquals(1, count(host, "showForm bos_devportal_searchlist (NewTabPage) params {\"searchtext\":\"order\"}"));
        // The focus step is needed because the search list screen is active after the search.
        host.step("focus:pc_devportal_main");
        host.step("click:isolation");
        assertEquals(1, count(host, "showForm bos_app_isolation"));
        host.step("click:switch2new");
        // Switching to the new portal opens the grid form by URL.
        assertEquals(1, count(host, "openUrl: ?formId=bos_devpn_portal_grid"));
    }

    @Test
    void refusesWithoutRightsAndAsksForALowerCaseDeveloperId() {
        Store.load(String.format(DATA, "kdtest", 2));
        Host host = new Host();
        host.open("pc_devportal_main");
        host.step("click:isolation");
        // User 2 is refused both the isolation screen and the collect view.
        assertEquals(1, count(host, "您没有相应权限"));
        host.step("click:imageap_collect");
        assertEquals(1, count(host, "没有“开发者门户首页”查询权限"));

        // An isv with an upper-case letter stops the screen before the app list opens, with a
        // confirm asking for lower case.
        Store.load(String.format(DATA, "Kdtest", 1));
        host = new Host();
        host.open("pc_devportal_main");
        assertEquals(1, count(host, "confirm: 开发商标识必须为小写"));
        assertEquals(0, count(host, "showForm bos_devportal_bizapplist"));
    }
}
