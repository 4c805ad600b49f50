package kd.bos.designer.property;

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
}
