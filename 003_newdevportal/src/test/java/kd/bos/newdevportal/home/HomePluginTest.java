/*
 * Opens the portal home page for different developers and users, and checks the caption, the
 * avatar, the request for a lower-case developer id and the permission refusal. It also checks
 * that repeated searches reuse one search form and that the switch opens the old portal.
 */
package kd.bos.newdevportal.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

class HomePluginTest {
    /**
     * The %s takes the isv and the %d the current user; only user 1 has an avatar and the
     * permission entry for bos_devpn_bizapplist.
     */
    private static final String DATA = "{'settings':{'isv':'%s'},'currentUser':%d,"
            + "'users':[{'id':1,'avatar':'/img/dev.png'},{'id':2}],"
            + "'permissions':[{'user':1,'entity':'bos_devpn_bizapplist','item':'47150e89000000ac'}]}";

    /**
     * Counts the lines that contain the text, so each test can require that a message appears
     * exactly once.
     */
    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void opensWithCaptionIconAndAsksForALowerCaseDeveloperId() {
        // The isv "Kdtest" has an upper-case letter, so the page asks once for a lower-case
        // developer id.
        Store.load(String.format(DATA, "Kdtest", 1));
        Host host = new Host();
        StandInView home = host.open("homeplugin");
        assertEquals("示例云开发平台", home.getFormShowParameter().getCaption());
        assertTrue(host.transcript().contains("[homeplugin] url usericon1 = /img/dev.png"));
        assertEquals(1, count(host, "confirm: 开发商标识必须为小写"));

        Store.load(String.format(DATA, "kdtest", 2));
        host = new Host();
        // User 2 has no permission on the app list, so the page is cancelled and open returns
        // null.
        assertNull(host.open("homeplugin"));
        assertEquals(1, count(host, "cancelled: 没有“业务应用列表”的查询权限"));
    }

    @Test
    void searchOpensTheSearchFormOnceAndTheSwitchOpensTheOldPortal() {
        Store.load(String.format(DATA, "kdtest", 1));
        Host host = new Host();
        host.open("homeplugin");
        assertTrue(host.transcript().contains("[homeplugin] url usericon1 = /img/dev.png"));
        assertEquals(0, count(host, "confirm:"));
        // The first search shows bos_devpn_search, and the second, made after the home page is
        // focused again, only activates it, so both counts stay at 1.
        host.step("search:searchap=bill");
        host.step("focus:homeplugin");
        host.step("search:searchap=order");
        assertEquals(1, count(host, "showForm bos_devpn_search"));
        assertEquals(1, count(host, "[bos_devpn_search] activate"));
        host.step("click:switch2old");
        assertEquals(1, count(host, "openUrl: http://localhost:8080/ierp/?formId=pc_devportal_main"));
    }
}
