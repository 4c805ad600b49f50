/*
 * Opens the merge form bos_devp_metamerge_new with the two file versions from data/metamerge as
 * the custom params lastDym and baseDym. The first test shows that lastDym alone only gives a tip.
 * It then merges the page file: three differences are listed, nextselect and nextcompare move
 * through the steps, the check passes and OK returns the merged deploy XML. The second test runs
 * the same steps on a page and an app file, but swaps tree checks so that a child is kept without
 * its parent, and the check row fails with the expected detail.
 */
package kd.bos.devportal.metamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** Merging two versions of a page's deploy file (data/metamerge: the page without, then with its bill number). */
class MetadataMergePluginTest {

    @Test
    void mergeTakesTheChosenDifferencesChecksThemAndReturnsTheFile() throws Exception {
        Store.load("{}");
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_metamerge_new");
        p.setCustomParam("lastDym", Files.readString(Path.of("data/metamerge/last.dym")));
        host.open(p, null);
        assertTrue(host.transcript().contains("[bos_devp_metamerge_new] tip: 当前元数据内容为空，请重试。"));

        // p is reused, so its page id is cleared before it is opened a second time.
        p.setPageId(null);
        p.setCustomParam("baseDym", Files.readString(Path.of("data/metamerge/base.dym")));
        StandInView merge = host.open(p, null);
        assertEquals(3, merge.getModel().getEntryRowCount("entryentity"));
        // In row 0, current holds the name from lastDym and target the name from baseDym.
        assertEquals("订单", merge.getModel().getValue("current", 0));
        assertEquals("销售订单", merge.getModel().getValue("target", 0));
        host.step("click:nextselect");
        host.step("click:nextcompare");
        assertEquals("success", merge.getModel().getValue("status", 0));
        host.step("click:btnok");
        // The return data is deploy XML whose DataXml element holds another XML document, so it is
        // parsed twice.
        Element file = DocumentHelper.parseText((String) merge.getReturnData()).getRootElement();
        Element form = DocumentHelper.parseText(file.element("DesignMetas").element("DesignFormMeta").elementText("DataXml")).getRootElement();
        assertEquals("销售订单", form.elementText("Name"));
        // The merged page takes the base's name and its billno field.
        assertEquals("billno", form.element("Items").element("FieldAp").elementText("Key"));
    }

    @Test
    void aMergeTakingAnElementWithoutItsParentFailsTheParentCheck() throws Exception {
        // a page's field without its panel, an app's menu without its parent menu
        String[][] cases = {
            {"page", "page-last.dym", "page-base.dym", "FormMetadata/fp1", "FormMetadata/pa2", "控件供应商(supplier)的父级节点(fp1)不存在，请检查\r\n"},
            {"app", "app-last.app", "app-base.app", "AppMetadata/mq9", "AppMetadata/mq5", "菜单检验单(qm_inspbill)的父级菜单不存在\r\n"}};
        for (String[] c : cases) {
            // Each case loads an empty Store and gets a new Host, so the two merges share no
            // state.
            Store.load("{}");
            Host host = new Host();
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_devp_metamerge_new");
            p.setCustomParam("metaType", c[0]);
            p.setCustomParam("lastDym", Files.readString(Path.of("data/metamerge/" + c[1])));
            p.setCustomParam("baseDym", Files.readString(Path.of("data/metamerge/" + c[2])));
            StandInView merge = host.open(p, null);
            host.step("uncheck:treeviewap=" + c[3]);
            host.step("check:treeviewap=" + c[4]);
            host.step("click:nextselect");
            host.step("click:nextcompare");
            assertEquals("fail", merge.getModel().getValue("status", 0));
            assertEquals(c[5], merge.getModel().getValue("detail", 0));
        }
    }
}
