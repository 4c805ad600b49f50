/*
 * Guards editing of a rule document: it hides the "baritemap1" toolbar item in view mode, and
 * stops a save unless the number, trigger and scope checks all pass. The constructor turns on
 * canSetISV for the base plugin before any event runs. beforeItemClick calls the checks in order
 * and stops at the first failure, so the user sees one error at a time.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * 规则单据插件
 */
public class RulePlugin extends DomainDefineBasePlugin{

    /**
     * Field key for the system flag. It is public so that other code can refer to it.
     */
    public static final String ISSYS = "issys";

    /**
     * Lets the base plugin set the developer on this document.
     */
    public RulePlugin(){
        this.canSetISV = true;
    }

    /**
     * The base binding runs first, then the view status is compared by enum name.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String name= this.getView().getFormShowParameter().getStatus().name();
        if(StringUtils.equals("VIEW",name)){
            this.getView().setVisible(false,"baritemap1");
        }
        // The base class's developer check runs on every bind, whatever the view status, and is
        // given the same toolbar item key.
        this.checkCurrentIsv("baritemap1");
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the "save" operation is checked, and every other item click goes through unchanged.
        if ("save".equals(evt.getOperationKey())) {
            // The checks short-circuit in order, number, then trigger, then range, and any failure
            // cancels the click.
            if (checkNumber() && verifyTrigger() && verifyRange()) {
                return;
            }
            else {
                evt.setCancel(true);
                return;
            }
        }
    }
    /**
     * 验证触发时机
     * @return
     */
    private boolean verifyTrigger(){
        // The checkbox values are unboxed directly, so each field must hold a Boolean.
        boolean add = (Boolean) getModel().getValue("add");
        boolean load = (Boolean) getModel().getValue("load");
        boolean fieldchanged = (Boolean) getModel().getValue("fieldchanged");
        // At least one trigger among add, load and fieldchanged must be ticked.
        if(!add&&!load&&!fieldchanged){
            this.getView().showErrorNotification(ResManager.loadKDString("触发时机不能为空。" ,"RulePlugin_0" ,"bos-devportal-new-plugin"));
            return false;
        }
        return true;
    }

    /**
     * 验证适用范围
     * @return
     */
    private boolean verifyRange(){
        boolean formrule = (Boolean) getModel().getValue("formrule");
        boolean list = (Boolean) getModel().getValue("list");
        boolean report = (Boolean) getModel().getValue("report");
        // At least one scope among formrule, list and report must be ticked.
        if(!formrule&&!list&&!report){
            this.getView().showErrorNotification(ResManager.loadKDString("适用范围不能为空。" ,"RulePlugin_1" ,"bos-devportal-new-plugin"));
            return false;
        }
        return true;
    }

}
