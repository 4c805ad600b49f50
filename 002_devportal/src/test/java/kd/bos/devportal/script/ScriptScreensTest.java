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
}
