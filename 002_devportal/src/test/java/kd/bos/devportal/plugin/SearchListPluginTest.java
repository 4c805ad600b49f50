/*
 * Runs the portal search from pc_devportal_main and reads what bos_devportal_searchlist sends back
 * in its REFRESHSEARCHLIST client action, parsed as JSON with pageitems, appitems and scriptitems
 * arrays. The data comes from ../data/devportal.json, a path resolved against the working
 * directory.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class SearchListPluginTest {

    private static JSONObject search(String text) throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        Host host = new Host();
        host.open("pc_devportal_main");
        host.step("search:search=" + text);
        String prefix = "[bos_devportal_searchlist] clientAction REFRESHSEARCHLIST ";
        // The first transcript line with the prefix carries the result; orElseThrow fails the test
        // if the search list never sent one.
        String line = host.transcript().stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
        return JSON.parseObject(line.substring(prefix.length()));
    }

    @Test
    void findsThePortalPagesAndTheAppsByNumberOrName() throws Exception {
        JSONObject pages = search("order");
        assertEquals(2, pages.getJSONArray("pageitems").size());
        assertEquals("f1", pages.getJSONArray("pageitems").getJSONObject(0).getString("bizpageid"));
        assertEquals("订单管理", pages.getJSONArray("pageitems").getJSONObject(0).getString("bizunitname"));
        assertEquals(0, pages.getJSONArray("appitems").size());

        // Apps match on their own terms: sales finds app a1, while order matched pages and no app.
        JSONObject apps = search("sales");
        assertEquals("a1", apps.getJSONArray("appitems").getJSONObject(0).getString("id"));
        assertEquals(0, search("zzz").getJSONArray("pageitems").size());
    }

    @Test
    void aUserPermittedNoAppsFindsNoScriptsAsNoPages() throws Exception {
        // load returns the Store, so the dev_nopermission setting lands on the freshly loaded data
        // before the host opens.
        Store.load(Path.of("../data/devportal.json")).setSetting("dev_nopermission", "true");
        // This script's number contains order and it belongs to app a1, so it would match the
        // search; the empty scriptitems asserted below comes with the setting turned on.
        Store.get().rows("ide_pluginscript").add(Store.get().toObject("ide_pluginscript", JSON.parseObject(
                "{'id':'k1','txt_scriptname':'订单脚本','txt_scriptnumber':'kdtest_order_ks','bizunitid':'u1','bizappid':'a1'}")));
        Host host = new Host();
        host.open("pc_devportal_main");
        host.step("search:search=order");
        String prefix = "[bos_devportal_searchlist] clientAction REFRESHSEARCHLIST ";
        String line = host.transcript().stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
        JSONObject found = JSON.parseObject(line.substring(prefix.length()));
        assertEquals(0, found.getJSONArray("pageitems").size());
        assertEquals(0, found.getJSONArray("scriptitems").size());
    }
}
