/*
 * Loads ../data/convert.json, opens a designer page and has the Host run the named converter class
 * on W1, then checks the transcript's one-line summary of the entity it built.
 */
package kd.bos.newdevportal.entity.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The host reads a page's entity design through the entity converter. */
class EntityMetaConverterTest {

    @Test
    void readsTheEntityWithItsEntryAndFields() throws Exception {
        Store.load(Path.of("../data/convert.json"));
        Host host = new Host();
        host.open("standin_designer");
        // The step names the converter by its full class and the design id after the equals sign;
        // each element in the summary carries the id after "in", so the entry's field shows w12
        // while the others show W1.
        host.step("convert:kd.bos.newdevportal.entity.designer.EntityMetaConverter=W1");
        assertTrue(host.transcript().contains("[convert] EntityMetadata kdwm_transfer 调拨单: [BillEntity kdwm_transfer, TextField billno in W1, "
                + "EntryEntity moveentry in W1, DecimalField moveqty in w12]"));
    }
}
