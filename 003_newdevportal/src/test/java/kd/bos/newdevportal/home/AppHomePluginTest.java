/*
 * Opens app1's home page from data/apps.json and checks that the sub-tab metadata hides help,
 * insight and team work. It then clicks three menus in turn: one opens kdtest_voucher as a new
 * tab, one opens kdtest_glrpt as a modal form, and a menu bound to no page shows a tip.
 */
package kd.bos.newdevportal.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** An app's home page in the portal: its menus open their pages. */
class AppHomePluginTest {

    @Test
    void aMenuOpensItsPageAsTheMenuSaysAndAMenuWithoutPageTells() throws Exception {
        Store.load(Path.of("../data/apps.json"));
        Host host = new Host();
        host.open("apphomeplugin?appid=app1");
        assertTrue(host.transcript().contains(
                "[apphomeplugin] control metadata _submaintab_ {\"showHelp\":false,\"showInsight\":false,\"showTeamWork\":false}"));
        // The three nodes are clicked one after another on the same page, so the transcript holds
        // all three results.
        host.step("node:menutree=m1");
        host.step("node:menutree=m2");
        host.step("node:menutree=m3");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[apphomeplugin] showForm kdtest_voucher (NewTabPage)")));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[apphomeplugin] showForm kdtest_glrpt (Modal)")));
        assertTrue(host.transcript().contains("[apphomeplugin] tip: 没有绑定菜单对应的页面，请前往开发者门户菜单管理中设置！"));
    }
}
