/*
 * Checks deletion from the my-apps cards of cloud1, loaded from myapps.json. A disabled app goes
 * after a reply, while an enabled one is refused with a message and stays in the Store.
 */
package kd.bos.newdevportal.app.my;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** My apps: the cards of a cloud and deleting an app. */
class MyAppListTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/myapps.json"));
    }

    @Test
    void deletingADisabledAppRemovesItFromTheStoreAndTheCards() {
        Host host = new Host();
        host.open("myapplist");
        host.step("node:treeviewap=cloud1");
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("row:entryentity=0");
        host.step("op:delete");
        // Answers the delete prompt with a JSON string whose content is {"delapp":"1"}, escaped
        // once for the Java literal and once for the JSON string.
        host.step("reply:\"{\\\"delapp\\\":\\\"1\\\"}\"");
        assertNull(Store.get().find("bos_devportal_bizapp", "app1"));
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        // app2 moves up to the first card.
        assertEquals("app2", host.active().getModel().getValue("cardid", 0));
    }

    @Test
    void anEnabledAppIsNotDeleted() {
        Host host = new Host();
        host.open("myapplist");
        host.step("node:treeviewap=cloud1");
        host.step("row:entryentity=1");
        host.step("op:delete");
        // app2 is enabled in the data, so the delete stops with this message.
        assertTrue(String.join("\n", host.transcript()).contains("当前应用已启用，请先禁用应用再进行操作。"));
        assertNotNull(Store.get().find("bos_devportal_bizapp", "app2"));
    }
}
