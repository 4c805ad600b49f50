/*
 * Covers the GPT action classes, which a "gpt:<class>/<action>=<params>" step calls and whose
 * result the transcript records as "[gpt] ACTION -> result", together with the GPT new-bill page
 * and the test pages that push actions to the main page. load() builds a small store from inline
 * JSON, with the OCR service's answer set in advance as a setting, and loadApps() reads
 * data/gpt.json. last() picks the latest result for an action, and the tests parse it with
 * fastjson to check single keys.
 */
package kd.bos.newdevportal.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The GPT chat service's call-backs (it is a stand-in here: the answers are the test's) and the GPT test pages. */
class GPTActionsTest {
    /**
     * The %d takes the errorCode; the page holds one plain-text block, whose lines are the bill
     * name and then the header fields, and one table block whose cells carry their row index in
     * startRows.
     */
    private static final String OCR = "{'errorCode':%d,'description':'图片无法识别','data':[{'pageData':["
            + "{'objectType':'plain text','combinedText':'采购申请单\\n申请部门\\n申请日期'},"
            + "{'objectType':'table with line','cells':[{'combinedText':'物料','startRows':0},{'combinedText':'数量','startRows':1},{'combinedText':'备注','startRows':2}]}]}]}";

    /**
     * A non-null answer is stored under the setting named after the OCR service method, and the
     * OCR call is expected to return it.
     */
    private static Host load(String ocrAnswer) {
        Store.load("{'settings':{'isv':'kdtest','domainContextUrl':'http://localhost:8080/ierp'},'currentUser':1,'users':[{'id':1}]}");
        if (ocrAnswer != null) Store.get().setSetting("service.cvp.OcrService.distinguishOcrImage", ocrAnswer);
        return new Host();
    }

    /**
     * Returns the text after the prefix on the last line that starts with it, or null if no line
     * does.
     */
    private static String last(Host host, String prefix) {
        String found = null;
        for (String l : host.transcript()) if (l.startsWith(prefix)) found = l.substring(prefix.length());
        return found;
    }

    @Test
    void theAnswerIsKeptOnThePageWithRenamedDuplicateFieldsAndTheResultFormIsSizedToIt() {
        Host host = load(null);
        StandInView page = host.open("testiframe");
        String answer = "{'title':'采购申请单','header':[{'id':'dept','name':'申请部门','type':'basedataedit'},"
                + "{'id':'dept','name':'部门','type':'textedit'},{'id':'dept','name':'部门2','type':'textedit'}],"
                + "'entry':[{'id':'qty','name':'数量','type':'decimaledit'}]}";
        // jsonresult holds the answer as a JSON string that is nested inside the JSON parameters.
        host.step("gpt:kd.bos.newdevportal.gpt.GPTShowResultAction/SHOW=" + JSON.toJSONString(java.util.Map.of("jsonresult", answer)));
        // The answer kept under gptjsonresult has the three dept fields renamed; the test checks
        // dept1 and dept3 but not the middle one.
        String kept = page.getPageCache().get("gptjsonresult");
        assertTrue(kept.contains("\"id\":\"dept1\"") && kept.contains("\"id\":\"dept3\""), kept);
        // The URL starts from domainContextUrl and carries the custom params URL-encoded;
        // %22height%22%3A428 is the encoded form of "height":428, the height expected for three
        // header fields and one entry field.
        String url = JSON.parseObject(last(host, "[gpt] SHOW -> ")).getString("actionresult");
        assertTrue(url.startsWith("http://localhost:8080/ierp/?formId=bos_devpn_dispgptresult&customParams="), url);
        assertTrue(url.contains("%22height%22%3A428"), url);
    }

    @Test
    void anAnswerWithoutEntrySizesTheResultFormToItsHeader() {
        Host host = load(null);
        host.open("testiframe");
        host.step("gpt:kd.bos.newdevportal.gpt.GPTShowResultAction/SHOW=" + JSON.toJSONString(java.util.Map.of("jsonresult",
                "{'title':'请假单','header':[{'id':'days','name':'天数','type':'decimaledit'}]}")));
        // With one header field and no entry, the expected height is 311.
        assertTrue(last(host, "[gpt] SHOW -> ").contains("%22height%22%3A311"), last(host, "[gpt] SHOW -> "));
    }

    @Test
    void recognisedImageBecomesTheBillDescriptionAndAFailureIsReported(@TempDir Path dir) throws Exception {
        // The image content does not matter, because the OCR answer is set in advance; the three
        // bytes only make the file exist.
        Path image = dir.resolve("bill.png");
        Files.write(image, new byte[] {1, 2, 3});
        Host host = load(String.format(OCR, 0));
        host.open("testiframe");
        host.step("gpt:kd.bos.newdevportal.gpt.GPTOCRAction/bill_ocr=" + JSON.toJSONString(java.util.Map.of("file_path", image.toString())));
        // The first text line becomes the bill name and the next lines the header fields; only the
        // cells with startRows 0 and 1 appear as body fields, so the cell in row 2 is left out.
        assertEquals("单据名称:采购申请单\n表头信息:申请部门,申请日期\n表体信息:物料,数量",
                JSON.parseObject(last(host, "[gpt] bill_ocr -> ")).getString("bill_info"));
        // The OCR call is recorded in bos_servicecall; its args name the OPM-GeneralTablePreset
        // template and hold AQID, the Base64 text of the three bytes in the file.
        DynamicObject call = Store.get().rows("bos_servicecall").get(0);
        assertEquals("distinguishOcrImage", call.getString("method"));
        assertTrue(call.getString("args").contains("OPM-GeneralTablePreset") && call.getString("args").contains("AQID"), call.getString("args"));

        // A non-zero errorCode makes invokeAction throw a KDBizException that carries the answer's
        // description; the page is opened first so that the action runs with a current page.
        load(String.format(OCR, 7)).open("testiframe");
        assertEquals("图片无法识别", assertThrows(KDBizException.class,
                () -> new GPTOCRAction().invokeAction("bill_ocr", java.util.Map.of("file_path", image.toString()))).getMessage());

        // each text block is a line of its own
        load("{'errorCode':0,'data':[{'pageData':[{'objectType':'plain text','combinedText':'采购申请单'},"
                + "{'objectType':'plain text','combinedText':'申请部门'}]}]}").open("testiframe");
        assertEquals("单据名称:采购申请单\n表头信息:申请部门\n表体信息:",
                new GPTOCRAction().invokeAction("bill_ocr", java.util.Map.of("file_path", image.toString())).get("bill_info"));
    }

