/*
 * Opens the entity designer on entity E1 of app A1, drives its tabs with Host steps, and checks
 * the transcript, the focused tab's model and the design that Store holds after a save. A bar step
 * on entitydesigner switches the tab, focus picks the view that later row, set, click and item
 * steps act on, and a bar step with save writes the design. savedRootEntity then reads the stored
 * metadata back.
 */
package kd.bos.newdevportal.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The entity designer on the contract entity: its tabs (data model, business operations, permission control), save, formula check. */
class EntityDesignerTest {

    private Host host;

    /**
     * Runs before each test, so every test starts from the data in ../data/entitydesigner.json
     * with a new Host.
     */
    @BeforeEach
    void open() throws Exception {
        Store.load(Path.of("../data/entitydesigner.json"));
        host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devpn_businessobj");
        p.setCustomParams(JSON.parseObject("{\"entityId\":\"E1\",\"bizappid\":\"A1\"}"));
        host.open(p, null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> savedRootEntity() {
        Map<String, Object> meta = JSON.parseObject(String.valueOf(Store.get().find("bos_formmeta", "E1").get("entitymeta")));
        return ((List<Map<String, Object>>) meta.get("Items")).get(0);
    }

    @Test
    void dataModelTabListsTheColumnsOfEachTable() {
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] clientCommand setCaption [\"合同(实体)\"]"));
        host.step("bar:entitydesigner={\"key\":\"datamodel\"}");
        StandInView tab = host.focus("bos_devpn_datamodel");
        // The grid has five rows; field names ending in 0 and 1 hold two tables' columns side by
        // side, so row 2 of the first is famount and row 3 of the second is fqty.
        assertEquals(5, tab.getModel().getEntryRowCount("mtb_gridview0"));
        assertEquals("famount", tab.getModel().getValue("mtb_fieldname0", 2));
        assertEquals("DECIMAL", tab.getModel().getValue("mtb_fielddbtype0", 2));
        assertEquals("fqty", tab.getModel().getValue("mtb_fieldname1", 3));
        assertEquals("实体： kdtest_contract", tab.getModel().getValue("caption"));
    }

