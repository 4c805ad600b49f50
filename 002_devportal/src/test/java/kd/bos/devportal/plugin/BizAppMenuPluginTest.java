/*
 * Opens the app menu screen for app a1 in add-new-node mode with the app itself as parent node,
 * and checks the menu saved in the app metadata and the data returned to the caller.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import standin.Host;
import standin.Store;

class BizAppMenuPluginTest {
    private Host host;

    @BeforeEach
    void open() throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_appmenu");
        // nodeid and parentnodeid both equal the app id a1, so the new menu is a first-level menu.
        p.setCustomParams(JSON.parseObject("{'bizappid':'a1','nodeid':'a1','parentnodeid':'a1','addtype':'addnewnode'}"));
        host.open(p, null);
    }

    @Test
    void addsAFirstLevelMenuAfterTheAppsOtherMenus() {
        host.step("set:menuname=采购");
        host.step("click:confirm");
        AppMenuElement menu = AppMetaServiceHelper.loadAppMetadataById("a1", false).getAppMenus().stream()
                .filter(m -> "采购".equals(m.getName().getLocaleValue())).findFirst().orElseThrow();
        assertEquals("a1", menu.getParentId());
        // The new menu's seq is 2, placing it after the app's other first-level menus.
        assertEquals(2, menu.getSeq());
        // The returned data names the menu, its new id and parent a1.
        assertTrue(host.transcript().contains("[bos_devp_appmenu] returnData: {\"menuname\":\"采购\",\"menuid\":\"" + menu.getId() + "\",\"parentmenuid\":\"a1\"}"));
    }

    @Test
    void aMenuNeedsAName() {
        // Confirming with no menu name returns nothing to the caller.
        host.step("click:confirm");
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("returnData")).count());
        // The app still has its three menus, so nothing was saved.
        assertEquals(3, AppMetaServiceHelper.loadAppMetadataById("a1", false).getAppMenus().size());
    }
}
