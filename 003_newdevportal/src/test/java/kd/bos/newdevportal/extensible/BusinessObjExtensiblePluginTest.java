/*
 * Each test loads ../data/apppages.json and opens the extensible screen for entity f1 through the
 * Host, then drives it by tree node clicks, tab switches, row focus and value sets, reading the
 * active page's model and the transcript. Values set in a grid row (extcontrolrule,
 * extcontrolfield1) are read again after moving away and back, so the screen must keep them across
 * tab and node changes. businesstype switches between the entity view and the layout view, whose
 * tree, tabs and grids carry the suffix 1 or 2. The second test also calls the plug-in's
 * mergeModel on the model and reads the ExtElements it writes.
 */
package kd.bos.newdevportal.extensible;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

import standin.Host;
import standin.Store;

/**
 * The business object extensible screen: its field tree and the domain model's properties of the clicked element; the
 * other tabs list the design's rules, operations and plug-ins, and a changed extension control is kept for the save.
 */
class BusinessObjExtensiblePluginTest {

    @Test
    void opensOnTheEntityTreeWithTheRootsExtensibleProperties() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
        Host host = new Host();
        host.open("businessobjextensibleplugin?entityId=f1");
        assertEquals("BillFormModel", host.active().getModel().getValue("modeltype"));
        // Transcript positions are fixed: entry 3 is the tree's addNode and entry 7 the updateNode
        // for root f1, so any new output before them shifts these checks.
        assertEquals("[businessobjextensibleplugin] updateNode treeviewap = f1 凭证(kdtest_voucher)", host.transcript().get(7));
        // the domain model's BillEntity properties less Key (never extensible): Name, locked
        assertEquals(1, host.active().getModel().getEntryRowCount("entryfield"));
        assertEquals("Name", host.active().getModel().getValue("propertynumber", 0));
        // extexplain holds the string "1", not a number, and id ties the row to the root element
        // f1.
        assertEquals("1", host.active().getModel().getValue("extexplain", 0));
        assertEquals("f1", host.active().getModel().getValue("id", 0));
        // the field tree: the root, its fields and its entry with its field; a field lists its own properties
        assertEquals("[businessobjextensibleplugin] addNode treeviewap = f1 凭证(kdtest_voucher) (5 nodes)", host.transcript().get(3));
        // Clicking a field node rebuilds the grid for that field: two rows, MustInput second, each
        // row's id being the node id f1_billno.
        host.step("node:treeviewap=f1_billno");
        assertEquals(2, host.active().getModel().getEntryRowCount("entryfield"));
        assertEquals("MustInput", host.active().getModel().getValue("propertynumber", 1));
        assertEquals("f1_billno", host.active().getModel().getValue("id", 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tabsListTheDesignsRulesOperationsAndPluginsAndKeepAChangedControl() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
        Host host = new Host();
        host.open("businessobjextensibleplugin?entityId=f1");
        host.step("tab:entitytabap=businessrule");
        assertEquals("清空金额", row(host, "entrybusinessrules").get("ruledesc"));
        // A rule starts with extcontrolrule set to defaults.
        assertEquals("defaults", row(host, "entrybusinessrules").get("extcontrolrule"));
        host.step("row:entrybusinessrules=0");
        // Sets lock on the focused rule row 0; the tab switches that follow must not lose it.
        host.step("set:extcontrolrule=lock");
        host.step("tab:entitytabap=businessoper");
        assertEquals("保存", row(host, "entrybusinessoper").get("operationname"));
        host.step("tab:entitytabap=operationplugin");
        // An operation plug-in's reference joins the operation name with its key in brackets.
        assertEquals("保存(save)", row(host, "entryoperplugins").get("reference"));
        assertEquals("kdtest.gl.VoucherSaveOp", row(host, "entryoperplugins").get("pluginclass"));
        host.step("tab:entitytabap=businessrule");
        // Back on the rule tab, row 0 still reads lock after two other tabs were shown.
        assertEquals("lock", row(host, "entrybusinessrules").get("extcontrolrule"));
        host.step("set:businesstype=layout");
        host.step("tab:layouttabap=pagerule");
        assertEquals("锁定业务日期", row(host, "entrypagerules").get("ruledesc2"));
        host.step("tab:layouttabap=pluginmanage");
        assertEquals("VoucherFormPlugin", row(host, "entryplugins").get("pluginname2"));
        // the designer's save merges the kept control into the entity design
        Map<String, Object> entityMeta = new HashMap<>();
        ((BusinessObjExtensiblePlugin) host.active().plugins().get(0)).mergeModel(host.active().getModel(), null, entityMeta, new HashMap<>());
        Map<String, Object> bizRules = ((List<Map<String, Object>>) entityMeta.get("ExtElements")).get(0);
        assertEquals("BizRule", bizRules.get("type"));
        // The BizRule items group the changed control under entity f1, with rule id f1_r1 and
        // lockType lock.
        assertEquals("[{\"id\":\"f1\",\"props\":[{\"id\":\"f1_r1\",\"lockType\":\"lock\"}]}]", String.valueOf(bizRules.get("items")));
    }

    @Test
    void layoutFieldTabNamesAControlsPropertiesAndKeepsAChangedControl() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
        Host host = new Host();
        host.open("businessobjextensibleplugin?entityId=f1");
        host.step("set:businesstype=layout");
        // In layout view the field tree is treeviewap1 and its grid entryfield1, with their own
        // property rows.
        host.step("node:treeviewap1=f1_billno");
        assertEquals("Name", row(host, "entryfield1").get("propertynumber1"));
        assertEquals("f1_billno", row(host, "entryfield1").get("id1"));
        assertEquals("Hidden", host.active().getModel().getValue("propertynumber1", 1));
        host.step("row:entryfield1=0");
        host.step("set:extcontrolfield1=lock");
        // The entry node lists its own properties, PageRow second; coming back to f1_billno must
        // still show lock in row 0.
        host.step("node:treeviewap1=f1_entry");
        assertEquals("PageRow", host.active().getModel().getValue("propertynumber1", 1));
        host.step("node:treeviewap1=f1_billno");
        assertEquals("lock", row(host, "entryfield1").get("extcontrolfield1"));
    }

    /** The entry's first row as the grid holds it. */
    private static DynamicObject row(Host host, String entry) {
        return host.active().getModel().getEntryRowEntity(entry, 0);
    }
}
