/*
 * Drives the install-message forms through Host and checks the summary text, the colour of each
 * result row and the row order they build from JSON deploy results. Each test first goes through
 * open, which loads an empty JSON object into Store and opens a form with the message in its
 * installmsg custom parameter. Assertions then read either Host's transcript lines or the active
 * view's entry rows. Results nest through subDeployResultInfoList, while the old mode takes an
 * object of lists instead.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

class BizAppInstallMsgTest {
    /**
     * Nested result used by two tests: patch1.zip holds dm_a.zip, which holds a.dym and b.dym, and
     * then c.sql@rebuild. Walked depth first, this gives five tree rows in that order.
     */
    private static final String PATCH = "{'fileName':'patch1.zip','result':'success','subDeployResultInfoList':["
            + "{'fileName':'dm_a.zip','result':'fail','subDeployResultInfoList':[{'fileName':'a.dym','result':'success'},"
            + "{'fileName':'b.dym','result':'fail','errorMsgList':['bad xml']}]},"
            + "{'fileName':'c.sql@rebuild','result':'warn','warnMsgList':['repeated']}]}";

    private static Host open(String formId, java.util.Map<String, Object> params) {
        Store.load("{}");
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        host.open(p, null);
        return host;
    }

    @Test
    void countsTheDeployedFilesAndShowsTheTreeOfResults() {
        // Parsing and then re-serialising turns the single-quoted text into standard double-quoted
        // JSON, whereas the second test passes PATCH raw.
        Host host = open("bos_devp_installappms_inh", java.util.Map.of("installmsg", List.of(JSON.parseObject(PATCH).toJSONString())));
        assertTrue(host.transcript().contains("[bos_devp_installappms_inh] text successmessage = 成功：1 个文件 ; 忽略执行：1 个文件"));
        assertTrue(host.transcript().contains("[bos_devp_installappms_inh] text errormessage = 失败：1 个文件"));
        host.step("click:showdetail");
        // Row indices follow the depth-first order of PATCH: the success rows 0 and 2 are green,
        // the failed rows 1 and 3 are red, and the warned row 4 is orange.
        assertTrue(host.transcript().contains("[bos_devp_installappli_inh] cellStyle treeentryentity = "
                + "[deployresult[0] #1ba854, deployresult[1] red, deployresult[2] #1ba854, deployresult[3] red, deployresult[4] #ff991c]"));
        DynamicObjectCollection rows = host.active().getModel().getEntryEntity("treeentryentity");
        // The @rebuild suffix is gone from the shown name, and the result text states a rebuild
        // that succeeded with warnings.
        assertEquals("c.sql", rows.get(4).getString("filename"));
        assertEquals("重建运行期元数据成功(有警告)", rows.get(4).getString("deployresult"));
    }

    @Test
    void aPatchWithoutSubResultsKeepsItsOwnRowBeforeTheNextPatch() {
        Host host = open("bos_devp_installappli_inh", java.util.Map.of("installmsg", List.of(
                "{'fileName':'p1.zip','result':'fail','errorMsgList':['broken zip']}", PATCH)));
        DynamicObjectCollection rows = host.active().getModel().getEntryEntity("treeentryentity");
        assertEquals("p1.zip", rows.get(0).getString("filename"));
        assertEquals("失败", rows.get(0).getString("deployresult"));
        assertEquals("patch1.zip", rows.get(1).getString("filename"));
        assertEquals("dm_a.zip", rows.get(2).getString("filename"));
    }

    @Test
    void oldModeListsErrorsThenRepeatsThenSuccessesAndSkipsEmptyEntries() {
        Host host = open("bos_devp_installappmsg", JSON.parseObject("{'oldMode':'true','installmsg':{'errorlist':[{'kdtest_order':'保存失败'}],"
                + "'successlist':[{'kdtest_customer':'成功'},{}],'repeatsqllist':[{'a.sql':'重复执行'}]}}"));
        assertTrue(host.transcript().contains("[bos_devp_installappmsg] text successmessage = 成功：1个文件 ; 重复执行：1个文件"));
        host.step("click:showdetail");
        DynamicObjectCollection rows = host.active().getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("kdtest_order", rows.get(0).getString("errorform"));
        assertEquals("a.sql", rows.get(1).getString("errorform"));
        assertEquals("成功", rows.get(2).getString("errormsg"));
    }
}
