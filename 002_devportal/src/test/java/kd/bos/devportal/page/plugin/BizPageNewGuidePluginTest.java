/*
 * Tests the new-page guide and the template-page form. The first test opens bizpagenewguideplugin
 * with page type pc, app a1 and unit u1 and clicks next on the page tab with no row chosen, which
 * gives one tip. After row 1 is picked and both next buttons are clicked, the template-page form
 * opens in a container with BillFormModel and unit u1. The second test opens that form from the
 * designer host form and checks that the business template tab builds a two-node tree under a
 * hidden root and focuses kdtest_billtpl.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class BizPageNewGuidePluginTest {

    @Test
    void aPageTypeMustBeChosenThenTheTemplateWayOpensTheNewPageStep() throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bizpagenewguideplugin");
        p.setCustomParams(JSON.parseObject("{'pagetype':'pc','bizappid':'a1','bizunitid':'u1'}"));
        host.open(p, null);
        host.step("tab:tabap=pagetab");
        host.step("click:btnnext");
        assertEquals(1, host.transcript().stream().filter(l -> l.contains("tip: 请选择一种页面类型。")).count());
        // Row 1 of the page-type entry is the bill page in this data, as the BillFormModel in the
        // showForm params shows.
        host.step("row:entryentitypage=1");
        host.step("click:btnnext");
        host.step("click:btnnext1");
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("[bizpagenewguideplugin] showForm bos_devp_newtemppage_p (InContainer)")
                && l.contains("\"modeltype\":\"BillFormModel\"") && l.contains("\"bizunitid\":\"u1\"")).count());
    }

    @Test
    void theBusinessTemplateTabListsTheCloudsInheritableTemplates() throws Exception {
        Store.load(Path.of("../data/packages.json"));
        Host host = new Host();
        host.open("standin_designer");
        // The show step passes the form's custom params as JSON, including showBlankPage true.
        host.step("show:bos_devp_newtemppage_p={'bizappid':'b1','bizunitid':'n1','modeltype':'BillFormModel','pagetype':'pc','showBlankPage':true}");
        host.step("tab:treetab=biztpltab");
        assertEquals(1, host.transcript().stream().filter(l -> l.equals("[bos_devp_newtemppage_p] addNode biztpltree = BillFormModel 隐藏的根节点 (2 nodes)")).count());
        assertEquals(1, host.transcript().stream().filter(l -> l.equals("[bos_devp_newtemppage_p] focusNode biztpltree = kdtest_billtpl")).count());
    }
}
