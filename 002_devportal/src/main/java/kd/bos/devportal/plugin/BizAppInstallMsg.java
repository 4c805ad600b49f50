/*
 * Drives the application install summary form: it counts deployment results from the installmsg
 * custom parameter, writes success, warning and failure totals to two labels, and opens a detail
 * form when showdetail is clicked. The string parameter oldMode selects between a list of
 * JSON-serialized DeployResultInfo trees and a legacy map of error, success and repeat-SQL lists.
 * The three counters are filled by the recursive getAllDeployResultCnt and read in
 * afterCreateNewData right after. Closing the form also closes a page named in parentPageId, if
 * one is given.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 应用安装信息
 */
public class BizAppInstallMsg extends AbstractFormPlugin implements ClickListener {

    private static final String INSTALLMSG = "installmsg";
    private static final String  BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration click is not called for the showdetail button.
        this.addClickListeners("showdetail");
    }

    /**
     * These counters are never reset, so each run of getAllDeployResultCnt adds to any earlier
     * totals.
     */
    private int succCnt = 0; // 成功数
    private int warnCnt = 0; // 有警告数
    private int failCnt = 0; // 失败数

    @Override
    public void afterCreateNewData(EventObject e) {
        if(this.isOldMode()){
            this.showResultByOldMode();
            return;
        }
        // 控件信息
        Label successMsgLabel = getControl("successmessage");
        // Cast to a list of JSON strings; old mode has already returned, because there the same
        // parameter is a map.
        List<String> installMsg = (List<String>) this.getView().getFormShowParameter().getCustomParam(INSTALLMSG);
        // 获取安装结果信息
        this.getAllDeployResultCnt(installMsg);
        // 成功标签
        String succMsg = String.format(ResManager.loadKDString("成功：%s 个文件","BizAppInstallMsg_0", "bos-devportal-plugin"),succCnt);
        // Warning results appear as an extra count appended to the success text, not as failures.
        if(warnCnt > 0){
            // 有警告
            succMsg = String.format(ResManager.loadKDString("%1$s ; 忽略执行：%2$s 个文件","BizAppInstallMsg_1", "bos-devportal-plugin"),succMsg,warnCnt);
        }
        successMsgLabel.setText(succMsg);
        // The error label is set only when something failed; otherwise it keeps whatever text the
        // form already had.
        if(failCnt > 0 ){
            // 失败标签
            String errMsg= String.format(ResManager.loadKDString("失败：%s 个文件","BizAppInstallMsg_2", "bos-devportal-plugin"),failCnt);
            Label errorMsgLabel = getControl("errormessage");
            errorMsgLabel.setText(errMsg);
        }
        super.afterCreateNewData(e);
    }

    private boolean isOldMode() {
        // Null or anything other than case-insensitive "true" means the new mode.
        return Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("oldMode"));
    }

    private void showResultByOldMode() {
        Label successMsg = getControl("successmessage");
        Label errorMsg = getControl("errormessage");
        Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) this.getView().getFormShowParameter().getCustomParam("installmsg");
        List<Map<String, String>> errorList = installMsg.get("errorlist");
        List<Map<String, String>> successList = installMsg.get("successlist");
        List<Map<String, String>> repeatSqlList = installMsg.get("repeatsqllist");
        int success;
        if(successList == null){ success = 0; }
        else{ successList = successList.stream().filter(f->!f.isEmpty()).collect(Collectors.toList());
            success = successList.size(); }
        int error;
        if(errorList == null){ error = 0; }
        else { errorList = errorList.stream().filter(f->!f.isEmpty()).collect(Collectors.toList());
            error = errorList.size(); }
        int repeatSql;
        if(repeatSqlList == null){ repeatSql = 0; }
        else { repeatSql = repeatSqlList.size();}
        // The repeat count is added to the success text only when it is nonzero.
        if(repeatSql > 0){
            successMsg.setText(String.format(ResManager.loadKDString("成功：%1$s个文件 ; 重复执行：%2$s个文件","BizAppInstallMsg_4", "bos-devportal-plugin"),success,repeatSql));
        }else {
            successMsg.setText(String.format(ResManager.loadKDString("成功：%1$s个文件","BizAppInstallMsg_5", "bos-devportal-plugin"),success));
        }
        if(error > 0){
            errorMsg.setText(String.format(ResManager.loadKDString("失败：%1$s个文件","BizAppInstallMsg_6", "bos-devportal-plugin"),error));
        }
    }

    /**
     * 获取安装结果
     * @param installMsg 安装信息
     */
    private void getAllDeployResultCnt(List<String> installMsg){
        // A top-level patch is examined only when it has sub results, so a patch without any adds
        // nothing to the counts, even if it failed.
        for(String dmDeployInfoStr : installMsg){
            DeployResultInfo patchDeployInfo =
                    SerializationUtils.fromJsonString(dmDeployInfoStr,
                            DeployResultInfo.class);
            List<DeployResultInfo> subDeployResult = patchDeployInfo.getSubDeployResultInfoList();
            if(subDeployResult != null && !subDeployResult.isEmpty()){
                this.getAllDeployResultCnt(patchDeployInfo);
            }
        }
    }

    /**
     * 递归计算部署结果量
     */
    private void getAllDeployResultCnt(DeployResultInfo deployResultInfo){
        // Only leaves are counted: a node with sub results contributes only through its children,
        // and a leaf with an unknown or null code counts nowhere; e.g. zip A with files success,
        // success, fail plus zip B with no files and result warn gives succCnt 2, failCnt 1,
        // warnCnt 1.
        String deployResult = deployResultInfo.getResult();
        List<DeployResultInfo> subDeployResult = deployResultInfo.getSubDeployResultInfoList();
        if(subDeployResult != null && !subDeployResult.isEmpty()){
            for(DeployResultInfo subResultInfo : subDeployResult){
                this.getAllDeployResultCnt(subResultInfo);
            }
        }else if (StringUtils.equalsIgnoreCase(DeployResultEnum.SUCCESS.getCode(), deployResult)){
            succCnt++;
        }else if(StringUtils.equalsIgnoreCase(DeployResultEnum.WARN.getCode(), deployResult)) {
            warnCnt++;
        }else if(StringUtils.equalsIgnoreCase(DeployResultEnum.FAIL.getCode(),deployResult)) {
            failCnt++;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // Keys are lower-cased before matching, and any other key is ignored.
        switch(c.getKey().toLowerCase()){
            case "showdetail" : {
                if(this.isOldMode()){
                    this.showOldDetailErrorMsg();
                }else{
                    this.showDetailErrorMsg();
                }
                break;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // When parentPageId names a page, its view is closed and passed to sendFormAction; a blank
        // or missing id leaves other pages alone.
        String parentPageId = (String)param.getCustomParam("parentPageId");
        if (StringUtils.isNotBlank(parentPageId)) {
            IFormView parentView = this.getView().getView(parentPageId);
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 打开部署详情明细页
     */
    private void showDetailErrorMsg() {
        // The new-mode detail form gets the same list of JSON strings and no oldMode parameter, so
        // a reader that parses oldMode sees false.
        List<String> installMsg = (List<String>) this.getView().getFormShowParameter().getCustomParam(INSTALLMSG);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_installappli_inh");
        parameter.setCaption(ResManager.loadKDString("应用安装信息详情","BizAppInstallMsg_3", "bos-devportal-plugin"));
        parameter.setCustomParam(INSTALLMSG,installMsg);
        this.getView().showForm(parameter);
    }

    /**
     * 打开安装详情明细页
     */
    private void showOldDetailErrorMsg(){
        Map<String, List<Map<String, String>>> installMsg =
                (Map<String, List<Map<String, String>>>) this.getView()
                        .getFormShowParameter()
                        .getCustomParam(INSTALLMSG);
        FormShowParameter parameter = new FormShowParameter();
        // The legacy detail opens modally and gets oldMode as the String "true", because readers
        // cast the parameter to String before parsing it.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_installapplist");
        parameter.setCustomParam("oldMode",String.valueOf(true));
        parameter.setCaption(ResManager.loadKDString("应用安装信息详情","BizAppInstallMsg_3", "bos-devportal-plugin"));
        parameter.setCustomParam(INSTALLMSG,installMsg);
        this.getView().showForm(parameter);
    }

}
