/*
 * Opens each home page card on a fresh Host with the isv and the domain URL set, and checks the
 * rows the card fills and the links its clicks open. A link gets chanelLevel=devportal appended,
 * with "?" or "&" depending on whether it already has a query. NotificationUtils.isTobeContinued
 * is a static flag, so a test that sets it relies on the reset after each test.
 */
package kd.bos.newdevportal.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.newdevportal.util.NotificationUtils;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The home page's cards: introduction, common problems, lessons, new features, create/extend entries. */
class HomeCardsTest {

    /**
     * Loads the store again for every card, so a card never sees what an earlier card left behind;
     * the trailing slash in domainContextUrl is kept in the URLs built from it.
     */
    private static Host open(String formId) {
        Store.load("{'settings':{'isv':'kdtest','domainContextUrl':'http://dev.local/ierp/'}}");
        Host host = new Host();
        host.open(formId);
        return host;
    }

    /**
     * Clears the static flag so that its effect does not carry over into the next test.
     */
    @AfterEach
    void reset() {
        NotificationUtils.isTobeContinued = false;
    }

    @Test
    void cardRowsFilledAndARowClickOpensItsLinkWithTheChannel() {
        Host host = open("commonproblemcardplugin");
        StandInView view = host.active();
        assertEquals(10, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("元数据问题FAQ汇总", view.getModel().getValue("textfield", 1));
        // A row click only selects the row, and btnmore then opens that row's link.
        host.step("row:entryentity=1");
        host.step("click:btnmore");
        assertTrue(host.transcript().contains(
                "[commonproblemcardplugin] openUrl: https://knowledge.example/article/231437297898821120?chanelLevel=devportal"));
        // the channel goes before the anchor of a link that has a query string
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("labels=HotIssues&chanelLevel=devportal#tabMain")));

        host = open("introductionplugin");
        assertEquals(4, host.active().getModel().getEntryRowCount("entryentity"));
        // The image URL is domainContextUrl followed by the private path, with no extra slash in
        // between.
        assertEquals("http://dev.local/ierp/private/bos/devplat/devplugin.png", host.active().getModel().getValue("imageap", 0));
        host.step("row:entryentity=0");
        // On the introduction card, a row click does not open any link.
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("openUrl")).count());
    }

    @Test
    void whileToBeContinuedAClickOnlyTells() {
        // Set before the page opens, so btnmore only shows the under-construction tip and no URL
        // is opened.
        NotificationUtils.isTobeContinued = true;
        Host host = open("introductionplugin");
        host.step("click:btnmore");
        assertTrue(host.transcript().contains("[introductionplugin] tip: 功能正在建设中，敬请期待。"));
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("openUrl")).count());
    }

    @Test
    void lessonAndNewFeatureLinks() {
        Host host = open("lessoncarplugin");
        host.step("click:flexpanelap42");
        assertTrue(host.transcript().contains(
                "[lessoncarplugin] openUrl: https://vip.vendor.example/school/learnPath/239410657773565696?chanelLevel=devportal"));
        host = open("platnewfeatureplugin");
        // The new-features card asks the client to call it back after 300 ms to move the carousel.
        assertTrue(host.transcript().contains("[platnewfeatureplugin] clientCallBack updatecarousel in 300 ms"));
        host.step("click:content");
        assertTrue(host.transcript().stream().anyMatch(l -> l.contains("openUrl: https://developer.example/knowledge/specialDetail/")));
    }

    @Test
    void myPagesCardLinksOpenThePageDesignerAndTheAppDetail() throws Exception {
        Store.load(java.nio.file.Path.of("../data/mypages.json"));
        Host host = new Host();
        host.open("mydevpagecardplugin");
        // Row 1's number link opens the business object designer on entity E1, and row 0's app
        // link opens the app detail page, which shows the app name.
        host.step("link:entryentity.number=1");
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] open BillFormModel entitydesigner = E1"));
        host.step("focus:mydevpagecardplugin");
        host.step("link:entryentity.bizapp=0");
        assertTrue(host.transcript().contains("[bos_devn_appdetail] text namelabelap = 库存"));
    }

    @Test
    void entityObjectCardOpensTheCreateEntranceOrTheExtendGuideWithThePageType() {
        Host host = open("entityobjectcardplugin");
        host.step("click:newentityobj");
        host.step("focus:entityobjectcardplugin");
        host.step("click:extendreport");
        // Creating a new entity passes pageType "0" to the entrance form, and extending a report
        // passes pageType "2" to the extension guide.
        assertTrue(host.transcript().contains("[entityobjectcardplugin] showForm bos_devpn_entrance (Modal) params {\"pageType\":\"0\"}"));
        assertTrue(host.transcript().contains("[entityobjectcardplugin] showForm bos_devpn_extguide (Modal) params {\"pageType\":\"2\"}"));
    }
}
