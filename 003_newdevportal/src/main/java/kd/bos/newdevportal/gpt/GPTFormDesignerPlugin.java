/*
 * Wires the GPT assistant into the form designer page. It listens to the designer toolbar and to
 * two buttons. When the page is opened with a non-blank "gptskill" custom parameter, it opens the
 * assistant through a chain of delayed client callbacks: afterBindData schedules SHOWGPTFORMS,
 * whose callback schedules SHOWGPTFORMSTRUE, which builds the parameter map for
 * GPTAssistFormUtil.showAssistForm. Toolbar clicks toggle the assistant. Button clicks either send
 * GPT-generated rule actions back to the client or open the business rule designer with the cached
 * designer metadata.
 */
package kd.bos.newdevportal.gpt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.form.designer.ProFormDesignerPlugin;

/*
 *      表单设计器插件
 * */
public class GPTFormDesignerPlugin extends AbstractFormPlugin implements DesignerBarListener {

    //显示gpt表单
    public static final String SHOWGPTFORMS = "showgptforms";
    public static final String SHOWGPTFORMSTRUE = "showgptformstrue";

    //显示gpt历史窗口
    public static final String SHOWPROCESSLIST = "showprocesslist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the control under key "proformdesigner" is a ProFormDesigner.
        // Registering this plugin as its bar listener is what routes toolbar clicks to
        // designerBarClick.
        ProFormDesigner designer = (ProFormDesigner) this.getView().getControl(getDesignerKey());
        designer.addBarListener(this);
        // Only these two control keys reach the click handler below.
        addClickListeners("btncreaterule", "openbizrule");
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if(isStartSkill()) {
            // Opening the assistant is deferred to a client callback instead of being done during
            // data binding; the callback name is matched again in clientCallBack.
            getView().addClientCallBack(SHOWGPTFORMS, 100);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            //调用设计器控件上指定的动画方法，比如右侧滑出
            String animatetype = (String) getView().getFormShowParameter().getCustomParam("animatetype");
            // The animatetype parameter names a method on the designer control, which is invoked
            // with the single argument true; when the parameter is absent, no animation call is
            // made.
            if (animatetype != null) {
                clientViewProxy.invokeControlMethod(getDesignerKey(), animatetype, new Object[]{true});
            }
        }
    }

    /**
     *  是否从小助手聊天中调用的Skill启动
     */
    private boolean isStartSkill() {
        // A blank or missing gptskill means a normal open; any non-blank value marks a
        // skill-started open.
        String gptskill = (String) getView().getFormShowParameter().getCustomParam("gptskill");
        //直接启动skill number，直接展示窗口
        if (StringUtils.isNotBlank(gptskill)) {
            return true;
        }
        return false;
    }

    /**
     * 启动skill时的skill Number
     */
    private String getStartSkillNumber() {
        //直接启动skill number，直接展示窗口
        return (String) getView().getFormShowParameter().getCustomParam("gptskill");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);




        if (SHOWGPTFORMS.equals(e.getName())) {
            //延迟后再展示小助手，避免抖动
            getView().addClientCallBack(SHOWGPTFORMSTRUE, 100);
        }
        if (SHOWGPTFORMSTRUE.equals(e.getName())) {
            // Carries the skill context to the assistant form. On a normal open it stays empty, so
            // showAssistForm gets an empty map and switchSide false.
            Map<String, Object> mapCustom = new HashMap<>(16);
            boolean switchSide=false;

            if (isStartSkill()) {
                //替换上传的图片
                mapCustom.put("imageUrl", getView().getFormShowParameter().getCustomParam("gptpicurl"));

                //直接启动skill number，直接展示窗口
                mapCustom.put("processNumber", getStartSkillNumber());

                //把单据关联信息带给小助手
                Object billInfo = getView().getFormShowParameter().getCustomParam("gptbillinfo");
                mapCustom.put("billInfo", billInfo);

                // Skill-started opens lock the side and ask showAssistForm to switch side.
                mapCustom.put("lockSide", true);
                switchSide=true;
            }


            GPTAssistFormUtil.showAssistForm(getView(),mapCustom,switchSide);
            // The process list is shown one step later, with delay 1000, and only when the page
            // was not started from a skill.
            if (!isStartSkill()) {
                getView().addClientCallBack(SHOWPROCESSLIST,1000);
            }
        }
        if(SHOWPROCESSLIST.equals(e.getName())){
            GPTAssistFormUtil.showProcessList(getView().getPageId());
        }
    }

    /**
     * 返回设计器控件Key
     */
    private String getDesignerKey() {
        return "proformdesigner";
    }

    /*
     * 图形设计器工具栏按钮，gpt，gotokde
     * */
    @Override
    public void designerBarClick(DesignerBarEvent e) {
        // Only Click actions are handled; other bar actions pass through with no effect.
        if (DesignerBarAction.Click == e.getActionId()) {
            String actionCmd = e.getBarItemKey();
            // Keys are lower-cased with a fixed English locale, so "GPT" and "gpt" both match;
            // unknown keys are ignored.
            switch (actionCmd.toLowerCase(Locale.ENGLISH)) {
                case "gpt":
                    GPTAssistFormUtil.switchAssistForm(getView());
                    break;
                case "gotokde":
                    GPTAssistFormUtil.switchAssistForm(getView(), false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按钮点击事件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equals("btncreaterule")) {
            GPTDesignerAction gptDesignerAction = new GPTDesignerAction();
            Map<String, String> params = new HashMap<>(16);
            // The text held in model field "rule" is the input sent with the CREATE_BILL_RULE
            // action.
            params.put("input", (String) getModel().getValue("rule"));
            Map<String, String> result = gptDesignerAction.invokeAction(getView().getPageId(), "CREATE_BILL_RULE", params);
            String actionresult = result.get("actionresult");
            // The action result is a JSON array, and its elements are forwarded unchanged to the
            // client as the action list.
            List<Object> acts = SerializationUtils.fromJsonStringToList(actionresult, Object.class);
            sendFormAction(getView().getPageId(), acts);
        }
        else if (ctl.getKey().equals("openbizrule")) {
            // Reads the designer's metadata from the page cache and passes it to the rule
            // designer, with "businessrules_new" and "entitymeta" as arguments.
            Map<String, Object> content =getDesignerContent(getView());
            ProFormDesignerPlugin.sendRuleDesignMetaStatic(this.getView(), content, "businessrules_new", "entitymeta", 1, null);
        }

    }

    /**
     * 发送一个调用前台控件方法的动作
     */
    private void sendFormAction(String pageId, List<Object> acts) {

        Map<String, Object> arg = new HashMap<>(3);
        arg.put("pageId", pageId);
        arg.put("actions", acts);

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The client receives one "sendDynamicFormAction" that carries the page id and action
        // list, so the actions run against this page.
        clientViewProxy.addAction("sendDynamicFormAction", arg);
    }

    //获取当前设计器里面的内容
    private Map<String, Object> getDesignerContent(IFormView formView) {
        String cacheAllMetadata = formView.getPageCache().get("cache_all_metadata");
        // Returns the JSON stored under page cache key "cache_all_metadata", deserialized as a
        // map.
        return (Map<String, Object>) SerializationUtils.fromJsonString(cacheAllMetadata, Map.class);
    }



}
