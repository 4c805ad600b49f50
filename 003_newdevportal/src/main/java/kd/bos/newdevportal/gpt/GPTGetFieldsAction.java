/*
 * Answers assistant requests for the current form's field descriptions. It reads PAGE_ID from
 * params and returns the text built by FieldsPromptBuilder under key "actionresult".
 */
package kd.bos.newdevportal.gpt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;

/**
 * GPT小助手获取表单字段Action，
 * 把表单已经配置好的字段信息送给GPT，避免出现重复性字段
 */
public class GPTGetFieldsAction implements IGPTAction {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String pageId = params.get("PAGE_ID");
        String desc;
        //重置字段提示后端方法
        if ("GETFIELDS".equals(action) || "".equals(action)) {
            desc = FieldsPromptBuilder.getDesc(pageId);
        } else {
            //带必录标识的字段描述
            if ("GETMUSTINPUT".equals(action)) {
                desc = FieldsPromptBuilder.getDescWithMustInput(pageId);
            } else {
                // Any other action name is rejected, and the name is placed into the localized
                // message.
                throw new KDBizException((ResManager.loadKDString("错误的Action%1$s", "GPTGetFieldsAction_0",BOS_DEVPORTAL_NEW_PLUGIN, action)));
            }
        }
        Map<String, String> result = new HashMap<>(16);
        result.put("actionresult", desc);
        return result;
    }

}
