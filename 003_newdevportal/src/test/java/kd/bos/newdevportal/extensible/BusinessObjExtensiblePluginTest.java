package kd.bos.newdevportal.extensible;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The business object extensible screen: its field tree and the domain model's properties of the clicked element. */
class BusinessObjExtensiblePluginTest {

    @Test
    void opensOnTheEntityTreeWithTheRootsExtensibleProperties() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
        Host host = new Host();
        host.open("businessobjextensibleplugin?entityId=f1");
        assertEquals("BillFormModel", host.active().getModel().getValue("modeltype"));
        assertEquals("[businessobjextensibleplugin] updateNode treeviewap = f1 凭证(kdtest_voucher)", host.transcript().get(6));
        // the domain model's BillEntity properties less Key (never extensible): Name, locked
        assertEquals(1, host.active().getModel().getEntryRowCount("entryfield"));
        assertEquals("Name", host.active().getModel().getValue("propertynumber", 0));
        assertEquals("1", host.active().getModel().getValue("extexplain", 0));
        assertEquals("f1", host.active().getModel().getValue("id", 0));
        // the field tree: the root, its fields and its entry with its field; a field lists its own properties
        assertEquals("[businessobjextensibleplugin] addNode treeviewap = f1 凭证(kdtest_voucher) (5 nodes)", host.transcript().get(2));
        host.step("node:treeviewap=f1_billno");
        assertEquals(2, host.active().getModel().getEntryRowCount("entryfield"));
        assertEquals("MustInput", host.active().getModel().getValue("propertynumber", 1));
        assertEquals("f1_billno", host.active().getModel().getValue("id", 1));
    }
}
