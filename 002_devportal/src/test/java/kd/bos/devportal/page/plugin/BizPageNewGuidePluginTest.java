package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class BizPageNewGuidePluginTest {

    @Test
    void aPageTypeMustBeChosenThenTheTemplateWayOpensTheNewPageStep() throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bizpagenewguideplugin");
        p.setCustomParams(JSON.parseObject("{'pagetype':'pc','bizappid':'a1','bizunitid':'u1'}"));
        host.open(p, null);
        host.step("tab:tabap=pagetab");
        host.step("click:btnnext");
        assertEquals(1, host.transcript().stream().filter(l -> l.contains("tip: 请选择一种页面类型。")).count());
        host.step("row:entryentitypage=1");
        host.step("click:btnnext");
        host.step("click:btnnext1");
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("[bizpagenewguideplugin] showForm bos_devp_newtemppage_p (InContainer)")
                && l.contains("\"modeltype\":\"BillFormModel\"") && l.contains("\"bizunitid\":\"u1\"")).count());
    }
}
