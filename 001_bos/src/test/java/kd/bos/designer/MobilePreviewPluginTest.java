/*
 * Opens the mobile preview page with number and modelType in the open string and checks that the
 * form opens in an IFrame with those params, that the QR code image gets the mobile URL, and that
 * the open-URL button sends that same URL to the client.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class MobilePreviewPluginTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    @Test
    void previewsTheMobileFormAndOpensItsAddress() {
        Host host = new Host();
        host.open("bos_mobilepreview?number=kdtest_order&modelType=MobileBillFormModel");
        assertTrue(host.transcript().contains("[bos_mobilepreview] showForm kdtest_order (IFrame) params {\"number\":\"kdtest_order\",\"modelType\":\"MobileBillFormModel\"}"));
        assertTrue(host.transcript().contains("[bos_mobilepreview] url imgqrcode = http://localhost:8080/ierp/mobile.html?form=kdtest_order"));
        // The button sends the client an openUrl action for the same address the QR code shows.
        host.step("click:btnopenurl");
        assertTrue(host.transcript().contains("[bos_mobilepreview] clientAction openUrl \"http://localhost:8080/ierp/mobile.html?form=kdtest_order\""));
    }
}
