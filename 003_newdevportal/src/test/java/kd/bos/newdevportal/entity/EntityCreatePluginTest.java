/*
 * Loads a one-user store with isv kdtest, opens the entity creation page through the Host and
 * presses next twice, checking the transcript: first the pick-a-type tip, then, with entry row 0
 * selected, the create mode shown.
 */
package kd.bos.newdevportal.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class EntityCreatePluginTest {
    @Test
    void nextAsksForATypeThenGoesToTheCreateModeStep() {
        Store.load("{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}]}");
        Host host = new Host();
        host.open("entitycreateplugin");
        host.step("click:btnnext");
        assertTrue(host.transcript().contains("[entitycreateplugin] tip: 请选择类型"));
        host.step("select:entryentity=0");
        host.step("click:btnnext");
        assertTrue(host.transcript().contains("[entitycreateplugin] visible [createmode] = true"));
    }
}
