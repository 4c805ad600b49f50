/*
 * Drives the dialog that creates a blank layout for an existing entity. The layout can be a PC or
 * mobile layout, a print template or a query list, chosen by the modeltype custom parameter from
 * the opener. Each event handler rereads that parameter to decide which fields show, how the
 * number is derived and which builder runs. On confirm, finish checks name and number, validate
 * reads the business or query entity, and one resolve method fills a parameter map for a
 * DevportalUtil builder whose result goes back to the parent form. The back button instead returns
 * the current name, number and entity id.
 */
package kd.bos.devportal.page.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IFormDesignService;

/**
 *
 * @Description 空白布局插件
 */
public class BizPageNewBlankLayoutPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final String BTNOK = "btnok";
    private static final String BTNLAST = "btnlast";
    private static final String BIZ_ENTITY = "bizentity";
    private static final String ENTITYID = "entityId";
    private static final String DENTITYID = "dentityid";
    private static final String QUERY_ENTITY = "queryentity";
    private static final String LAYOUTMOBILE= "layoutmobile";
    /**
     * Model types for which afterBindData hides the page type field; layoutmobile is the same
     * value the mobile branch of afterCreateNewData checks.
     */
    private static final List<String> ENTITY_MODEL_HIDDEN= Arrays.asList("PrintModel","QueryListModel",LAYOUTMOBILE);
    private static final String KEY_MODELTYPE1 = "modeltype";
    private static final String KEY_MODELTYPE2 = "modelType";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Shared by every instance of this plugin and filled on first use by getOrCreateDesignService.
     */
    private static IFormDesignService formDesignService = null;

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is registered only on the business entity field, so beforeF7Select runs
        // only for that picker.
        BasedataEdit ftargetbill = getView().getControl("bizentity");
        if(ftargetbill != null) {
            ftargetbill.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(new String[]{BTNLAST,BTNOK});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        // The opener must pass bizappid, since toString is called on it directly.
        String bizAppId = configInfo.get("bizappid").toString();
        Map<String, String> objName = (Map) configInfo.get("name");
        LocaleString name = new LocaleString();
        if (objName != null) {
            name = LocaleString.fromMap(objName);
        }
        String number = (String) configInfo.get("number");
        String bizentity = (String) configInfo.get("bizentity");
        String modelType = (String) configInfo.get(KEY_MODELTYPE1);
        final Object isPrintTemplate = configInfo.get("isprinttemplate");
        // For print templates the suggested number is rebuilt from the business entity number,
        // replacing any number passed in. With an empty entity the number takes that empty value;
        // otherwise, for example, "abc" goes through CreateNewNumber.
        if("PrintModel".equals(modelType)) {
        	number = bizentity;
        	if(!StringUtils.isEmpty(bizentity) ) {
        		number = this.CreateNewNumber(number);
        	}
        }
        this.getModel().setValue("name", name);
        this.getModel().setValue("number", number);
        this.getModel().setValue(BIZ_ENTITY,bizentity);
        // A print template opened with isprinttemplate hides the back button. Otherwise the
        // confirm button is hidden when the app does not belong to the current developer, leaving
        // only the back path.
        if(!ObjectUtils.isEmpty(isPrintTemplate)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{BTNLAST});
		} else if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)){//只有创建者才有操作空间
			this.getView().setVisible(Boolean.FALSE, new String[]{BTNOK});
		}
        //移动新建
        if (LAYOUTMOBILE.equals(modelType)) {
        	// Mobile layouts are always created as an Empty page with the field locked;
        	// afterBindData also hides it.
        	this.getModel().setValue("pagetype", "Empty");
        	this.getView().setEnable(Boolean.FALSE, new String[]{"pagetype"});
        }

    }

    @Override
    public void afterBindData(EventObject e){
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String modelType = (String) configInfo.get(KEY_MODELTYPE1);
        //打印模板、查询列表、移动布局隐藏页面类型选项
        if (ENTITY_MODEL_HIDDEN.indexOf(modelType)!=-1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pagetype"});
        }
        // Only one entity picker is shown: the query entity for query lists and the business
        // entity for every other type. finish validates the one that matches.
        if("QueryListModel".equals(modelType)) {
        	this.getView().setVisible(Boolean.FALSE, new String[]{BIZ_ENTITY});
        } else {
        	this.getView().setVisible(Boolean.FALSE, new String[]{QUERY_ENTITY});
        }
    }

    
    
    /**
     * Derives a print template number from an entity number using suffix rules that depend on the
     * current ISV id. When the id equals the hard-coded one, "abc" gives "abc_prt_s", "abc_prt"
     * gives "abc_prt_s" and "abc_s" is kept. For any other ISV a trailing "_s" is cut, so
     * "abc_prt_s" gives "abc_prt", and anything else gets "_prt", so "abc" gives "abc_prt". The
     * number must not be null.
     */
    public String CreateNewNumber(String number) {
        // 按ISV区分：金蝶补齐_s后缀，其他ISV去掉_s后缀或追加_prt后缀
    	final String accountIsv = ISVService.getISVInfo().getId();
    	if ( "kingdee".equals(accountIsv) ) {//如果是kingdee
    		if(number.endsWith("_prt")){
    			number = number+"_s";
    		}else if((!number.endsWith("_s"))&&(!number.endsWith("_prt"))){
    			number = number+"_prt_s";
    		}
    	} else {
    		if(number.endsWith("_s")){
    			number=number.substring(0,number.length()-2);
    		}else{
    			number=number+"_prt";
    		}
    	}
        return number;

    }
    @Override
    public void click(EventObject evt){
        Control c = (Control) evt.getSource();
        // The key is lowercased before it is matched against the lowercase button keys.
        String key = c.getKey().toLowerCase();
        switch (key){
            case BTNLAST:
                this.lastStep();
                break;
            case BTNOK:
                this.finish();
                break;
        }
    }

    /**
     * Sends the current name, number and selected business entity id back to the parent and closes
     * the dialog without creating anything.
     */
    private void lastStep(){
        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        String number = (String)this.getModel().getValue("number");
        String bizEntityId = (String)this.getModel().getValue("bizentity_id");
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("name", name);
        returnData.put("number", number);
        returnData.put("bizentity", bizEntityId);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void finish() {
    	Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = (String)configInfo.get("bizappid");
        String bizUnitId = (String)configInfo.get("bizunitid");
        String modelType = (String)configInfo.get(KEY_MODELTYPE1);
        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        String number = (String)this.getModel().getValue("number");
        // When both are blank, one combined message is shown before the individual checks run.
        if(StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
       	    this.getView().showTipNotification(ResManager.loadKDString("编码、名称不能为空。", "BizPageNewBlankLayoutPlugin_3", "bos-devportal-plugin"));
       	 return;
       }
       if(StringUtils.isBlank(name)) {
       	    this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizPageNewBlankLayoutPlugin_4", "bos-devportal-plugin"));
       	 return;
       }
       if(StringUtils.isBlank(number)) {
       	    this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "BizPageNewBlankLayoutPlugin_5", "bos-devportal-plugin"));
       	    return;
       }
       // Query lists are validated against the query entity field and all other types against the
       // business entity field.
       String entity = modelType.equals("QueryListModel")?QUERY_ENTITY:BIZ_ENTITY;
        ValidateResult result = this.validate(modelType,entity);
        if(!result.success) {
        	return;
        }
        // The number becomes the new layout id, and each resolve method adds its own keys to this
        // map before calling the builder.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", number);
        map.put("name", name);
        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        Map<String, Object> message = new HashMap<String, Object>();
        // A model type outside these four leaves message empty, so the dialog returns an empty map
        // and closes.
        switch (modelType){
            case "layoutpc":
                message = this.resolvePcLayout(result.getEntity(),map);
                break;
            case LAYOUTMOBILE:
                message = this.resolveMobLayout(result.getEntity(),map);
                break;
            case "PrintModel":
                message = this.resolvePrintTemplate(result.getEntity(),map);
                break;
            case "QueryListModel":
                message = this.resolveQueryModel(result.getEntity(),map);
        }
        // The result is returned and the dialog closed only when the builder reports no
        // isvcheckresult; otherwise the dialog stays open.
        if(StringUtils.isBlank(message.get("isvcheckresult"))) {
	        this.getView().returnDataToParent(message);
	        this.getView().close();
        }
    }
    /**
     * Reads the entity from the named field and shows a tip on failure. A missing entity fails for
     * either field. For a PC layout, a business entity whose modelType is ReportFormModel also
     * fails, though the entity is still returned with the false flag. An unknown field name yields
     * success with a null entity.
     */
    private ValidateResult validate(String modelType , String entity){
        boolean isValidate = true;
        DynamicObject dataEntity = null;
        switch (entity){
            case "bizentity":
                dataEntity = (DynamicObject)this.getModel().getValue("bizentity");
                if (dataEntity == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("“业务实体”不能为空。", "BizPageNewBlankLayoutPlugin_0", "bos-devportal-plugin"));
                    isValidate = false;
                    return new ValidateResult(isValidate,dataEntity);
                }
                String layoutEntityType = (String) dataEntity.get("modelType");

                if (StringUtils.isNotBlank(modelType) && "layoutpc".equalsIgnoreCase(modelType)) {
                    if ("ReportFormModel".equals(layoutEntityType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("报表类型的实体不允许生成布局。", "BizPageNewBlankLayoutPlugin_1", "bos-devportal-plugin"));
                        isValidate = false;
                    }
                }
                break;
            case "queryentity":
                dataEntity  = (DynamicObject)this.getModel().getValue("queryentity");
                if (dataEntity == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("“查询实体”不能为空。", "BizPageNewBlankLayoutPlugin_2", "bos-devportal-plugin"));
                    isValidate = false;
                }
                break;
        }
        return new ValidateResult(isValidate,dataEntity);
    }

    private Map<String, Object> resolvePcLayout(DynamicObject dataEntity ,Map<String, Object> params) {
        // The PC layout takes its model type from the chosen entity and is built as a runtime
        // layout with the page type chosen in the form.
        params.put("islayout", Boolean.TRUE);
        params.put("isRuntime", Boolean.TRUE);
        params.put("pagetype", this.getModel().getValue("pagetype"));
        params.put("entityId", dataEntity.get(DENTITYID));
        params.put(KEY_MODELTYPE2, dataEntity.get(KEY_MODELTYPE2));
        params.put("isRuntime", Boolean.TRUE);
        return DevportalUtil.buildNewLayout(params, (String)params.get("bizappid"), (String)params.get("bizunitid"), this.getView(), false);
    }

    private Map<String, Object> resolveMobLayout(DynamicObject dataEntity , Map<String, Object> params) {
        params.put("islayout", Boolean.TRUE);

        params.put("pagetype", this.getModel().getValue("pagetype"));
        // Mobile layouts always use MobileBillFormModel, whatever the entity's own model type is.
        params.put("modelType", "MobileBillFormModel");
        params.put("entityId", (String)dataEntity.get(DENTITYID));
        return DevportalUtil.buildNewLayout(params, (String)params.get("bizappid"), (String)params.get("bizunitid"), this.getView(), false);
    }

    private Map<String, Object> resolvePrintTemplate(DynamicObject dataEntity , Map<String, Object> params) {
        params.put(KEY_MODELTYPE2, "PrintModel");
        params.put("entityId", (String)dataEntity.get(DENTITYID));
        // Print templates call the same builder with the last flag set to true. The result is then
        // handed to the design service to generate the template, and that same map is returned.
        Map<String, Object> result = DevportalUtil.buildNewLayout(params, (String)params.get("bizappid"), (String)params.get("bizunitid"), this.getView(), true);
        //生成单据套打，具体操作
        IFormDesignService service = this.getOrCreateDesignService();
        service.afterCreateTpl(result);
        return result;
    }

    private Map<String, Object> resolveQueryModel(DynamicObject dataEntity , Map<String, Object> params) {
        // Query lists use a separate builder and also pass the entity number as entityName.
        params.put("entityId", dataEntity.get(DENTITYID));
        params.put("entityName", dataEntity.get("number"));
        params.put(KEY_MODELTYPE2, "QueryListModel");
        return DevportalUtil.buildNewQueryModel(params, (String)params.get("bizappid"), (String)params.get("bizunitid"), this.getView());
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String modelType = (String) configInfo.get(KEY_MODELTYPE1);
        // For print templates, choosing a business entity regenerates the number from that
        // entity's number through CreateNewNumber; clearing the entity leaves the number as it is.
        if ("bizentity".equals(property)) {
        	if("PrintModel".equals(modelType)) {
        		DynamicObject bizentity = (DynamicObject) this.getModel().getValue("bizentity");
            	if(!ObjectUtils.isEmpty(bizentity) ) {
            		String number = (String) bizentity.get("number");
            		number = this.CreateNewNumber(number);
            		this.getModel().setValue("number", number);
            	}
        	}
        }
        if ("number".equals(property)) {
        	// 取到新编码，按ISV规则处理编码前缀
            final String renewNumber = (String)e.getChangeSet()[0].getNewValue();
            final String newNumber = DevportalUtil.autoIsvNumber(renewNumber);
            this.getModel().beginInit();
            this.getModel().setValue("number", newNumber);
            this.getModel().endInit();
        }
    }

    /**
     * F7弹窗监听
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        // The F7 list is widened only for print templates. The filter on modeltype for
        // QueryListModel and DynamicFormModel is ORed onto the first existing filter, or added as
        // the only filter when none exists.
        if("PrintModel".equals(configInfo.get("modeltype"))) {
        	 ListShowParameter paramter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();

             ListFilterParameter filterParam = paramter.getListFilterParameter();

             List<QFilter> qfilters = filterParam.getQFilters();
             QFilter qfilter = new QFilter("modeltype", "in",Arrays.asList("QueryListModel", "DynamicFormModel"));
             if(!qfilters.isEmpty()) {
             	qfilters.get(0).or(qfilter);
             } else {
             	qfilters.add(qfilter);
             }

        }
    }

    /**
     * Creates the print designer service by class name through TypesContainer on the first call
     * and reuses that instance afterwards.
     */
    private IFormDesignService getOrCreateDesignService() {
        if (formDesignService == null) {
            formDesignService = (IFormDesignService) TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
        }

        return formDesignService;
    }

    /**
     * Pairs the validation flag with the entity that was read, which finish passes to the resolve
     * call; the entity may be null when the flag is false.
     */
    private static class ValidateResult{
        private boolean success;
        private DynamicObject entity;

        public ValidateResult(boolean success, DynamicObject entity) {
            this.success = success;
            this.entity = entity;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public DynamicObject getEntity() {
            return entity;
        }

        public void setEntity(DynamicObject entity) {
            this.entity = entity;
        }
    }
}
