package kd.bos.newdevportal.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import standin.Host;
import standin.Store;

/**
 * A new bill from a description, on data/gpt.json: the GPT page opens the new designer, the chat service (a stand-in:
 * its answer is the test's) shows its fields, "create layout" puts them into the designer, and the save stores them.
 */
class GPTNewBillDesignTest {

    @SuppressWarnings("unchecked")
    @Test
    void aDescribedBillsFieldsEndInTheStoredFormMetadata() throws Exception {
        Store.load(Path.of("../data/gpt.json"));
        Host host = new Host();
        host.open("bos_devpn_gptnewpage");
        host.step("set:app=app1");
        host.step("set:txtbill=采购申请单，含申请部门、物料、数量");
        host.step("item:toolbarap/run");
        host.step("click:save");
        // A save before the layout exists is refused with an error line, not an exception.
        assertTrue(host.transcript().contains("[bos_devpn_formdesign] error: 当前单据布局未创建，请生成布局后再保存。"));

        // fastjson reads the single quotes leniently. There is one header field and two entry
        // fields, which is why the entry count below is 2.
        String answer = "{'title':'采购申请单','header':[{'id':'dept','name':'申请部门','type':'textedit'}],"
                + "'entry':[{'id':'material','name':'物料','type':'textedit'},{'id':'qty','name':'数量','type':'decimaledit'}]}";
        host.step("gpt:kd.bos.newdevportal.gpt.GPTShowResultAction/SHOW=" + JSON.toJSONString(Map.of("jsonresult", answer)));
        host.step("open:bos_devpn_dispgptresult?designerpageid=@bos_devpn_formdesign");
        // Each entry field of the answer is one row here: material and qty.
        assertEquals(2, host.active().getModel().getEntryRowCount("billentry"));
        host.step("op:createlayout");
        assertTrue(host.transcript().contains("[bos_devpn_formdesign] tip: 布局创建成功。"));
        host.step("focus:bos_devpn_formdesign");
        // the business rules page of the new bill: its entity tree, names as text
        host.step("click:openbizrule");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_formdesign] invoke proformdesigner.setDesignMeta")
                && l.contains("\"text\":\"数量\"")));
        host.step("click:save");
        assertTrue(host.transcript().contains("[bos_devpn_formdesign] success: 保存成功。"));

        // The saved bill's number begins with "gpt". Its field keys are the answer's ids with the
        // ISV prefix: dept becomes kdtest_dept.
        DynamicObject saved = Store.get().rows("bos_formmeta").stream().filter(r -> String.valueOf(r.getString("number")).startsWith("gpt")).findFirst().get();
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(saved.getString("id"));
        List<String> fields = ((List<Map<String, Object>>) ((Map<String, Object>) design.get("entitymeta")).get("Items")).stream()
                .map(i -> String.valueOf(i.get("Key"))).collect(Collectors.toList());
        assertTrue(fields.containsAll(List.of("kdtest_dept", "kdtest_material", "kdtest_qty")), fields.toString());
    }
}
