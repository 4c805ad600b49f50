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
    }
}
