/*
 * Opens, toggles and queries the GPT assistant form that sits in the designer's "gptpanel"
 * container, and starts a side-bar workflow process. showAssistForm stores the assistant's page id
 * in the designer's page cache under gpt_gai_form_pageid. Every other method reads that key to
 * find the assistant view, so without it toggling does nothing or opens a new form. Toggling
 * writes an "initial" action into the assistant's gpt_gai custom control and forwards the
 * assistant view's pending actions to the client through the designer's proxy.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GPTAssistFormUtil {
    private static Log logger = LogFactory.getLog(GPTAssistFormUtil.class);
    private static final String GPT_GAI_FORM_PAGEID = "gpt_gai_form_pageid";

    public static void showAssistForm(IFormView desingerView, Map<String,Object> customParams,boolean switchSide){
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gpt_gai_form");
            fsp.setCustomParam("adapterWindow", Boolean.TRUE);
            fsp.setCustomParam("formId", "bos_devpn_formdesign");
            fsp.setCustomParam("showIcon",Boolean.FALSE);
            fsp.setCustomParam("switchSide", switchSide);
            // Caller entries are set after the fixed defaults, so a caller key such as
            // "switchSide" is set last.
            customParams.forEach((key, value) -> fsp.setCustomParam(key, value));
            fsp.getOpenStyle().setTargetKey("gptpanel");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            // The page id is cached before showForm so that later toggles can find the view, and
            // the catch removes it again so a failed open leaves no stale id.
            String pageId = fsp.getPageId();
            desingerView.getPageCache().put(GPT_GAI_FORM_PAGEID, pageId);
            desingerView.showForm(fsp);
        }catch (Exception e){
            desingerView.getPageCache().remove(GPT_GAI_FORM_PAGEID);
            logger.error("start gpt assist form failed.",e);
        }
    }

    public static void switchAssistForm(IFormView designerView,boolean showSlide){
        String pageId = designerView.getPageCache().get(GPT_GAI_FORM_PAGEID);
        if(StringUtils.isBlank(pageId)){
            return;
        }
        // The cached id can outlive the view, so a missing view is logged and skipped.
        IFormView view = designerView.getViewNoPlugin(pageId);
        if(view == null){
            logger.info("gpt_gai view not exist,pageId:{}",pageId);
            return;
        }
        CustomControl control = (CustomControl) view.getControl("gpt_gai");
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The payload carries the requested side flag and a 17-digit yyyyMMddHHmmssSSS timestamp,
        // so each call sends a distinct value.
        Object data = JSONObject.parse("{\"actionList\":[{\"type\":\"initial\",\"data\":{\"switchSide\":"+showSlide+",\"time\":\""+sf.format(new Date())+"\"}}]}");
        control.setData(data);
        // The assistant view's queued actions are sent under its own page id through the
        // designer's client proxy.
        sendFormAction(designerView,pageId,view.getActionResult());
    }


    public static void switchAssistForm(IFormView designerView){
        String pageId = designerView.getPageCache().get(GPT_GAI_FORM_PAGEID);
        // With no cached id or no live view, a new assistant form is opened with switchSide true
        // instead of toggling.
        if(StringUtils.isBlank(pageId) || designerView.getViewNoPlugin(pageId) == null){
            Map<String, Object> customParams = new HashMap<String, Object>(16);
            showAssistForm(designerView, customParams, true);
            return;
        }
        boolean show = isGPTControlVisible(designerView);
        // XOR with true negates the flag: a visible control gives showSlide false, and a hidden
        // one gives true.
        boolean showSlide = show^true;
        switchAssistForm(designerView,showSlide);
    }

    /**
     * Wraps the action list with the target page id and queues it on the designer as a
     * sendDynamicFormAction client command.
     */
    private static void sendFormAction(IFormView designerView, String pageId, List<Object> acts){
        Map<String, Object> arg = new HashMap<String, Object>(3);
        arg.put("pageId", pageId);
        arg.put("actions", acts);
        IClientViewProxy clientViewProxy = designerView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("sendDynamicFormAction", arg);
    }

    /**
     * gpt组件是否可视
     */
    public static boolean isGPTControlVisible(IFormView designerView){
        String pageId = designerView.getPageCache().get(GPT_GAI_FORM_PAGEID);
        if(StringUtils.isBlank(pageId)){
            return false;
        }
        // Visibility is read from the assistant's own page cache in the current session, and only
        // the exact string "true" under control_visible_status counts as visible.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        return  "true".equals(pageCache.get("control_visible_status"));
    }

    public static void showProcessList(String designerPageId){
        try {
            // Looks up the gai_process record numbered bos_openworkflow from the cache. It then
            // calls GaiService.startProcessInSideBar in the ai/gai service with its id, the
            // designer page id and an empty map.
            QFilter[] filters=new QFilter[]{new QFilter("number","=", "bos_openworkflow")};
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_process", filters);
            if(obj == null){
                logger.error("GaiService.startProcessInSideBar error, bos_openworkflow process not exists.");
                return;
            }
            long processId = obj.getLong("id");
            DispatchServiceHelper.invokeBizService("ai","gai", "GaiService",  "startProcessInSideBar", new Object[]{processId,designerPageId,new HashMap<String,Object>()});
        }catch (Exception e){
            logger.error("GaiService.startProcessInSideBar error",e);
        }
    }

}
