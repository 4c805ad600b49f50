/*
 * Checks the group edit form. Opened without parameters, it tips that the group table name is
 * missing. Opened with a table and a value, it refuses a number already in the table, adds a new
 * row and saves an existing group without adding one.
 */
package kd.bos.designer.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class GroupEditPluginTest {
    @Test
    void opensWithoutATableNameAndSaysTheGroupTableNameIsMissing() {
        Store.load("{}");
        Host host = new Host();
        host.open("groupeditplugin");
        assertTrue(host.transcript().contains("[groupeditplugin] tip: 分组表名不能为空。"));
    }

    /**
     * The value text is spliced into the parameters as it stands, so callers pass fastjson's
     * single-quoted object text; it names the table again inside the value.
     */
    private static Host open(String value) {
        Host host = new Host();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("groupeditplugin");
        p.setCustomParams(com.alibaba.fastjson.JSON.parseObject("{'table':'t_kdtest_matgroup','value':" + value + "}"));
        host.open(p, null);
        return host;
    }

    @Test
    void aGroupIsAddedWithANewNumberAndRenamedInItsTable() throws Exception {
        Store.load(java.nio.file.Path.of("../data/groups.json"));
        Host host = open("{'isAdd':true,'fid':'','table':'t_kdtest_matgroup'}");
        host.step("set:number=g02");
        host.step("set:name=成品");
        host.step("click:btnok");
        // g02 already exists in the seeded table, so the first save is refused and only a new
        // number, g03, gets through.
        assertTrue(host.transcript().contains("[groupeditplugin] tip: 此编码已存在。"));
        host.step("set:number=g03");
        host.step("click:btnok");
        // Index 2 is the third row, so the seeded table holds two rows before the add, as the
        // final size of 3 confirms.
        kd.bos.dataentity.entity.DynamicObject added = Store.get().rows("t_kdtest_matgroup").get(2);
        assertEquals("g03", added.getString("number"));
        assertEquals("成品", added.getString("name"));

        host = open("{'isAdd':false,'fid':'101','fparentid':'0','fnumber':'g01','fname':'原料','table':'t_kdtest_matgroup'}");
        host.step("click:btnok");
        assertEquals("原料", Store.get().find("t_kdtest_matgroup", 101).getString("name"));
        // Saving the existing group with fid 101 updates it in place: the name stays 原料 and the
        // row count stays at 3.
        assertEquals(3, Store.get().rows("t_kdtest_matgroup").size());
    }
}
