/*
 * Runs two actions of GPTDesignerAction, CREATE_BILL_RULE and MODIFYPROPERTY, against the designer
 * that the set-up opens on F1 for app A1. A test sends a step made from ACTION, the action name
 * and input(), then checks the calls made to the designer and the metadata stored by the next
 * save. An answer that names a field the entity lacks is refused with a KDBizException.
 */
package kd.bos.newdevportal.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import standin.Host;
import standin.Store;

/** The GPT chat service (a stand-in: the answers are the test's) acting on the new form designer. */
class GPTDesignerActionTest {
    /**
     * The action name and "=" are appended to this prefix, followed by the parameters.
     */
    private static final String ACTION = "gpt:kd.bos.newdevportal.gpt.GPTDesignerAction/";
    private Host host;

    @BeforeEach
    void openDesigner() throws Exception {
        Store.load(Path.of("../data/proformdesigner.json"));
        host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devpn_formdesign");
        p.setCustomParam("id", "F1");
        p.setCustomParam("bizappid", "A1");
        host.open(p, null);
    }

    /**
     * Encodes the answer to JSON, then encodes it again as the string value of "input", so the
     * action receives it as text.
     */
    private static String input(Object answer) {
        return JSON.toJSONString(Map.of("input", JSON.toJSONString(answer)));
    }

    @Test
    void aRuleFromADescriptionIsAddedToTheDesignerAndItsCardOpensTheRuleDesign() {
        // The rule's condition becomes its PreCondition in addRules, and the action answers with a
        // bos_devnp_disprule URL that shows the rule card.
        host.step(ACTION + "CREATE_BILL_RULE=" + input(Map.of("description", "数量超过100时清空单号", "condition", "qty > 100",
                "actions", List.of(Map.of("type", "clear", "fields", "billno")))));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_formdesign] invoke proformdesigner.addRules")
                && l.contains("\"PreCondition\":\"qty > 100\"")));
        String ruleUrl = host.transcript().stream().filter(l -> l.startsWith("[gpt] CREATE_BILL_RULE -> ")).findFirst().get();
        assertTrue(ruleUrl.contains("formId=bos_devnp_disprule&customParams="), ruleUrl);

        // designerpageid set to @bos_devpn_formdesign refers to the open designer page, and ruleid
        // is the Base64 form of the entity map.
        host.step("open:bos_devnp_disprule?designerpageid=@bos_devpn_formdesign&ruleid=" + IFrameUtil.toBase64(Map.of("entityId", "F1")));
        assertTrue(host.transcript().contains("[bos_devnp_disprule] text ruleinfo = 业务规则:数量超过100时清空单号"));
        // Clicking the rule text sends setDesignMeta to the designer.
        host.step("click:ruleinfo");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_formdesign] invoke proformdesigner.setDesignMeta")));

        // no action on a field of the entity: no rule
        host.step("focus:bos_devpn_formdesign");
        assertThrows(KDBizException.class, () -> host.step(ACTION + "CREATE_BILL_RULE="
                + input(Map.of("description", "x", "actions", List.of(Map.of("type", "clear", "fields", "weight"))))));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aFieldsColourIsSetInTheDesignAndAnUnknownFieldIsRefused() {
        host.step(ACTION + "MODIFYPROPERTY=" + input(Map.of("fields", "qty", "fieldbackcolor", "#FF0000")));
        // The setProperty call arrives escaped inside the last transcript line, a pushed message,
        // and not as a line of the designer itself.
        String answer = host.transcript().get(host.transcript().size() - 1);
        assertTrue(answer.contains("{\\\"a\\\":\\\"setProperty\\\",\\\"p\\\":[\\\"proformdesigner\\\""), answer);
        assertFalse(answer.contains("[bos_devpn_formdesign]"), answer);
        // Saving writes the colour to item fa2 as FieldBackColor.
        host.step("click:save");
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta")).get("Items");
        assertEquals("#FF0000", items.stream().filter(i -> "fa2".equals(i.get("Id"))).findFirst().get().get("FieldBackColor"));

        host.step("focus:bos_devpn_formdesign");
        // An unknown field key is refused with the "请指定正确的字段信息。" message, and nothing is set.
        KDBizException e = assertThrows(KDBizException.class, () -> host.step(ACTION + "MODIFYPROPERTY=" + input(Map.of("fields", "weight", "fieldbackcolor", "#FF0000"))));
        assertEquals("请指定正确的字段信息。", e.getMessage());
    }
}
