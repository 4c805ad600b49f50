/*
 * Loads the portal data with a chosen current user, opens the app list screen, and drives its list
 * items through Host steps, then checks the client actions in the transcript and the rows in the
 * Store. The tests cover the cloud's app list, refusal without the portal right, saving a new
 * cloud, and toggling an app favourite.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class BizAppListPluginTest {

    /**
     * Reads devportal.json, replaces its currentUser with the given id and loads the edited JSON
     * text, so each test picks the user before the screen opens.
     */
    private static Host open(long user) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("../data/devportal.json")));
        data.put("currentUser", user);
        Store.load(data.toJSONString());
        Host host = new Host();
        host.open("bos_devportal_bizapplist");
        return host;
    }

    @Test
    void listsTheAppsOfTheChosenCloud() throws Exception {
        Host host = open(1);
        // The listapp item carries the cloud id c1 as its JSON argument.
        host.step("listitem:bizcustomlistap=listapp:{\"bizcloudid\":\"c1\"}");
        String prefix = "[bos_devportal_bizapplist] clientAction bizAppItemsList ";
        // The app list is the JSON array following the clientAction bizAppItemsList prefix;
        // orElseThrow fails the test when that action never ran.
        String line = host.transcript().stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
        JSONArray apps = JSON.parseArray(line.substring(prefix.length()));
        assertEquals(2, apps.size());
        assertEquals("kdtest_sales", apps.getJSONObject(0).getString("number"));
        // Cloud c1 has two apps, kdtest_sales first, and the current user owns the second.
        assertEquals(Boolean.TRUE, apps.getJSONObject(1).getBoolean("isowner"));
    }

    @Test
    void aUserWithoutThePortalRightIsRefused() throws Exception {
        // User 2 gets the no-right message and no app list at all.
        Host host = open(2);
        host.step("listitem:bizcustomlistap=listapp:{\"bizcloudid\":\"c1\"}");
        assertEquals(1, host.transcript().stream().filter(l -> l.contains("当前用户没有开发平台权限，请联系管理员。")).count());
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("bizAppItemsList")).count());
    }

    @Test
    void aNewCloudIsSavedWithTheNextSequenceAndListed() throws Exception {
        Host host = open(1);
        host.step("listitem:bizcustomlistap=addnewcloud:{}");
        host.step("click:btnsave");
        // A save with nothing filled shows one tip naming the empty number, name and type
        // together.
        assertEquals(1, host.transcript().stream().filter(l -> l.endsWith("tip: 编码不能为空。名称不能为空。类型不能为空。")).count());
        host.step("set:name=制造云");
        host.step("set:number=mfg");
        host.step("set:type=1");
        host.step("click:btnsave");
        host.step("op:save");
        host.step("close");
        // Index 2 is the third cloud row; with two clouds in the data the new one gets sequence 3.
        kd.bos.dataentity.entity.DynamicObject cloud = Store.get().rows("bos_devportal_bizcloud").get(2);
        // The number typed as mfg is saved as kdtest_mfg.
        assertEquals("kdtest_mfg", cloud.getString("number"));
        assertEquals(3, cloud.getInt("sequence"));
        // The last transcript line is the ASYNC_CLOUD_LIST update carrying the new cloud's id and
        // seq 3.
        String last = host.transcript().get(host.transcript().size() - 1);
        assertEquals(true, last.contains("ASYNC_CLOUD_LIST") && last.contains("\"name\":\"制造云\",\"codemanage\":\"svn\",\"id\":\"" + cloud.getPkValue() + "\",\"seq\":\"3\""));
    }

    @Test
    void aSecondFavouriteClickUndoesTheFavourite() throws Exception {
        Host host = open(1);
        // Favouriting a1, then a1 again, then a2 gives 1, 0, 1. The second click on a1 undoes the
        // first, so only a2's shortcut row is left.
        for (String app : new String[] {"a1", "a1", "a2"}) host.step("listitem:bizcustomlistap=collect_app:{\"appid\":\"" + app + "\"}");
        assertEquals(java.util.List.of("[bos_devportal_bizapplist] clientAction isCollected {\"isCollected\":1}",
                "[bos_devportal_bizapplist] clientAction isCollected {\"isCollected\":0}", "[bos_devportal_bizapplist] clientAction isCollected {\"isCollected\":1}"),
                host.transcript().stream().filter(l -> l.contains("isCollected")).toList());
        assertEquals(1, Store.get().rows("bos_devportal_shortcut").size());
    }
}
