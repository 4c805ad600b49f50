/*
 * Test form plugin comparing two ways of delivering a view's pending client actions: "buttonap"
 * uses the view's own sendFormAction, and any other registered button builds a
 * "sendDynamicFormAction" command carrying the view's page id and action results and pushes it to
 * the root page of the main view.
 */
package kd.bos.newdevportal.gpt;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class TestWSPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap","buttonap1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if("buttonap".equals(control.getKey())){
            this.getView().showTipNotification("OK");
            this.getView().sendFormAction(this.getView());
        } else {
            this.getView().showTipNotification("OK");
            sendFormActionByWS(this.getView());
        }
    }

    public static void sendFormActionByWS(IFormView formView) {
        String pageId = formView.getPageId();
        List<Object> acts = formView.getActionResult();
        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", pageId);
        arg.put("actions", acts);
        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        // The command is wrapped in a one-element set and serialized, so the message body is a
        // JSON array string holding one command object.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, formView.getMainView().getPageId(), SerializationUtils.toJsonString(Collections.singleton(commandMain)));
        PushServiceHelper.push(message);
    }
}
