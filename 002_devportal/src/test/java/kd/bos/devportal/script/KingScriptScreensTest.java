/*
 * Drives the script register and script editor screens through a Host loaded from
 * data/kingscript.json. Each step is a text command such as "set:", "click:", "code:" or
 * "editor:". The tests check the Host transcript, the views' return data and the rows and settings
 * in the Store. setUp reloads the Store and builds a new Host before every test, so the saved
 * scripts, debug requests and version settings written by one test are not seen by the next.
 */
package kd.bos.devportal.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** Registering a script and editing it in the script editor (data/kingscript.json). */
class KingScriptScreensTest {
    /**
     * Replaced before every test, so the transcript and active view always start empty.
     */
    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        // Reloading the file drops the rows and settings the previous test wrote.
        Store.load(Path.of("data/kingscript.json"));
        host = new Host();
    }

    /**
     * The params are single-quoted JSON parsed by fastjson. The form opens with no parent view.
     */
    private StandInView open(String formId, String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(com.alibaba.fastjson.JSON.parseObject(params));
        return host.open(p, null);
    }

    /**
     * Matches a substring of any transcript line, so a check passes wherever the phrase appears
     * within a line.
     */
    private boolean said(String line) {
        return host.transcript().stream().anyMatch(l -> l.contains(line));
    }

    @Test
    void registerSavesTheScriptFromItsTemplateAndOpensTheEditor() {
        StandInView register = open("ide_register_kingscript", "{'bizappid':'app1','bizpagenumber':'sal_order'}");
        host.step("set:scriptname=订单保存");
        host.step("set:scriptnumber=order-save");
        // "order-save" has a hyphen, so the first ok is refused with the tip that only letters,
        // digits and underscores are allowed. The retry with an underscore then succeeds.
        host.step("click:ok");
        assertTrue(said("tip: 脚本编码只能以字母、数字和下划线组成。"));
        host.step("set:scriptnumber=order_save");
        host.step("click:ok");
        // After a successful ok, the register view's return data is a map holding the script's
        // path as ClassName, its Type and its primary key as FPK.
        Map<?, ?> back = (Map<?, ?>) register.getReturnData();
        assertEquals("kdtest/scm/sal/order_save.ts", back.get("ClassName"));
        assertEquals(4, back.get("Type"));
        // FPK is looked up in ide_pluginscript to reach the row the register screen saved.
        DynamicObject saved = Store.get().find("ide_pluginscript", back.get("FPK"));
        assertEquals("2", saved.getString("cbox_script_type"));
        assertEquals("u1", saved.getString("bizunitid"));
        // The saved content ends with the template class for the script's page.
        assertTrue(saved.getString("txt_scriptcontext_tag").endsWith("export class BillPlugin {\n  afterBindData(e) {}\n}\n"));
        // Saving also writes a version setting keyed by the script's path.
        assertTrue(Store.get().setting("kingscript.version.kdtest/scm/sal/order_save.ts", null) != null);
        // After registering, the active view is the editor form.
        assertEquals("ide_register_ts_plugin", host.active().getFormId());

        // A second register with the same number builds the same path, so it is refused as already
        // existing.
        open("ide_register_kingscript", "{'bizappid':'app1','bizpagenumber':'sal_order'}");
        host.step("set:scriptname=订单保存");
        host.step("set:scriptnumber=order_save");
        host.step("click:ok");
        assertTrue(said("tip: 脚本路径kdtest/scm/sal/order_save.ts已存在。"));
    }

    @Test
    void editorSavesTheCodeListsModuleExportsAndStartsTheDebugger() {
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k1','bizpagenumber':'sal_order'}");
        host.step("editor:kingscripteditap=getCodeEditorConfig");
        assertTrue(said("\"editEnable\":true"));
        // The module list travels as a JSON string inside an array, which is why its quotes appear
        // escaped in the transcript.
        host.step("editor:kingscripteditap=listModuleExports:{'modules':['kdtest/scm/sal/order_check']}");
        assertTrue(said("setModuleExports [\"{\\\"kdtest/scm/sal/order_check\\\":[\\\"checkQty\\\",\\\"MAX\\\"]}\"]"));
        // The code step replaces the editor's text, and save then writes that exact text to
        // txt_scriptcontext_tag.
        host.step("code:kingscripteditap=export function checkQty(row) { return row.qty >= 1; }");
        host.step("click:save");
        assertTrue(said("success: 保存成功。"));
        assertEquals("export function checkQty(row) { return row.qty >= 1; }",
                Store.get().find("ide_pluginscript", "k1").getString("txt_scriptcontext_tag"));
        // A Debugger.prepare request from a page the script is bound to reports success and adds
        // one kingscript_debugrequest row.
        host.step("editor:kingscripteditap=sendCodeEditorDebugProtocol:{'method':'Debugger.prepare','debugId':'p_1'}");
        assertTrue(said("success: 启动调试成功"));
        assertEquals(1, Store.get().rows("kingscript_debugrequest").size());
    }

    @Test
    void editorRefusesWhatTheScriptsRulesForbid() {
        // another page holds the edit lock: the second editor is read-only
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k1'}");
        host.step("editor:kingscripteditap=getCodeEditorConfig");
        // The first editor on k1 is still open and holds the lock. The second one gets the lock
        // error, and its config comes back with editing disabled.
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k1'}");
        host.step("editor:kingscripteditap=getCodeEditorConfig");
        assertTrue(said("error: 数据已被用户【开发者】锁定，暂不能修改。"));
        assertTrue(said("\"editEnable\":false"));
        // another developer's script cannot be saved
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k2'}");
        host.step("click:save");
        assertTrue(said("tip: 当前开发商没有该资源权限。"));
        // a script being debugged cannot be saved
        Store.get().setSetting("kingscript.debugging.kdtest/scm/sal/order_check.ts", "s1:安");
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k1'}");
        host.step("click:save");
        assertTrue(said("tip: 用户【安】正在调试脚本，暂不能保存。"));
        // a page the script is not bound to cannot debug it
        open("ide_register_ts_plugin", "{'bizappid':'app1','bizscriptid':'k1','bizpagenumber':'sal_report'}");
        host.step("editor:kingscripteditap=sendCodeEditorDebugProtocol:{'method':'Debugger.prepare','debugId':'p_2'}");
        assertTrue(said("\"code\":\"-3\""));
        // unsaved code asks before leaving; the GPT naming needs its prompt
        host.step("code:kingscripteditap=let a = 1;");
        host.step("click:exit");
        assertTrue(said("confirm: 编辑器数据还有改动未保存，是否退出？"));
        // Answering No keeps the editor open with its unsaved code.
        host.step("confirm:No");
        assertFalse(host.active().isClosed());
        // With no gai_prompt rows left, autogenerate stops at the tip asking for a GPT prompt.
        Store.get().rows("gai_prompt").clear();
        host.step("click:autogenerate");
        assertTrue(said("tip: 请配置对应的GPT提示"));
    }

    @Test
    void gptNamesTheScriptFromItsCode() {
        // A new script with no bizscriptid, so autogenerate fills empty number and name fields.
        StandInView editor = open("ide_register_ts_plugin", "{'bizappid':'app1','bizpagenumber':'sal_order'}");
        host.step("code:kingscripteditap=export function check(row) { return row.qty > 0; }");
        host.step("click:autogenerate");
        assertEquals("order_qty_check", editor.getModel().getValue("scriptnumber"));
        assertEquals("订单数量检查", editor.getModel().getValue("scriptname"));
        // The first bos_servicecall row records the call, and its args carry the editor's code.
        assertTrue(Store.get().rows("bos_servicecall").get(0).getString("args").contains("export function check(row)"));
    }
}
