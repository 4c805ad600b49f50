/*
 * Shows a generated business rule's description in the ruleinfo label and, when the label is
 * clicked, asks the designer page to show the rules. The text comes from the designer page cache
 * entry gptruledesc. The rule id arrives base64-encoded in the ruleid custom parameter. The
 * designer page id comes from the designerpageid parameter.
 */
package kd.bos.newdevportal.gpt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

public class DispRuleFormPlugin extends AbstractFormPlugin {

    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration the label's clicks would never reach click().
        Label ruleinfo = (Label) getControl("ruleinfo");
        ruleinfo.addClickListener(this);
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Label ruleinfo = (Label) getControl("ruleinfo");

        // The cache read belongs to the designer page, not to this form.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(getDesingerPageId());

        // The description fills the %s placeholder; String.format prints a null value as the text
        // null.
        ruleinfo.setText(String.format(ResManager.loadKDString("业务规则:%s", "DispRuleFormPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN),
                pageCache.get("gptruledesc")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        if("ruleinfo".equals(control.getKey())){
            String pageId = getDesingerPageId();

            GPTDesignerAction gptDesignerAction = new GPTDesignerAction();
            // The map carries a single ruleid entry for the SHOW_RULES action.
            Map<String, String> params = new HashMap<>(0);
            // The ruleid parameter is decoded from base64 before it is passed on.
            params.put("ruleid", IFrameUtil.fromBase64((String) this.getView().getFormShowParameter().getCustomParam("ruleid")));
            Map<String, String> result = gptDesignerAction.invokeAction(pageId, "SHOW_RULES", params);
            // A null result shows an error on this form and sends nothing to the designer.
            if (result == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败", "DispRuleFormPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }

            // The actionresult JSON array is deserialized into a list and forwarded to the
            // designer page.
            IFrameUtil.sendFormActionByWS(getDesingerPageId(), SerializationUtils.fromJsonStringToList(result.get("actionresult"), Object.class));
        }
    }



    private String getDesingerPageId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("designerpageid");
    }
}
