/*
 * Shows the result summary of a batch update. The success count is the launch parameter "num"
 * minus the number of entries in the "errormap" parameter, and it sets the label text and result
 * image. Only when failures exist is the "showdetail" control revealed; clicking it opens a modal
 * list that receives the same error map.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.picture.IImage;

/**
 * 动态表单升级提示
 */
public class BizFormUpdateMsg extends AbstractFormPlugin {
    private static final String KEY_SHOWDETAIL = "showdetail";
    private static final String KEY_ERRORMAP = "errormap";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(KEY_SHOWDETAIL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /* 隐藏查看错误详情信息控件 */
        this.getView().setVisible(Boolean.FALSE, new String[] {KEY_SHOWDETAIL});
        Label successMsg = this.getControl("successmessage");
        @SuppressWarnings("unchecked")
        Map<String, String> errorMap = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam(KEY_ERRORMAP);
        int num = (int)this.getView().getFormShowParameter().getCustomParam("num");
        int errorNum = errorMap.size();
        // For example, num 5 with two map entries gives 3 successes and 2 failures. An empty map
        // gives num successes and keeps the success text and image.
        int successNum = num - errorNum;
        successMsg.setText(String.format(ResManager.loadKDString("成功：%s个文件", "BizFormUpdateMsg_0", BOS_DEVPORTAL_PLUGIN), successNum));
        IImage imageap = (IImage)this.getView().getControl("imageap");
        // The success image is set unconditionally and then replaced below when any error exists.
        imageap.setUrl("/images/pc/emotion/emotional_success_120_120.png");
        if (errorNum > 0) {
            imageap.setUrl("/images/pc/emotion/emotional_unfinished_120_120.png");
            successMsg.setText(String.format(ResManager.loadKDString("成功：%1$s个文件，失败：%2$s个文件", "BizFormUpdateMsg_1", BOS_DEVPORTAL_PLUGIN), successNum, errorNum));
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_SHOWDETAIL});
        }
    }

    /*
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // Keys are lowercased before matching, so the registered "showdetail" key must stay lower
        // case.
        switch (c.getKey().toLowerCase()) {
            /* 点击查看错误信息ap */
            case KEY_SHOWDETAIL:
                this.showDetailErrorMsg();
                break;
        }
    }

    /*
     * 查看错误信息动态表单
     */
    private void showDetailErrorMsg() {
        @SuppressWarnings("unchecked")
        Map<String, String> errorMap = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam(KEY_ERRORMAP);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_updateerrorlist");
        parameter.setCaption(ResManager.loadKDString("资源更新失败信息详情", "BizFormUpdateMsg_3", BOS_DEVPORTAL_PLUGIN));
        // The error map from this form's own launch parameters is passed on as it was received,
        // under the same key.
        parameter.setCustomParam(KEY_ERRORMAP, errorMap);
        this.getView().showForm(parameter);
    }

}
