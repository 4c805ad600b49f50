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
        host.step("row:entryentity2=1");
        assertTrue(host.transcript().contains("[scriptsamplelistplugin] tip: 该脚本样例还在进行中。"));
        host.step("row:entryentity3=0");
        assertTrue(host.transcript().contains("[scriptsamplelistplugin] showForm bos_devp_sampledetail (NewWindow) params "
                + "{\"formid\":\"bos_devp_sample_user\",\"caption\":\"单据样例\",\"type\":\"list\"}"));
    }

    @Test
    void eachScriptTypeNamesAScriptBaseThatScriptsSee() throws Exception {
        for (ScriptType type : ScriptType.values()) {
            Class<?> base = Class.forName(ScriptUtil.getClassFullNameByIndex(Integer.parseInt(type.getValue())));
            assertTrue(base.isAnnotationPresent(KSObject.class), type.name());
        }
        assertEquals("FormPlugin", Class.forName(ScriptUtil.getClassFullNameByIndex(1)).getAnnotation(KSObject.class).name());
        assertThrows(NumberFormatException.class, () -> ScriptUtil.getClassFullNameByIndex(0));
    }

    @Test
    void debuggerMessagesGoToTheEditorAndArePushedToTheRootPage() {
        Store.load("{}");
        Host host = new Host();
        standin.StandInView root = host.open("scriptsamplelistplugin");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("confirmplugin");
        standin.StandInView editor = host.open(p, root);
        new kd.bos.devportal.script.npm.ScriptPushMessageHandle().pushMessage("{'debugId':'" + editor.getPageId() + "_7','seq':1}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[confirmplugin] invoke kingscripteditap.codeEditorDebugProtocolResponse")));
        kd.bos.dataentity.entity.DynamicObject pushed = Store.get().rows("bos_pushmessage").get(0);
        assertEquals("RootPage", pushed.getString("range"));
        assertEquals(root.getPageId(), pushed.getString("pageid"));
    }
}
