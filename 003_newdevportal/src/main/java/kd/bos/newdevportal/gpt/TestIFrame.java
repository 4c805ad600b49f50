/*
 * Test form plugin: clicking "buttonap1" shows a tip and pushes this view's action results,
 * wrapped in a "sendDynamicFormAction" command, to the root page of the main view.
 */
package kd.bos.newdevportal.gpt;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class TestIFrame extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsetjson", "btnclear","buttonap1");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Only "buttonap1" has behaviour here; the other registered buttons only reach
        // super.click.
        if(control.getKey().equals("buttonap1")){
            this.getView().showTipNotification("OK");
            sendFormActionByWS(this.getView());
        }
    }

    public static void sendFormActionByWS(IFormView formView) {
        String pageId = formView.getPageId();
        List<Object> acts = formView.getActionResult();
        // The inner pageId names the view whose actions are replayed, while the message itself
        // goes to the main view's page.
        Map<String, Object> arg = new HashMap<>(3);
        arg.put("pageId", pageId);
        arg.put("actions", acts);
        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        // The command map is handed to the message as an object, whereas TestWSPlugin sends it as
        // a serialized JSON string.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, formView.getMainView().getPageId(), commandMain);
        PushServiceHelper.push(message);
    }

}
