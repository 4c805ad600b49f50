/*
 * Shows a one-image message carousel and opens a knowledge page when the "content" control is
 * clicked. afterCreateNewData sends the carousel data to the client and schedules a client
 * callback 300 ms later; when that "updatecarousel" callback arrives, clientCallBack sends the
 * same data again.
 */
package kd.bos.newdevportal.home.index;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PlatNewFeaturePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("content");
    }


    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        sendUAction();

        this.getView().addClientCallBack("updatecarousel", 300);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e){
        if("updatecarousel".equals(e.getName())){
            sendUAction();
        }
    }

    /**
     * Builds one map per image URL, each setting the imageKey of "imageap", and pushes the list to
     * the "messagecarouselcontainerap" control through the client view proxy's "u" action.
     */
    private void sendUAction(){
        List<Map<String, Object>> list = new ArrayList<>(1);
        Map<String, Object> imagePropMap = null;
        Map<String, Object> controlMap = null;
        String[] urls = new String[]{"/images/pc/other/pt_xtx2_538_200.png"};
        for(int i=0;i<urls.length;i++){
            controlMap = new HashMap<>(4);
            imagePropMap = new HashMap<>(2);
            imagePropMap.put("imageKey",urls[i]);
            controlMap.put("imageap",imagePropMap);
            list.add(controlMap);
        }


        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", list);
        dataMap.put("k", "messagecarouselcontainerap");
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key){
            case "content":
                this.getView().openUrl(ChanelLevelUtil.format("https://developer.example/knowledge/specialDetail/248759291325464320"));
                break;
            default:
                break;
        }
    }
}
