/*
 * Creates a blank PC layout through bos_devp_newdefaultlayout, opened with query params for the
 * app, the unit and the model type. Pressing OK without a business entity gives exactly one
 * empty-field tip. After entity eo1 is chosen, a form row numbered kdtest_voucherpc is saved whose
 * formmeta names entity f1, together with a unit relation row that points at the new form.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class BizPageNewBlankLayoutPluginTest {

    @Test
    void aBlankPcLayoutIsMadeForTheChosenEntityWhichMustBeGiven() throws Exception {
        Store.load(Path.of("../data/layouts.json"));
        Host host = new Host();
        host.open("bos_devp_newdefaultlayout?bizappid=app1&bizunitid=unit1&modeltype=layoutpc");
        host.step("set:number=voucherpc");
        host.step("set:name=凭证PC");
        host.step("click:btnok");
        assertEquals(1, host.transcript().stream().filter(l -> l.endsWith("tip: “业务实体”不能为空。")).count());
        host.step("set:bizentity=eo1");
        host.step("click:btnok");
        DynamicObject layout = Store.get().rows("bos_formmeta").stream().filter(r -> "kdtest_voucherpc".equals(r.getString("number"))).findFirst().orElseThrow();
        assertTrue(layout.getString("formmeta").contains("\"EntityId\":\"f1\""));
        assertTrue(Store.get().rows("bos_devportal_unitrelform").stream().anyMatch(r -> layout.getString("id").equals(r.getString("form"))));
    }
}
