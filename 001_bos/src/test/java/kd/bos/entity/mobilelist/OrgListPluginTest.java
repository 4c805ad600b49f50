/*
 * Tests the mobile org list with orgs.json: it sends root org 100 as initOrgId, a tap on 101 sends
 * that org's children, and a text query lists the matching orgs.
 */
package kd.bos.entity.mobilelist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class OrgListPluginTest {

    @Test
    void showsTheRootOrgThenAnOrgsChildrenAndSearchesOrgsNotFrozen() throws Exception {
        Store.load(Path.of("../data/orgs.json"));
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("orglistplugin");
        host.open(p, null);
        host.step("mob:orglist=item:\"101\"");
        host.step("mob:orglist=query:\"公司\"");

        String t = String.join("\n", host.transcript());
        assertTrue(t.contains("\"initOrgId\":\"100\""), t);
        // The only child of 101 is 103, sent with its name, id and the flags hp and hc.
        assertTrue(t.contains("\"orgs\":[{\"name\":\"上海工厂\",\"hp\":true,\"id\":\"103\",\"hc\":false}]"), t);
        assertTrue(t.contains("华东公司") && t.contains("华南公司"), t);
        // The query matches two companies but leaves out 停用公司.
        assertFalse(t.contains("停用公司"), t);
    }
}