    @Test
    void anEditedOperationIsSavedWithTheEntity() {
        host.step("bar:entitydesigner={\"key\":\"businessoperation\"}");
        host.step("focus:bos_devpn_busoperation");
        host.step("row:entryentity=1");
        host.step("set:fname=审核单据");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bos_devpn_busoperation] success: 操作：“审核单据”保存成功。"));
        host.step("focus:bos_devpn_businessobj");
        host.step("bar:entitydesigner={\"key\":\"save\"}");
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] success: 保存成功。"));
        assertTrue(String.valueOf(savedRootEntity().get("Operations")).contains("审核单据"));
        // reopened, the design reads back with its names as text, and saves again
        host.step("open:bos_devpn_businessobj?entityId=E1&bizappid=A1");
        host.step("bar:entitydesigner={\"key\":\"businessoperation\"}");
        host.step("focus:bos_devpn_busoperation");
        host.step("row:entryentity=2");
        host.step("set:fname=作废单据");
        host.step("click:btnok");
        host.step("focus:bos_devpn_businessobj");
        host.step("bar:entitydesigner={\"key\":\"save\"}");
        assertTrue(String.valueOf(savedRootEntity().get("Operations")).contains("作废单据"));
        // Both names must be present: saving the reopened design keeps the first edit as well as
        // the second.
        assertTrue(String.valueOf(savedRootEntity().get("Operations")).contains("审核单据"));
    }

    @Test
    void aNewOperationStartsWithoutTheRefreshFieldsCheckedBefore() {
        host.step("bar:entitydesigner={\"key\":\"businessoperation\"}");
        host.step("focus:bos_devpn_busoperation");
        // c2 is checked in the field tree before the new operation exists; the saved empty
        // RefreshFields shows that this earlier check is not carried into the new operation.
        host.step("check:fieldtree=c2");
        host.step("item:advcontoolbarap/new");
        // The reply supplies the type, code and name for the operation that the new item asked
        // for.
        host.step("reply:{\"FType\":\"submit\",\"FCode\":\"submit\",\"FName\":\"提交\"}");
        host.step("click:btnok");
        host.step("focus:bos_devpn_businessobj");
        host.step("bar:entitydesigner={\"key\":\"save\"}");
        String ops = String.valueOf(savedRootEntity().get("Operations"));
        // Passing ops as the failure message shows what was saved when the check fails.
        assertTrue(ops.contains("提交") && ops.contains("\"RefreshFields\":[]"), ops);
    }

    @Test
    void operationCodesAreUnique() {
        host.step("bar:entitydesigner={\"key\":\"businessoperation\"}");
        host.step("focus:bos_devpn_busoperation");
        host.step("row:entryentity=1");
        // save is an existing operation code, so confirming the row shows the duplicate-code tip.
        host.step("set:fcode=save");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bos_devpn_busoperation] tip: 操作编码已存在，请修改。"));
    }

    @Test
    void pickedPermissionItemsAreSavedWithTheEntity() {
        host.step("bar:entitydesigner={\"key\":\"permcontrol\"}");
        host.step("focus:bos_devpn_permcontrol");
        host.step("item:advcontoolbarap/btnnew");
        // The reply hands back the ids chosen in the picker that btnnew opened.
        host.step("reply:[\"p2\",\"p3\"]");
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("focus:bos_devpn_businessobj");
        host.step("bar:entitydesigner={\"key\":\"save\"}");
        assertTrue(String.valueOf(savedRootEntity().get("PermissionItems")).contains("\"ItemId\":\"p3\""));
    }

    @Test
    void aSavedPermissionItemNoLongerInTheItemTableLeavesTheOthersInTheirRows() {
        // p1 is removed from perm_permitem before the tab first loads, so only the saved items
        // still in that table show, here p2 alone in row 0.
        Store.get().rows("perm_permitem").removeIf(r -> "p1".equals(r.getString("id")));
        host.step("bar:entitydesigner={\"key\":\"permcontrol\"}");
        StandInView tab = host.focus("bos_devpn_permcontrol");
        assertEquals(1, tab.getModel().getEntryRowCount("entryentity"));
        assertEquals("p2", tab.getModel().getValue("itemid", 0));
    }

    @Test
    void aDimensionControlNeedsItsMainField() {
        host.step("bar:entitydesigner={\"key\":\"permcontrol\"}");
        host.step("focus:bos_devpn_permcontrol");
        // Clearing combofield leaves the dimension control without its main field; saving then
        // reports that field as empty and moves the designer back to the permcontrol tab.
        host.step("set:combofield=");
        host.step("focus:bos_devpn_businessobj");
        host.step("bar:entitydesigner={\"key\":\"save\"}");
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] error: “权限控制主字段”不能为空。"));
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] tabFocus entitydesigner = permcontrol"));
    }

    @Test
    void formulasAreCheckedForSymbolsAndBrackets() {
        // Each call passes one JSON string with a field reference in double braces as a formula
        // argument; the three calls differ only in an ASCII comma, a full-width comma and a
        // missing closing bracket.
        host.step("dcall:entitydesigner=validateFormula:\"SUM({{id=\\\"amount\\\" text=\\\"金额\\\"}},1)\"");
        host.step("dcall:entitydesigner=validateFormula:\"SUM({{id=\\\"amount\\\" text=\\\"金额\\\"}}，1)\"");
        host.step("dcall:entitydesigner=validateFormula:\"ROUND({{id=\\\"amount\\\" text=\\\"金额\\\"}},2\"");
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] invoke entitydesigner.validateFormula [{\"result\":\"success\",\"msg\":\"校验成功\"}]"));
        // The full-width comma yields two numbered messages, one about the symbol and one about
        // the SUM argument, each ending in a newline.
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] invoke entitydesigner.validateFormula [{\"result\":\"fail\",\"msg\":\"1.请在英文状态下输入符号“，”。\\n2.函数SUM()参数括号内存在多余的符号\\\"，\\\"，请修正。\\n\"}]"));
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] invoke entitydesigner.validateFormula [{\"result\":\"fail\",\"msg\":\"1.函数ROUND()格式错误，缺少括号。\\n\"}]"));
    }

    @Test
    void aFormulaWithAMissingFieldFailsWithTheReason() {
        // The id nosuch names no field of the entity, so the check fails with the missing-field
        // message instead of a syntax message.
        host.step("dcall:entitydesigner=validateFormula:\"SUM({{id=\\\"nosuch\\\" text=\\\"无\\\"}},1)\"");
        assertTrue(host.transcript().contains("[bos_devpn_businessobj] invoke entitydesigner.validateFormula [{\"result\":\"fail\",\"msg\":\"字段不存在\"}]"));
    }
}
