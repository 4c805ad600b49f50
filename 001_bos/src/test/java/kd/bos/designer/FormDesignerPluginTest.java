/*
 * Drives the form designer page through Host and checks the printed transcript lines and the
 * metadata stored afterwards. Each test loads its data file itself before opening, and most open
 * the designer for form F1 in app A1 through open. The tests click toolbar buttons, drop items
 * onto the sub-designer or edit the designer content, and assert on exact transcript text.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.metadata.dao.MetadataDao;
import standin.Host;
import standin.StandInView;
import standin.Store;

class FormDesignerPluginTest {

    /**
     * Sets the designer form id and the custom params id and bizappid that the designer page reads
     * when it opens.
     */
    private static StandInView open(Host host) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_formdesigner");
        p.setCustomParam("id", "F1");
        p.setCustomParam("bizappid", "A1");
        return host.open(p, null);
    }

    @Test
    void switchedToTheListAFieldDroppedOnTheListGridBecomesAColumn() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        Host host = new Host();
        open(host);
        // Switching to the PC list opens a sub-designer, reported in the transcript line asserted
        // next.
        host.step("click:btnpclist");
        assertTrue(host.transcript().contains("[ide_formdesigner] open BillListCardViewModel subformdesigner = 255T"));
        // The column item names its type under Type, not _Type_; the assertion expects the created
        // element to carry _Type_ ListColumnAp and key billno under grid1.
        host.step("drop:subformdesigner=[{'Type':'ListColumnAp','Id':'t1','Key':'billno','Name':'单据编号','DataType':'text'},{'_Type_':'ListGridViewAp','Id':'grid1','Key':'gridview'}]");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[ide_formdesigner] createUIElement grid1 subformdesigner = {\"_Type_\":\"ListColumnAp\"")
                && l.contains("\"Key\":\"billno\"")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void opensTheFormsDesignAndSavesTheEditedDesign() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        Host host = new Host();
        StandInView view = open(host);
        assertTrue(host.transcript().contains("[ide_formdesigner] open BillFormModel formdesigner = F1"));

        // The edit goes straight into the content map the control returns, so the test depends on
        // the save reading that same map.
        FormDesigner designer = view.getControl("formdesigner");
        Map<String, Object> formMeta = (Map<String, Object>) designer.getContent().get("formmeta");
        ((List<Map<String, Object>>) formMeta.get("Items")).get(0).put("Name", "销售订单（改）");
        host.step("click:save");

        assertTrue(host.transcript().contains("[ide_formdesigner] success: 保存成功。"));
        // Reloading through MetadataDao checks what was stored, not what the view still holds.
        Map<String, Object> saved = MetadataDao.loadDesignerMetadata("F1");
        assertTrue(String.valueOf(((List<Map<String, Object>>) ((Map<String, Object>) saved.get("formmeta")).get("Items")).get(0).get("Name")).contains("销售订单（改）"));
    }

    @Test
    void theMobileListIsNamedAfterTheBill() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        Host host = new Host();
        StandInView view = open(host);
        host.step("click:btnmobilelist");
        FormDesigner sub = view.getControl("subformdesigner");
        // The mobile list takes the bill's name followed by 移动列表.
        assertEquals("销售订单移动列表", String.valueOf(((Map<?, ?>) sub.getContent().get("formmeta")).get("Name")));
    }

    @Test
    void aDeveloperWithoutTheAppsPermissionCannotSave() throws Exception {
        // The replace needs the file's exact spacing; if it matched nothing, user 1 would stay
        // current and the save would succeed.
        Store.load(Files.readString(Path.of("../data/designer.json")).replace("\"currentUser\": 1", "\"currentUser\": 2"));
        Host host = new Host();
        open(host);
        host.step("click:save");
        assertTrue(host.transcript().contains("[ide_formdesigner] tip: 抱歉，您没有开发平台上该应用的权限，请联系管理员。"));
        // The stored name is still the original, so the refused save wrote nothing.
        assertEquals("销售订单", String.valueOf(((Map<?, ?>) MetadataDao.loadDesignerMetadata("F1").get("formmeta")).get("Name")));
    }

    @Test
    void anEntryTableThatIsAnotherBillsMainTableIsPointedOutOnSave() throws Exception {
        // Uses its own data file and opens form g2 in app b1 instead of going through open.
        Store.load(Path.of("../data/packages.json"));
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_formdesigner");
        p.setCustomParam("id", "g2");
        p.setCustomParam("bizappid", "b1");
        host.open(p, null);
        host.step("click:save");
        // The save still succeeds; the conflict between an entry table and another bill's main
        // table only adds a notice to the tip.
        assertTrue(host.transcript().contains("[ide_formdesigner] tip: 保存成功。请注意存在单据体表名和其它单据主表冲突。"));
    }
}
