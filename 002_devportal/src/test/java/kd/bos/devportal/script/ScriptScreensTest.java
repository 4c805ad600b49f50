/*
 * Covers the script sample list, the new-script screen, the new-script guide, the debugger push
 * handler and the class behind each ScriptType. Each screen test loads its own Store JSON inline
 * and builds its own Host. The ScriptType test needs no Store: it only resolves and loads classes.
 */
package kd.bos.devportal.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.script.plugin.ScriptType;
import kd.bos.devportal.script.plugin.util.ScriptUtil;
import kd.bos.script.annotations.KSObject;
import standin.Host;
import standin.Store;

/** The script screens and the script types they rest on. */
class ScriptScreensTest {

    @Test
    void samplesOpenTheChosenSampleAndSayWhenOneIsNotReady() {
        Store.load("{}");
        Host host = new Host();
        host.open("scriptsamplelistplugin");
        // Row 1 of entryentity2 is a sample that is not ready, so it only gives a tip. Row 0 of
        // entryentity3 opens the sample detail in a new window with the sample's form id, caption
        // and type.
        host.step("row:entryentity2=1");
        assertTrue(host.transcript().contains("[scriptsamplelistplugin] tip: 该脚本样例还在进行中。"));
        host.step("row:entryentity3=0");
        assertTrue(host.transcript().contains("[scriptsamplelistplugin] showForm bos_devp_sampledetail (NewWindow) params "
                + "{\"formid\":\"bos_devp_sample_user\",\"caption\":\"单据样例\",\"type\":\"bill\"}"));
    }

    @Test
    void eachScriptTypeNamesAScriptBaseThatScriptsSee() throws Exception {
        // Each type's value string is parsed to an int and passed to getClassFullNameByIndex.
        // Every class named that way must load and carry KSObject.
        for (ScriptType type : ScriptType.values()) {
            Class<?> base = Class.forName(ScriptUtil.getClassFullNameByIndex(Integer.parseInt(type.getValue())));
            assertTrue(base.isAnnotationPresent(KSObject.class), type.name());
        }
        assertEquals("FormPlugin", Class.forName(ScriptUtil.getClassFullNameByIndex(1)).getAnnotation(KSObject.class).name());
        // Index 0 maps to no type, and the lookup itself throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> ScriptUtil.getClassFullNameByIndex(0));
    }

    @Test
    void debuggerMessagesGoToTheEditorAndArePushedToTheRootPage() {
        Store.load("{}");
        Host host = new Host();
        standin.StandInView root = host.open("scriptsamplelistplugin");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("confirmplugin");
        // The editor opens with the root view as its parent, so a push for the editor can be
        // routed to the root page.
        standin.StandInView editor = host.open(p, root);
        // The debugId is the editor's page id plus "_7". The handler reaches the editor through
        // this id and invokes codeEditorDebugProtocolResponse on it.
        new kd.bos.devportal.script.npm.ScriptPushMessageHandle().pushMessage("{'debugId':'" + editor.getPageId() + "_7','seq':1}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[confirmplugin] invoke kingscripteditap.codeEditorDebugProtocolResponse")));
        // The push row targets the root page's id with range RootPage rather than the editor's own
        // page.
        kd.bos.dataentity.entity.DynamicObject pushed = Store.get().rows("bos_pushmessage").get(0);
        assertEquals("RootPage", pushed.getString("range"));
        assertEquals(root.getPageId(), pushed.getString("pageid"));
        // the editor's actions go to the root page with it
        assertTrue(pushed.getString("content").contains("codeEditorDebugProtocolResponse"));
    }

    @Test
    void newScriptOfAUnitSavesTheScriptWithTheBaseOfItsType() {
        // Minimal data: an isv setting, one user, one cloud, one app in that cloud and one unit of
        // that app.
        Store.load("{'settings':{'isv':'kdtest'},'users':[{'id':1,'name':'dev'}],"
                + "'data':{'bos_devportal_bizcloud':[{'id':'c1','number':'scm'}],"
                + "'bos_devportal_bizapp':[{'id':'app1','number':'sal','name':'销售','isv':'kdtest','bizcloud':'c1'}],"
                + "'bos_devp_metadataunit':[{'id':'u1','bizapp':'app1','number':'order','name':'订单'}]}}");
        Host host = new Host();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("scriptnewplugin");
        p.setCustomParam("scene", "newscript");
        p.setCustomParam("type", "unit");
        p.setCustomParam("bizappid", "app1");
        p.setCustomParam("bizunitid", "u1");
        standin.StandInView view = host.open(p, null);
        host.step("set:scriptname=订单校验");
        // "Order-Check" is refused for its hyphen. "Order_Check" is then saved lowercased as
        // order_check.
        host.step("set:scriptnumber=Order-Check");
        host.step("set:scripttype=2");
        host.step("set:plugindescription=x");
        host.step("click:save");
        assertTrue(host.transcript().contains("[scriptnewplugin] tip: 脚本编码只能以字母、数字和下划线组成。"));
        host.step("set:scriptnumber=Order_Check");
        host.step("click:save");
        kd.bos.dataentity.entity.DynamicObject script = Store.get().rows("ide_pluginscript").get(0);
        assertEquals("order_check", script.getString("txt_scriptnumber"));
        // scripttype 2 makes the saved content start from the BillPlugin template.
        assertTrue(script.getString("txt_scriptcontext_tag").contains("var plugin = new BillPlugin({"));
        // A successful save closes the new-script view.
        assertTrue(view.isClosed());
    }

    @Test
    void newScriptGuideAsksForAKindThenSetsTheTypeOfTheChosenOne() {
        Store.load("{'settings':{'isv':'kdtest'},'data':{'bos_devportal_bizapp':[{'id':'app1','isv':'kdtest'}]}}");
        Host host = new Host();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bizscriptnewguideplugin");
        p.setCustomParam("entrancetype", "PAGE_PLUGIN");
        p.setCustomParam("bizappid", "app1");
        standin.StandInView guide = host.open(p, null);
        // Next with no row chosen only gives the tip.
        host.step("click:btnnext");
        assertTrue(host.transcript().contains("[bizscriptnewguideplugin] tip: 请选择一种插件类型。"));
        // Choosing row 1 and pressing next sets scripttype to "2" and shows the pagerela panel.
        host.step("row:scriptentryentity=1");
        host.step("click:btnnext");
        assertEquals("2", guide.getModel().getValue("scripttype"));
        assertTrue(host.transcript().contains("[bizscriptnewguideplugin] visible [pagerela] = true"));
    }
}
