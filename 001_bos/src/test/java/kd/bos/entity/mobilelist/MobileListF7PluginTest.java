/*
 * Tests the mobile list F7 form. It is opened with a show parameter whose custom params hold a
 * listFilterParameter JSON text and display options. The form configures the mobilelistap list
 * from these, and at end of selection returns the selected rows unchanged.
 */
package kd.bos.entity.mobilelist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class MobileListF7PluginTest {

    @Test
    void setsUpTheListFromTheOpenersParametersAndReturnsTheChosenRows() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mobilelistf7plugin");
        // BillFormId and MultiSelect in this JSON text become the list's bill form and its
        // multi-select flag.
        p.setCustomParam("listFilterParameter", "{\"BillFormId\":\"kdtest_order\",\"MultiSelect\":true}");
        p.setCustomParam("primaryField", "billno");
        p.setCustomParam("showModal", true);
        p.setCustomParam("showSearch", false);
        p.setCustomParam("pageRow", 20);
        p.setCustomParam("showFrequent", false);
        host.open(p, null);
        host.step("endselect:mobilelistap=[{\"pk\":1},{\"pk\":2}]");

        // The whole transcript is joined so that each failed assertion prints it.
        String t = String.join("\n", host.transcript());
        assertTrue(t.contains("billFormId mobilelistap = kdtest_order"), t);
        assertTrue(t.contains("multi mobilelistap = true"), t);
        assertTrue(t.contains("primaryField mobilelistap = billno"), t);
        assertTrue(t.contains("returnData: [{\"pk\":1},{\"pk\":2}]"), t);
    }
}
