package kd.bos.newdevportal.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The app detail's page counts, the ecological apps and the cloud list's delete and search. */
class AppScreensTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
    }

    @Test
    void appDetailCountsThePagesOfTheApp() {
        Host host = new Host();
        host.open("bos_devpn_appdetail?pkId=app1");
        assertTrue(host.transcript().contains("[bos_devpn_appdetail] text formmanager = 页面管理 (3)"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_appdetail] showForm bos_devpn_pagelist (InContainer)")));
    }

    @Test
    void originalAppsAreTheMakersAndAnEcologicalAppListsItsPages() {
        Host host = new Host();
        host.open("bos_devpn_applist_origin");
        assertEquals(1, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("app4", host.active().getModel().getValue("cardid", 0));
        host.open("bos_devp_eco_appdetail?bizappid=app3&bizappId=app3&pageType=0");
        assertEquals("other_order", host.active().getModel().getEntryEntity("treeentryentity").get(0).getString("number"));
    }

    @Test
    void appTreeListShowsTheAppsOfTheClickedCloud() {
        Host host = new Host();
        host.open("bizapptreelistplugin");
        host.step("node:treeview=cloud2");
        assertTrue(host.transcript().contains("[bizapptreelistplugin] rows billlistap = 2 of 2"));
        host.step("pick:0");
        assertTrue(host.transcript().contains("[bizapptreelistplugin] selected [row app3 other_pur]"));
    }

    @Test
    void ecologicalAppsAreThoseOfOtherDevelopers() {
        Host host = new Host();
        host.open("bos_devpn_applist_ecology");
        assertEquals(1, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("app3", host.active().getModel().getValue("cardid", 0));
    }

    @Test
    void cloudListDeletesACloudWithoutAppsOnly() {
        Host host = new Host();
        host.open("cloudlistplugin");
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("row:entryentity=1");
        host.step("op:delete");
        assertTrue(host.transcript().contains("[cloudlistplugin] message: 当前业务云下存在应用，不允许删除。"));
        host.step("row:entryentity=2");
        host.step("op:delete");
        host.step("confirm:Yes");
        assertEquals(null, Store.get().find("bos_devportal_bizcloud", "cloud3"));
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("search:searchap=供应链");
        assertEquals("cloud2", host.active().getModel().getValue("cloudid", 0));
    }
}
