/*
 * Builds layouts through the page wizard: it sets number, name and entity, checks fields in the
 * field tree, adds them and confirms, then reads the saved runtime form metadata through
 * MetadataDao to see where each field was placed. The first test also checks that the template
 * list needs a selected row. The mobile tests load mobtemplate.json and check that header fields
 * sit on the form while entry fields sit in a card entry.
 */
package kd.bos.newdevportal.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.FieldAp;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The quick layout templates: the list of a model type, and a layout made from one through the page wizard. */
class LayoutTemplateTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/layouttemplate.json"));
    }

    @Test
    void aLayoutFromTheTemplateHoldsTheChosenFieldsInItsContentPanel() {
        Host host = new Host();
        // The first template row's srcid is billlayout, the layout the template draws from.
        StandInView list = host.open("bos_devpn_layouttemplate");
        assertEquals("billlayout", list.getModel().getValue("srcid", 0));
        // An empty row index clears the selection, so OK must answer with a tip and make no
        // layout.
        host.step("select:entryentity=");
        host.step("click:btn_ok");
        assertTrue(host.transcript().contains("[bos_devpn_layouttemplate] tip: 请选中一行"));

        // The query string gives the wizard its model type, app and group; layoutpc selects the PC
        // layout path.
        host.open("bos_devpn_crepage?modelType=layoutpc&bizAppId=pm1&bizUnitId=grp1");
        host.step("set:number=purreq_lay");
        host.step("set:name=采购申请布局");
        host.step("set:entity=kdtest_purreq");
        host.step("click:next");
        host.step("checknodes:fieldtree=preq_billno,preq_date,preq_reason");
        host.step("click:btnadd");
        host.step("click:btnok");
        // The number typed as purreq_lay is saved as kdtest_purreq_lay, so the lookup uses the
        // prefixed number.
        String id = MetadataDao.getIdByNumber("kdtest_purreq_lay", MetaCategory.Form);
        FormMetadata layout = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        assertEquals("preq", layout.getEntityId());
        // This item and its parent id come from the template; the chosen fields must land inside
        // this item.
        ControlAp<?> basic = layout.getItem("mqK0FWAH2I");
        assertEquals("sb5ReliwR1", basic.getParentId());
        List<String> fields = layout.getItems().stream().filter(c -> c instanceof FieldAp && basic.getId().equals(c.getParentId()))
                .map(c -> ((FieldAp) c).getFieldId()).collect(Collectors.toList());
        // The fields must keep the order in which they were checked.
        assertEquals(List.of("preq_billno", "preq_date", "preq_reason"), fields);
    }

    @Test
    void aMobileLayoutFromTheMobileBillTemplateHoldsTheChosenHeaderFieldsOnTheFormAndEntryFieldsInACardEntry() throws Exception {
        Store.load(Path.of("../data/mobtemplate.json"));
        Host host = new Host();
        host.open("bos_devpn_crepage?modelType=layoutmobile&bizAppId=hr1&bizUnitId=hrg1");
        host.step("set:number=leavemoblay");
        host.step("set:name=请假移动布局");
        host.step("set:entity=kdwork_leavebill");
        host.step("click:next");
        host.step("checknodes:fieldtree=lv_reason,lv_date,lv_hours");
        host.step("click:btnadd");
        host.step("click:btnok");
        String id = MetadataDao.getIdByNumber("kdwork_leavemoblay", MetaCategory.Form);
        // The wizard must return the new form's id as bizPageId; the transcript is the failure
        // message, so a miss shows every logged step.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_crepage] returnData: ") && l.contains("\"bizPageId\":\"" + id + "\"")), host.transcript().toString());
        FormMetadata layout = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        assertEquals("MobileBillFormModel", layout.getModelType());
        assertEquals("lv", layout.getEntityId());
        // The layout gets one card entry, bound to lv_days, the entry that lv_date and lv_hours
        // belong to.
        ControlAp<?> card = layout.getItems().stream().filter(c -> c instanceof CardEntryAp).findFirst().get();
        assertEquals("lv_days", ((CardEntryAp) card).getEntryId());
        List<String> fields = layout.getItems().stream().filter(c -> c instanceof FieldAp && card.getId().equals(c.getParentId()))
                .map(c -> ((FieldAp) c).getFieldId()).collect(Collectors.toList());
        assertEquals(List.of("lv_date", "lv_hours"), fields);
        // lv_reason is a header field, so it sits directly under the root item and not in the card
        // entry.
        assertEquals(List.of("lv_reason"), layout.getItems().stream().filter(c -> c instanceof FieldAp && layout.getRootAp().getId().equals(c.getParentId()))
                .map(c -> ((FieldAp) c).getFieldId()).collect(Collectors.toList()));
        // Exactly one group relation row must point at the new form.
        assertEquals(1, Store.get().rows("bos_devportal_unitrelform").stream().filter(r -> id.equals(r.getString("form"))).count());
    }

    @Test
    void aMobileLayoutKeepsItsEntryWhenTheEntryItselfIsAddedAfterItsFields() throws Exception {
        Store.load(Path.of("../data/mobtemplate.json"));
        Host host = new Host();
        host.open("bos_devpn_crepage?modelType=layoutmobile&bizAppId=hr1&bizUnitId=hrg1");
        // The field lv_hours is added in one pass and its entry lv_days in a later pass.
        for (String step : new String[] {"set:number=leavemoblay", "set:name=请假移动布局", "set:entity=kdwork_leavebill", "click:next",
                "checknodes:fieldtree=lv_hours", "click:btnadd", "checknodes:fieldtree=lv_days", "click:btnadd", "click:btnok"}) {
            host.step(step);
        }
        FormMetadata layout = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("kdwork_leavemoblay", MetaCategory.Form), MetaCategory.Form);
        // The card entry must still bind to lv_days, so adding the entry after its field must not
        // drop or rebind it.
        assertEquals("lv_days", ((CardEntryAp) layout.getItems().stream().filter(c -> c instanceof CardEntryAp).findFirst().get()).getEntryId());
    }
}
