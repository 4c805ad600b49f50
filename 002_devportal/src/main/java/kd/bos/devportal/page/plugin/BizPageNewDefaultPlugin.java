/*
 * Handles the dialog that names a new page and then either creates it or goes back a step.
 * afterCreateNewData prefills name, number and parameter type from the opener's custom parameters,
 * and every edited number is rewritten by the ISV rule. The confirm button builds the page through
 * DevportalUtil.buildNewPage and returns its result to the parent. For ParameterFormModel the
 * paratype field is shown, and its value replaces the model type when the page is built.
 */
package kd.bos.devportal.page.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.EnvTypeHelper;

public class BizPageNewDefaultPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String PARATYPE = "paratype";
    private static final String NUMBER = "number";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnlast", KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the form keeps its defaults and both buttons stay visible.
        if (configInfo != null) {
            String bizAppId = (String)configInfo.get(KEY_BIZAPPID);
            Map<String, String> objName = (Map)configInfo.get("name");
            LocaleString name = new LocaleString();
            if (objName != null) {
                name = LocaleString.fromMap(objName);
            }

            String number = (String)configInfo.get(NUMBER);
            String modeltype = (String)configInfo.get("modeltype");
            String paratype = (String)configInfo.get(PARATYPE);
            // The paratype field is shown only for parameter forms; a blank paratype parameter
            // leaves the field's default in place.
            if ("ParameterFormModel".equals(modeltype)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{PARATYPE});
                if (StringUtils.isNotBlank(paratype)) {
                	this.getModel().setValue(PARATYPE, paratype);
                }
            }

            this.getModel().setValue("name", name);
            this.getModel().setValue(NUMBER, number);
            // When confirm is hidden, only the back button remains.
            if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)){//只有创建者才有操作空间
    			this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BTNOK});
    		}
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            // 取到新编码，按ISV规则处理编码前缀
            final String renewNumber = (String)e.getChangeSet()[0].getNewValue();
            final String newNumber = DevportalUtil.autoIsvNumber(renewNumber);
            // The write is wrapped in beginInit and endInit so the rewritten number counts as
            // initialisation and does not re-enter this handler.
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, newNumber);
            this.getModel().endInit();
        }
    }
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnlast":
                this.lastStep();
                break;
            case KEY_BTNOK:
                this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * Returns name, number and parameter type to the parent and closes without creating a page.
     */
    private void lastStep() {
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");
        String number = (String)this.getModel().getValue(NUMBER);
        String paratype = (String)this.getModel().getValue(PARATYPE);
        Map<String, Object> returnData = new HashMap();
        returnData.put("name", name);
        returnData.put(NUMBER, number);
        returnData.put(PARATYPE, paratype);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void finish() {
    	// While the platform is deploying, page creation is refused before any parameter is read.
    	if(EnvTypeHelper.isDeploying()){
    		String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8",
    				BOS_DEVPORTAL_PLUGIN);
			this.getView().showErrorNotification(msg);
    		return;
    	}
        Map<String, Object> configinfo = this.getView().getFormShowParameter().getCustomParams();
        if (configinfo != null) {
            String bizAppId = (String)configinfo.get(KEY_BIZAPPID);
            String bizUnitId = (String)configinfo.get("bizunitid");
            ILocaleString name = (ILocaleString)this.getModel().getValue("name");
            String number = (String)this.getModel().getValue(NUMBER);
            String modelType = (String)configinfo.get("modeltype");
            // For parameter forms, the chosen paratype becomes the model type handed to the
            // builder.
            if ("ParameterFormModel".equals(modelType)) {
                modelType = (String)this.getModel().getValue(PARATYPE);
            }

            Map<String, Object> map = new HashMap();
            map.put("modelType", modelType);
            map.put("id", number);
            map.put("name", name);
            map.put(KEY_BIZAPPID, bizAppId);
            map.put("bizunitid", bizUnitId);
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            // The dialog closes only when the builder reports no isvcheckresult; otherwise it
            // stays open.
            if(StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
        }
    }
}
