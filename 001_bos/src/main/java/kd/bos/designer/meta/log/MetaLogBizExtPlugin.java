/*
 * Hosts the metadata log list form inside this form. When the bizext parameter is "true" it hides
 * the flex panel and opens the list in the deploy tab; otherwise it hides the tab and opens the
 * list in the flex panel. Each tab selection reopens the list in that container and passes on the
 * opener's environment flags and ids. When the embedded list closes with data, that data goes to
 * this form's parent and this form closes.
 */
package kd.bos.designer.meta.log;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class MetaLogBizExtPlugin extends AbstractFormPlugin implements TabSelectListener {
    private final static String SAVE_TAB_AP = "savetabap";
    private final static String DEPLOY_TAB_AP = "deploytabap";
    private final static String META_LOG = "meta_log_bizobjext";
    private final static String FLEX_PANEL_AP = "flexpanelap";
    private final static String TAB_AP = "tabap";
    private final static String META_LOG_CALL_BACK = "metaLogCallBack";
    private final static String CLOSE = "close";
    private final static String RESTORE = "restore";

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }


    /**
     * 默认加载记录列表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // bizext must be the string "true"; a Boolean true is not equal to it and takes the
        // flex-panel branch.
        if (isBizObjExt()) {
            //隐藏 flexpanelap
            this.getView().setVisible(false, FLEX_PANEL_AP);
            // A synthesized event is passed straight to tabSelected, so the list loads without a
            // user click.
            TabSelectEvent tabSelectEvent = new TabSelectEvent(this, DEPLOY_TAB_AP);
            //直接调用部署记录
            tabSelected(tabSelectEvent);
        } else {
            //隐藏 tabap
            this.getView().setVisible(false, TAB_AP);
            TabSelectEvent tabSelectEvent = new TabSelectEvent(this, FLEX_PANEL_AP);
            //直接调用操作日志列表
            tabSelected(tabSelectEvent);
        }
    }

    /**
     * 标签选中事件
     */
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        ListShowParameter parameter = new ListShowParameter();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //透传父级参数
        parameter.setCustomParam("designerMetaLog", showParameter.getCustomParam("designerMetaLog"));
        parameter.setCustomParam("bizext", showParameter.getCustomParam("bizext"));
        // bizObjExtKey is set only for the save and deploy tabs; the flex-panel path leaves it
        // unset.
        if (SAVE_TAB_AP.equals(tabKey)) {
            parameter.setCustomParam("bizObjExtKey", "testsave");
        } else if (DEPLOY_TAB_AP.equals(tabKey)) {
            parameter.setCustomParam("bizObjExtKey", "testdeploy");
        }
        //元数据表单信息id
        parameter.setCustomParam("id", showParameter.getCustomParam("id"));
        //灰度表示
        parameter.setCustomParam("gray", showParameter.getCustomParam("gray"));
        //线上环境
        parameter.setCustomParam("prod", showParameter.getCustomParam("prod"));
        //系统升级中
        parameter.setCustomParam("deploy", showParameter.getCustomParam("deploy"));
        //当前isv是否未注册
        parameter.setCustomParam("currentIsvIsBank", showParameter.getCustomParam("currentIsvIsBank"));
        //当前isv和对象是否一致
        parameter.setCustomParam("isvIsSame", showParameter.getCustomParam("isvIsSame"));
        //是否为打印模型
        parameter.setCustomParam("isPrintModel", showParameter.getCustomParam("isPrintModel"));
        parameter.setBillFormId(META_LOG);
        // The target key is the selected tab or panel key, so the list renders inside that
        // container.
        parameter.getOpenStyle().setTargetKey(tabKey);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The close callback lets closedCallBack forward the list's result upward.
        parameter.setCloseCallBack(new CloseCallBack(this, META_LOG_CALL_BACK));
        this.getView().showForm(parameter);
    }

    /**
     * 列表界面返回参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // A list closed without return data leaves this form open.
        if (META_LOG_CALL_BACK.equals(actionId) && event.getReturnData() != null) {
            this.getView().returnDataToParent(event.getReturnData());
            this.getView().close();
        }
    }

    /**
     * 是否为元数据扩展
     */
    private boolean isBizObjExt() {
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
    }
}
