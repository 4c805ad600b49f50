/*
 * Shows the fields of a GPT-generated bill in two grids and, on the createlayout operation, asks
 * the designer page to build the bill layout. The designer page id comes from this form's
 * designerpageid custom parameter. That id is used to read the generated JSON from the designer's
 * page cache and to find the designer view. afterCreateNewData fills the billheader and billentry
 * grids from the JSON's header and entry arrays. createLayout sends the same JSON string to the
 * designer action CREATE_BILL and forwards the resulting actions to the designer page.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

public class DispGPTResultFormPlugin extends AbstractFormPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final Log logger = LogFactory.getLog(DispGPTResultFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The designer view is looked up without plugins and may be absent, so its animation is
        // stopped and its pending action result forwarded only when it is found.
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(getDesingerPageId());
        if (formView != null) {
            IFrameUtil.stopOcrAnimate(formView);
            IFrameUtil.sendFormActionByWS(formView.getPageId(), formView.getActionResult());
        }
        String gptjsonresult = getGptJsonResult();

        // A blank result, including the empty string returned when the designer page cache is
        // gone, stops the form from opening with an error.
        if (StringUtils.isBlank(gptjsonresult)) {
            throw new KDBizException(ResManager.loadKDString("GPT生成结果为空，请检查。", "DispGPTResultFormPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
        }
        JSONObject jsonObject = GPTMockUtil.parseObject(gptjsonresult);

        getModel().beginInit();
        JSONArray headerArray = jsonObject.getJSONArray("header");
        // A missing or empty header array leaves the billheader grid without rows.
        if (headerArray != null && headerArray.size() > 0) {
            // All rows are created first, so the loop can address row i directly; header element i
            // fills row i.
            getModel().batchCreateNewEntryRow("billheader", headerArray.size());
            for (int i = 0; i < headerArray.size(); i++) {
                JSONObject header = headerArray.getJSONObject(i);
                getModel().setValue("headername", header.getString("name"), i);
                // The raw type is shown as its caption, so an unknown type appears as an empty
                // cell.
                getModel().setValue("headertype", FieldTypeFactory.getDataTypeDisplay(header.getString("type")), i);
                getModel().setValue("headerentityname", header.getString("basedata"), i);
            }
        }
        JSONArray entryArray = jsonObject.getJSONArray("entry");
        if (entryArray != null && entryArray.size()>0){
            getModel().batchCreateNewEntryRow("billentry", entryArray.size());
            for (int i = 0; i < entryArray.size(); i++) {
                JSONObject entry = entryArray.getJSONObject(i);
                getModel().setValue("entryname", entry.getString("name"), i);
                getModel().setValue("entrytype", FieldTypeFactory.getDataTypeDisplay(entry.getString("type")), i);
                getModel().setValue("entryentityname", entry.getString("basedata"), i);
            }
        }

        getModel().beginInit();
        getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the createlayout operation triggers layout creation; every other operation passes
        // through unchanged.
        if (operate.getOperateKey().equals("createlayout")) {
            createLayout();
        }
    }

    /**
     * Sends the same JSON the grids were built from as the input parameter, so the layout matches
     * what the user saw. A null result from invokeAction is treated as failure.
     */
    private  void createLayout() {
        GPTDesignerAction gptDesignerAction = new GPTDesignerAction();
        Map<String, String> params = new HashMap<>(16);
        params.put("input",getGptJsonResult());
        Map<String, String> result = gptDesignerAction.invokeAction(getDesingerPageId(), "CREATE_BILL", params);

        if (result == null){
            IFormView view =  SessionManager.getCurrent().getViewNoPlugin(getDesingerPageId());
            // Both outcomes are reported on the designer view, not on this form, and that view's
            // action result is pushed to the designer page.
            view.showTipNotification(ResManager.loadKDString("布局创建失败。", "DispGPTResultFormPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            IFrameUtil.sendFormActionByWS(getDesingerPageId(), view.getActionResult());
        }else {
            IFormView view =  SessionManager.getCurrent().getViewNoPlugin(getDesingerPageId());
            view.showTipNotification(ResManager.loadKDString("布局创建成功。", "DispGPTResultFormPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));

            // The actionresult entry holds a JSON array that is deserialized into a list before
            // being sent to the designer page.
            IFrameUtil.sendFormActionByWS(getDesingerPageId(), SerializationUtils.fromJsonStringToList(result.get("actionresult"), Object.class));
            // Disabling btncreate after success keeps that button from creating the layout a
            // second time.
            getView().setEnable(Boolean.FALSE, "btncreate");
        }
    }

    private String getGptJsonResult(){
        // A non-blank debug_json system property replaces the cached result, so the form can be
        // fed a fixed JSON string.
        String debugJson = System.getProperty("debug_json");
        if (StringUtils.isNotBlank(debugJson)){
            return debugJson;
        }
        String designerPageId = getDesingerPageId();
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(designerPageId);
        if (pageCache == null){
            // A missing page cache returns an empty string, which afterCreateNewData rejects as an
            // empty result.
            logger.error("designerPageId error {}. may be designer is closed.", designerPageId);
            return "";
        }
        return pageCache.get("gptjsonresult");
    }

    /**
     * The designerpageid custom parameter must be set by whoever opens this form; every designer
     * lookup here depends on it.
     */
    private  String getDesingerPageId() {
        return (String) getView().getFormShowParameter().getCustomParam("designerpageid");
    }
}