    /** Two apps, the blank GPT bill with its design (data/gpt.json). */
    private static Host loadApps() {
        try {
            Store.load(Path.of("../data/gpt.json"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new Host();
    }

    @Test
    void aDescriptionOpensTheDesignerOnTheAssistantsSkill() {
        Host host = loadApps();
        StandInView form = host.open("bos_devpn_gptnewpage");
        // The first run has no app and gets the app tip, and the second run has an app but no text
        // and gets the upload-or-name tip; only the third run opens the designer.
        host.step("item:toolbarap/run");
        host.step("set:app=app1");
        host.step("item:toolbarap/run");
        assertTrue(host.transcript().contains("[bos_devpn_gptnewpage] tip: 请选择所属应用。"));
        assertTrue(host.transcript().contains("[bos_devpn_gptnewpage] tip: 您可以上传图片或者输入单据名称，让苍穹GPT来完成单据创建工作。"));
        host.step("set:txtbill=采购申请单，含物料、数量、单价");
        host.step("item:toolbarap/run");
        String shown = last(host, "[bos_devpn_gptnewpage] showForm bos_devpn_formdesign (NewWindow) params ");
        // A typed description selects the bos_createbillauto skill, and the new page closes itself
        // once the designer has been shown.
        assertEquals("bos_createbillauto", JSON.parseObject(shown).getString("gptskill"));
        assertEquals("采购申请单，含物料、数量、单价", JSON.parseObject(shown).getString("gptbillinfo"));
        assertEquals("app1", JSON.parseObject(shown).getString("bizappid"));
        assertTrue(form.isClosed());
    }

    @Test
    void anUploadedPictureTakesTheOcrSkill(@TempDir Path dir) throws Exception {
        Path picture = dir.resolve("bill.png");
        Files.write(picture, new byte[] {1, 2, 3});
        Host host = loadApps();
        host.open("bos_devpn_gptnewpage");
        host.step("set:app=app1");
        // Uploading shows the picture field, and the run then passes the picture path as gptpicurl
        // with the bos_createbill skill.
        host.step("upload:btnimage=" + JSON.toJSONString(java.util.List.of(picture.toString())));
        assertTrue(host.transcript().contains("[bos_devpn_gptnewpage] visible [picturefield] = true"));
        host.step("item:toolbarap/run");
        String shown = last(host, "[bos_devpn_gptnewpage] showForm bos_devpn_formdesign (NewWindow) params ");
        assertEquals("bos_createbill", JSON.parseObject(shown).getString("gptskill"));
        assertEquals(picture.toString(), JSON.parseObject(shown).getString("gptpicurl"));
    }

    @Test
    void fieldListingNeedsAKnownActionAndGivesNothingForAPageWithoutDesign() {
        Host host = load(null);
        host.open("testiframe");
        host.step("gpt:kd.bos.newdevportal.gpt.GPTGetFieldsAction/GETFIELDS");
        // On a page without a design, GETFIELDS answers with an empty actionresult, and any other
        // action name throws with the "错误的ActionLIST" message.
        assertEquals("{\"actionresult\":\"\"}", last(host, "[gpt] GETFIELDS -> "));
        assertEquals("错误的ActionLIST", assertThrows(KDBizException.class,
                () -> host.step("gpt:kd.bos.newdevportal.gpt.GPTGetFieldsAction/LIST")).getMessage());
    }

    @Test
    void testPagesPushTheirActionsToTheMainPage() {
        Host host = load(null);
        // the test pages run in a tab of the main page
        StandInView page = host.open("standin_designer");
        // Each test page is shown inside the main page and pushes one message on its button click,
        // so two bos_pushmessage rows are expected.
        host.step("show:testiframe={}");
        host.step("click:buttonap1");
        host.step("focus:standin_designer");
        host.step("show:testwsplugin={}");
        host.step("click:buttonap1");
        assertEquals(2, Store.get().rows("bos_pushmessage").size());
        DynamicObject first = Store.get().rows("bos_pushmessage").get(0);
        // The pushed message is addressed to the main page's id, and its content wraps the tip
        // action in sendDynamicFormAction without naming the testiframe page.
        assertEquals(page.getPageId(), first.getString("pageid"));
        assertTrue(first.getString("content").contains("sendDynamicFormAction") && first.getString("content").contains("{\"a\":\"showTipNotification\",\"p\":[\"OK\"]}"), first.getString("content"));
        assertFalse(first.getString("content").contains("[testiframe]"), first.getString("content"));
    }
}
