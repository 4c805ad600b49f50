/*
 * Opens the portal hierarchy screen for a given page and checks the tree it builds, the node it
 * focuses and the cloud, app and unit ids it returns. The last test first creates an inherited
 * page and an extension page, then checks that both hang under their parent page.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class BizHierarchyPluginTest {
    private Host host;

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        host = new Host();
    }

    /**
     * The form opened is always bos_devportal_hierarchy; the argument only sets its formid custom
     * parameter.
     */
    private void open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devportal_hierarchy");
        p.setCustomParam("formid", formId);
        host.open(p, null);
    }

    @Test
    void returnsThePortalPositionOfTheChosenPage() {
        open("f2");
        // The tree root is f1 with two nodes, and the chosen page f2 is focused.
        assertTrue(host.transcript().contains("[bos_devportal_hierarchy] addNode tree = f1 订单(kdtest_order) (2 nodes)"));
        assertTrue(host.transcript().contains("[bos_devportal_hierarchy] focusNode tree = f2"));
        host.step("node:tree=f2");
        host.step("click:btnok");
        // OK returns the page with its app a1, cloud c1 and unit u1.
        assertTrue(host.transcript().contains(
                "[bos_devportal_hierarchy] returnData: {\"bizpageid\":\"f2\",\"bizappid\":\"a1\",\"bizcloudid\":\"c1\",\"bizunitid\":\"u1\"}"));
    }

    @Test
    void aLayoutHangsUnderItsEntityAndAPageOutsideThePortalIsRefused() {
        // Layout f3 hangs under entity f1 in the same two-node tree, but f3 is not in the portal,
        // so OK shows a tip and returns nothing.
        open("f3");
        assertTrue(host.transcript().contains("[bos_devportal_hierarchy] addNode tree = f1 订单(kdtest_order) (2 nodes)"));
        host.step("node:tree=f3");
        host.step("click:btnok");
        assertEquals(1, host.transcript().stream().filter(l -> l.contains("tip: 该页面不在开发者门户中。")).count());
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("returnData")).count());
    }

    @Test
    void anInheritedAndAnExtensionPageHangUnderTheirParent() throws Exception {
        // Switches to the package data and a new Host, so the earlier transcript does not affect
        // the checks.
        Store.load(Path.of("../data/packages.json"));
        host = new Host();
        host.open("standin_designer");
        host.step("show:bos_devp_pageinherit={'modeltype':'BillFormModel','parentName':'采购申请','parentNumber':'kdtest_purreq','bizunitid':'n1','bizAppId':'b1','parentId':'g1'}");
        host.step("set:inhname=申请继承");
        host.step("set:inhnumber=kdtest_purreq");
        host.step("click:btnok");
        // The parent's own number kdtest_purreq is refused as already in use.
        assertTrue(host.transcript().contains("[bos_devp_pageinherit] tip: 您输入的编码已存在，请重新输入。"));
        // A new number lets the inherited page be saved.
        host.step("set:inhnumber=kdtest_reqinh");
        host.step("click:btnok");
        // The extension page is made for app b2 from the same parent g1.
        host.step("show:bos_devp_extappextpage={'entityid':'g1','extBizAppId':'b2','modelType':'BillFormModel','oriBizPageName':'采购申请','oriBizPageNumber':'kdtest_purreq','oriBizunitId':'n1','oriFormId':'g1'}");
        host.step("set:extpagename=申请扩展");
        host.step("set:extpagenumber=kdtest_reqext");
        host.step("click:confirm");
        open("g1");
        // After both saves the g1 tree has three nodes: g1, the inherited page and the extension
        // page.
        assertTrue(host.transcript().contains("[bos_devportal_hierarchy] addNode tree = g1 采购申请(kdtest_purreq) (3 nodes)"));
        // The extension page's metadata row has type "2".
        assertEquals("2", kd.bos.metadata.dao.MetadataDao.rowByNumber("kdtest_reqext").getString("type"));
        // the design tables the mobile page step and the inherit check read hold the new page with its parent
        assertEquals("g1", kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fparentid from t_meta_entitydesign where fnumber = ?", new Object[] {"kdtest_reqinh"}, rs -> rs.next() ? rs.getString(1) : null));
        // The form design table records the same parent g1 as the entity design table.
        assertEquals("g1", kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fparentid from t_meta_formdesign where fnumber = ?", new Object[] {"kdtest_reqinh"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
